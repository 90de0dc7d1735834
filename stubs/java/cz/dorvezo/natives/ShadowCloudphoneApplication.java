// Stands in for CloudphoneApplication's native code: creates the context, keeps and applies reset requests, reprovisions.
package cz.dorvezo.natives;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;

/**
 * Extends ShadowApplication because Robolectric reaches the application through its shadow.
 * <p>
 * A reset request is a file next to the provisioning file, so it outlives the process. Carrying it
 * out forgets the provisioning (its file, the theme) and every setting the application and library
 * stored (data and cache folders, shared preferences), then removes the notifications.
 * </p><p>
 * Reprovisioning asks the provisioning server ({@link ProvisioningServer}) for the current code's
 * provisioning again.
 * </p>
 */
@Implements(CloudphoneApplication.class)
public class ShadowCloudphoneApplication extends ShadowApplication {
    private static final Log LOG = new Log(ShadowCloudphoneApplication.class);

    private static final String RESET_REQUESTED = "reset.requested";

    @RealObject
    private CloudphoneApplication mReal;

    /** The library takes the provisioning first, so the context's keys read its values. */
    @Implementation
    public void createContext(@Nullable Xml initialData) {
        Instance.Settings.provision(initialData);
        CloudphoneContext.create(initialData);
    }

    @Implementation
    public void requestReset() {
        try {
            resetFlag().createNewFile();
            LOG.info("Reset requested");
        } catch (IOException e) {
            LOG.error("Cannot keep the reset request: %s", e);
        }
    }

    @Implementation
    public void resetIfRequested() {
        if (!resetFlag().delete())
            return;
        LOG.info("Resetting");
        delete(mReal.getProvisioningFile());
        // the data folder holds the theme (zip and unpacked) besides what the library stored
        for (File file : children(Application.Path.data()))
            delete(file);
        for (File file : children(Application.Path.cache()))
            delete(file);
        for (File file : children(new File(mReal.getDataDir(), "shared_prefs"))) {
            String name = file.getName();
            if (name.endsWith(".xml")) {
                SharedPreferences preferences = mReal.getSharedPreferences(
                        name.substring(0, name.length() - ".xml".length()), Context.MODE_PRIVATE);
                preferences.edit().clear().commit();
            }
        }
        mReal.cancelAllNotifications();
    }

    /**
     * Downloads the provisioning for the code the application was provisioned with, stores and
     * applies it; the result reaches onReprovisioningResult on the main thread.
     */
    @Implementation
    public void reprovision() {
        AndroidUtil.handler.post(() -> mReal.onReprovisioningResult(download(CloudphoneContext.instance().provCode.get())));
    }

    private boolean download(@Nullable String code) {
        Xml provisioning = code == null ? null : ProvisioningServer.fetch(code);
        if (provisioning == null) {
            LOG.warning("No provisioning for code %s", code);
            return false;
        }
        CloudphoneContext.setExternalProvisioning(provisioning);
        Instance.Settings.provision(provisioning);
        return true;
    }

    @NonNull
    private File resetFlag() {
        return new File(mReal.getProvisioningFile().getParentFile(), RESET_REQUESTED);
    }

    @NonNull
    private static File[] children(@NonNull File folder) {
        File[] children = folder.listFiles();
        return children != null ? children : new File[0];
    }

    private static void delete(@NonNull File file) {
        for (File child : children(file))
            delete(child);
        if (file.exists() && !file.delete())
            LOG.warning("Cannot delete %s", file);
    }
}
