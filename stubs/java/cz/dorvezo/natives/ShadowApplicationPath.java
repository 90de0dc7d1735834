// Stands in for the native code of cz.dorvezo.app.Application.Path: the folders of the application context.
package cz.dorvezo.natives;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The application's cache, data and temporary folders, as the application context gives them.
 */
@Implements(Application.Path.class)
public class ShadowApplicationPath {

    @Implementation
    @NonNull
    public static File cache() {
        return context().getCacheDir();
    }

    /** The folder CloudphoneApplication.getProvisioningFile names, where Application.onStart reads it. */
    @Implementation
    @NonNull
    public static File data() {
        return context().getDir("data", Context.MODE_PRIVATE);
    }

    /** A folder inside the cache, created when missing, for files only needed for a moment. */
    @Implementation
    @NonNull
    public static File temp() {
        File temp = new File(cache(), "temp");
        temp.mkdirs();
        return temp;
    }

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }
}
