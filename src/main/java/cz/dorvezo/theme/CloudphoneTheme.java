package cz.dorvezo.theme;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;
import cz.dorvezo.util.UnzipUtil;

import java.io.File;

/**
 * Theme of the cloud-provisioned application: the theme downloaded for the provisioned profile
 * (unpacked into the context's theme folder) overrides the shipped one.
 */
public class CloudphoneTheme extends Theme {
    private static final Log LOG = new Log(CloudphoneTheme.class);

    /** Set by the injector. */
    public ContextInterface mContextInterface;

    @Nullable
    @Override
    protected File getFolder() {
        // Null until the injector sets the context interface.
        return mContextInterface != null ? mContextInterface.getThemePath() : null;
    }

    /**
     * Unpacks a theme downloaded since the last load (replacing the previous one), then reads the
     * values again.
     */
    @Override
    public void reload() {
        if (mContextInterface != null) {
            File zip = mContextInterface.getDownloadedThemeZip();
            File folder = mContextInterface.getThemePath();
            // Runs only while a downloaded zip is present. The zip is deleted afterwards so a
            // later reload does not unpack it again.
            if (zip != null && zip.isFile() && folder != null) {
                LOG.info("Unpacking downloaded theme %s", zip);
                // The old theme is removed first, so files absent from the new zip do not survive.
                delete(folder);
                UnzipUtil.unzip(zip, folder);
                // If the zip cannot be deleted, the next reload unpacks it again.
                if (!zip.delete())
                    LOG.warning("Cannot delete %s", zip);
            }
        }
        // Called after unpacking so the values are read from the new files.
        super.reload();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; failed deletions are
        // ignored.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
