/*
 * Java face of a native mergeable quick-dial entry: the public constructor has native code build
 * it from the given node attributes, and the getters read fields through native calls.
 */
package cz.dorvezo.softphone.quickdial;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

public class QuickDialItem extends MergeableXml {

    public QuickDialItem(@Nullable MergeableNodeAttributes attrs) {
        construct(attrs);
    }

    /**
     * Lets a subclass or native code create the object without running construct.
     */
    protected QuickDialItem(Void skip) {
        //skip the constructor
    }

    @Override
    public native QuickDialItem clone();

    public native String getUri();

    public native String getDisplayName();

    public native String getLabel();

    public native String getFileId();

    public native String getFileExt();

    public native String getDownloadedPortrait();

    public native String getDownloadedPortraitExt();

    public native String getBusyLampFieldAccount();

    private native void construct(@Nullable MergeableNodeAttributes attrs);

    public boolean isImported() {
        // A null from Types.toBool counts as false, so only a value it reads as true returns true.
        Boolean isImported = Types.toBool(getString("imported"));
        return isImported != null && isImported;
    }
}
