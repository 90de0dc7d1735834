// Stand-in for the softphone SDK's audio route type: the places call audio can be played.
package cz.dorvezo.libsoftphone.data;

/**
 * Where call audio is played and picked up.
 */
public enum AudioRoute {
    /** The earpiece, held to the ear. */
    Receiver,
    /** The loudspeaker. */
    Speaker,
    /** A wired headset. */
    Headset,
    /** A Bluetooth headset over SCO. */
    Bluetooth,
}
