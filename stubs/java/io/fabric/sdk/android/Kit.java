// Stand-in for io.fabric.sdk.android (Fabric, not served by any registry): base of Fabric kits.
package io.fabric.sdk.android;

/** A Fabric component started through {@link Fabric#with}. */
public abstract class Kit {
}
