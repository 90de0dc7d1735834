// Stand-in for the softphone SDK's network kind.
package cz.dorvezo.libsoftphone.network;

/**
 * The kind of network the device is connected to.
 */
public enum Network {
    None,
    Wifi,
    Cellular,
}
