/*
 * Runs two one-time upgrades of the legacy quick-dial XML file, and it does nothing when the
 * migrateLegacyQuickdial option is off. Each upgrade is guarded by its own flag in the private
 * settings hive. The first upgrade copies each entry's id attribute into a photoid child and
 * rewrites the file. The second sorts entries by page, row and column, merges each valid one into
 * QuickDialUtil's storage, saves the storage and deletes the file. A flag is set only after its
 * step finishes, so an exception thrown earlier leaves that step to run again on the next call.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.util.Arrays;

public class Migration {
    private static final String HIVE_MIGRATION_QUICKDIAL = "migrations_quickDials";

    private static final String KEY_M20170502 = "m20170502";
    private static final String KEY_M20180820 = "m20180820";

    private static final String LEGACY_PHOTO_PREFIX = "QuickDial.";
    protected static final String LEGACY_XML_FILE = "QuickDial.xml";

    protected static void migrate(Context context) {
        if (!SoftphoneGuiContext.instance().migrateLegacyQuickdial.get()) return;

        try {
            if (TextUtils.isEmpty(
                    Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502))
            ) {
                // A null result means no usable legacy file; the flag is still set below, so this
                // step is not attempted again.
                Xml storeXml = Xml.load(getLegacyStorageFile(context));
                if (storeXml != null) {
                    //migrate id to photoid
                    for (Xml quickDial : storeXml.getChildren()) {
                        // Gives each entry a photoid equal to its id, which the second step turns
                        // into a photo file name.
                        quickDial.replaceChild("photoid", quickDial.getAttribute("id"));
                    }
                    //rewrite the file
                    storeXml.save(getLegacyStorageFile(context));
                    storeXml.close();
                }
                Instance.Settings.setPrivateValue(
                        HIVE_MIGRATION_QUICKDIAL,
                        KEY_M20170502,
                        "1"
                );
            }

            //migrate the xml storage to mergeable storage
            if (TextUtils.isEmpty(
                    Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820))
            ) {
                final File file = getLegacyStorageFile(context);
                final Xml quickDials = Xml.load(file);
                if (quickDials != null) {
                    migrateToMergeableStorage(quickDials);
                    quickDials.close();
                }
                // Deleted even when the load returned null, after which the flag marks the step
                // done.
                file.delete();
                Instance.Settings.setPrivateValue(
                        HIVE_MIGRATION_QUICKDIAL,
                        KEY_M20180820,
                        "1"
                );

            }
        } catch (Exception e) {
            // Keep it safe anyway
            e.printStackTrace();
        }
    }

    private static void migrateToMergeableStorage(@NonNull Xml xml) {
        Xml[] children = xml.getChildren();

        // Sorting first makes items reach the storage in grid order: page, then row, then column.
        sortLegacyQuickDials(children);

        for (Xml child : children) {
            QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
            String id = child.getAttribute("id");
            String name = getLegacyXmlString(child, "name");
            String uri = getLegacyXmlString(child, "number");
            String photo = getLegacyXmlString(child, "photoid");
            // A photoid of "7" becomes the file name "QuickDial.7".
            if (!TextUtils.isEmpty(photo)) photo = getLegacyPhotoFileName(photo);

            // Entries lacking a name or number are dropped, and their photo file is deleted so it
            // does not linger.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(uri)) {
                if (!TextUtils.isEmpty(photo)) {
                    AndroidUtil.getContext().getFileStreamPath(photo).delete();
                }
                continue;
            }

            if (!TextUtils.isEmpty(id)) item.setId(id); //keep the original id

            item.mergeValue("uri", uri);
            item.mergeValue("displayName", name);
            if (!TextUtils.isEmpty(photo)) item.mergeValue("portrait", photo);
            String busyLampFieldAccount = getLegacyXmlString(child, "bl_account");
            if (!TextUtils.isEmpty(busyLampFieldAccount)) item.mergeValue("busyLampAccount", busyLampFieldAccount);

            QuickDialUtil.getStorage()
                    .mergeItem(item, MergeableNodeAttributes.gui());
        }

        // Saved once, after every entry has been merged.
        QuickDialUtil.getStorage().save();
    }

    private static String getLegacyPhotoFileName(String photo) {
        return LEGACY_PHOTO_PREFIX + photo;
    }

    private static File getLegacyStorageFile(Context context) {
        return new File(context.getFilesDir().getAbsolutePath(), LEGACY_XML_FILE);
    }

    /**
     * QuickDial's parameters can be stored in the node - so raw - or as its attribute
     */
    private static String getLegacyXmlString(Xml xml, String key) {
        // The child element wins over an attribute of the same name; null when neither is present.
        String value = xml.getChildValue(key);
        //backwards compatibility - parameters can be seen in the xml as attributes too
        if (value == null) {
            value = xml.getAttribute(key);
        }
        return value;
    }

    private static int compareIntValue(Xml xml1, Xml xml2, String key) {
        String xml1Value = getLegacyXmlString(xml1, key);
        String xml2Value = getLegacyXmlString(xml2, key);

        // A missing value counts as 1000, so an entry without a page sorts after pages below 1000;
        // a non-numeric value throws NumberFormatException, which migrate catches, leaving the
        // second step unflagged.
        return Integer.compare(
                Integer.parseInt(xml1Value == null ? "1000" : xml1Value),
                Integer.parseInt(xml2Value == null ? "1000" : xml2Value)
        );
    }

    private static Xml[] sortLegacyQuickDials(Xml[] children) {
        //sort strictly by page, row, col to maintain the order when transferring items
        Arrays.sort(children, (xml1, xml2) -> {
            int pageDiff = compareIntValue(xml1, xml2, "page");
            if (pageDiff != 0) return pageDiff;

            // Example: page 1 row 0 col 2 against page 1 row 1 col 0 ties on page, then row 0 < 1
            // puts the first one first regardless of column.
            int rowDiff = compareIntValue(xml1, xml2, "row");
            if (rowDiff != 0) return rowDiff;

            //if row == row , then col is differing
            return compareIntValue(xml1, xml2, "col");
        });
        // Sorts in place; the caller keeps using the array it passed and ignores this return.
        return children;
    }
}
