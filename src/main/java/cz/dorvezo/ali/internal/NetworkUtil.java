/*
 * Reads network details from the platform: DNS servers of connected networks through
 * ConnectivityManager, and the addresses of active, non-loopback interfaces through
 * NetworkInterface, leaving out link-local ones. Both static methods build a new list on each call
 * and return an empty list rather than null when nothing can be read. InterfaceInfo is the value
 * type whose equality lets duplicate interface addresses collapse.
 */
package cz.dorvezo.ali.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.annotation.CheckResult;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class NetworkUtil {
    private static final Log LOG = new Log(NetworkUtil.class);

    @CheckResult
    public static ArrayList<String> getNameServers() {
        ArrayList<String> dnsServers = new ArrayList<String>();
        ConnectivityManager cm = (ConnectivityManager) AndroidUtil.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the caller gets an empty, mutable list.
        if (cm == null) {
            return dnsServers;
        }
        ArrayList<String> ipv4dnsServers = new ArrayList<String>();
        ArrayList<String> nonIpv4dnsServers = new ArrayList<String>();
        
        for(Network net : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(net);
            // Networks whose info is missing or that are not connected contribute no servers.
            if (info != null && info.isConnected()) {
                LinkProperties linkProperties = cm.getLinkProperties(net);
                if (linkProperties != null) {
                    List<InetAddress> addressList = linkProperties.getDnsServers();
                    for (InetAddress address : addressList) {
                        if (address instanceof Inet4Address) {
                            ipv4dnsServers.add(address.getHostAddress());
                        } else {
                            nonIpv4dnsServers.add(address.getHostAddress());
                        }
                    }
                }
            }
        }

        // IPv4 addresses come first
        dnsServers.addAll(ipv4dnsServers);
        dnsServers.addAll(nonIpv4dnsServers);
        return dnsServers;
    }

    public static ArrayList<InterfaceInfo> getNetworkInterfaces() {
        // The HashSet drops entries that are equal by name, address and prefix length, so the
        // returned list has no duplicates and no defined order.
        HashSet<InterfaceInfo> uniqueNicInfo = new HashSet<>();
        try {
            Enumeration<NetworkInterface> nicEnumeration = NetworkInterface.getNetworkInterfaces();
            if (nicEnumeration == null) {
                return new ArrayList<>();
            }

            while (nicEnumeration.hasMoreElements()) {
                NetworkInterface netInterface = nicEnumeration.nextElement();

                if (netInterface.isUp() && !netInterface.isLoopback()) {
                    for (InterfaceAddress ifAddress : netInterface.getInterfaceAddresses()) {

                        // Link-local addresses, such as IPv6 fe80:: ones, are never reported.
                        if (ifAddress.getAddress().isLinkLocalAddress())
                            continue;

                        uniqueNicInfo.add(new InterfaceInfo(
                                netInterface.getName(),
                                ifAddress.getAddress().getHostAddress(),
                                ifAddress.getNetworkPrefixLength()
                        ));
                    }
                }
            }
        }
        catch (SocketException e) {
            // A failure while iterating is logged, and the addresses gathered so far are still
            // returned.
            LOG.warning("Exception while iterating network interfaces:\n%s", e.toString());
        }
        return new ArrayList<>(uniqueNicInfo);
    }

    /**
     * Holds an interface name, an address and a prefix length, with no setters. It is used as a
     * set key, so equals and hashCode must keep using the same three fields.
     */
    public static class InterfaceInfo {
        private String name;
        private String address;
        private short mask;

        /**
         * Leaves mask at 0, so this entry equals only entries whose prefix length is also 0.
         */
        public InterfaceInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public InterfaceInfo(String name, String address, short mask) {
            this.name = name;
            this.address = address;
            this.mask = mask;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public short getMask() {
            return mask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass means a subclass instance is never equal to a plain
            // InterfaceInfo.
            if (o == null || getClass() != o.getClass()) return false;
            InterfaceInfo that = (InterfaceInfo) o;
            return getMask() == that.getMask() &&
                    Objects.equals(getName(), that.getName()) &&
                    Objects.equals(getAddress(), that.getAddress());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getName(), getAddress(), getMask());
        }
    }
}
