// Stand-in for the softphone SDK's build flags: plain static values, no native library.
package cz.dorvezo.libsoftphone;

/**
 * Build-time switches of the softphone library.
 */
public class SDK {
    /**
     * True in debug builds of the library; this stand-in is a release build unless a run sets it.
     */
    public static boolean debug = false;
}
