// Stand-in for the softphone SDK's base of JNI peer objects; the native halves are Robolectric shadows.
package cz.dorvezo.ali;

/**
 * Base of Java objects that have a native counterpart. Subclasses create the counterpart in their
 * constructor (a native construct()), which the shadows in cz.dorvezo.natives implement.
 */
public class Pointer {
}
