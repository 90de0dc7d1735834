/*
 * Robolectric test that accepting a captured photo writes it to the path the caller asked for. A
 * three-byte capture.jpg is written to the files directory, and MediaActivity is built with a
 * camera intent whose result URI is files/avatar. CameraResultFragment is then added with the
 * capture path and the IMAGE type. After accept, the GalleryItem in the result names avatar.jpg in
 * that directory, and the file exists.
 */
package cz.dorvezo.softphone.media.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraResultFragmentTest {
    @Test
    public void acceptedPhotoGoesToTheCallersResultPath() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File capture = new File(dir, "capture.jpg");
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, MediaActivity.getCameraIntent(
                RuntimeEnvironment.getApplication(), Uri.fromFile(new File(dir, "avatar")), false, false)).setup().get();
        CameraResultFragment fragment = new CameraResultFragment();
        Bundle args = new Bundle();
        args.putString(CameraResultFragment.ARG_PATH, capture.getPath());
        // The media type argument is the enum's name string, not the enum itself.
        args.putString(CameraResultFragment.ARG_MEDIA_TYPE, MediaType.IMAGE.name());
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();

        activity.findViewById(R.id.accept).performClick();

        GalleryItem item = (GalleryItem) shadowOf(activity).getResultIntent()
                .getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS)[0];
        // The caller gave "avatar" with no extension; the result adds ".jpg" and stays in the same
        // directory.
        assertEquals(new File(dir, "avatar.jpg").getPath(), item.getPath());
        assertTrue(new File(item.getPath()).exists());
    }
}
