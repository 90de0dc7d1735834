/*
 * Checks NetworkUtil's interface list against what java.net reports for the machine running the
 * test. It also checks the name-server order using link properties installed on Robolectric's
 * shadow ConnectivityManager.
 */
package cz.dorvezo.ali.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.NetworkInterface;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    @Test
    public void readsThisMachinesInterfaces() throws Exception {
        Set<String> expected = new HashSet<>();
        // The expected set keeps only interfaces that are up and not loopback, and drops
        // link-local addresses. Each entry is keyed as "name address" so it can be compared with
        // NetworkUtil's output.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (nic.isUp() && !nic.isLoopback())
                nic.getInterfaceAddresses().stream().filter(a -> !a.getAddress().isLinkLocalAddress())
                        .forEach(a -> expected.add(nic.getName() + " " + a.getAddress().getHostAddress()));
        Set<String> actual = new HashSet<>();
        for (NetworkUtil.InterfaceInfo info : NetworkUtil.getNetworkInterfaces()) {
            actual.add(info.getName() + " " + info.getAddress());
            // No reported address may be in 127.x, the IPv4 loopback range.
            assertFalse(info.getAddress().startsWith("127."));
        }
        // Comparing sets ignores order and duplicates, so only membership must match.
        assertEquals(expected, actual);
    }

    @Test
    public void nameServersOfConnectedNetworksIpv4First() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        // The IPv6 server is listed first on purpose, so the assertion below shows that
        // NetworkUtil reorders the servers.
        properties.setDnsServers(Arrays.asList(InetAddress.getByName("2001:db8:0:0:0:0:0:53"), InetAddress.getByName("192.0.2.53")));
        Shadows.shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        // The same two servers come back with IPv4 ahead of IPv6, the reverse of the order they
        // were installed in.
        assertEquals(Arrays.asList("192.0.2.53", "2001:db8:0:0:0:0:0:53"), NetworkUtil.getNameServers());
    }
}
