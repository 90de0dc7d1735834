/*
 * Robolectric tests of the media picker activity, each built from one of its intent factories:
 * documents, gallery or camera. The picker tests install MediaStoreProvider with a photo and a
 * PDF, click an item and read the GalleryItem array the activity sets as its result. The video
 * test swaps in OneClientCamera, so a second open without a release throws, then records for two
 * seconds and accepts. The last test feeds back a permission result with one denial and expects
 * the picker to cancel.
 */
package cz.dorvezo.softphone.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.navigation.Navigation;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    @Test
    public void documentsPickerOpensOnceStorageMayBeRead() {
        // The read grant comes before setup, so the documents fragment is the destination at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getDocumentsIntent(RuntimeEnvironment.getApplication(), "Documents")).setup().get();
        assertEquals(R.id.documents_fragment,
                Navigation.findNavController(activity, R.id.fragment_container).getCurrentDestination().getId());
    }

    @Test
    public void pickedDocumentReturnsToTheCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The store holds one photo and one PDF, and the documents list shows only the PDF, hence
        // a count of 1.
        MediaStoreProvider.install(new File("stubs/media/photo.png"), new File("stubs/media/document.pdf"));
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getDocumentsIntent(RuntimeEnvironment.getApplication(), "Documents")).setup().get();
        ListView list = activity.findViewById(R.id.document_list);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // Idles a second of main-looper time so the result set after the click is in place before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GalleryItem item = (GalleryItem) shadowOf(activity).getResultIntent()
                .getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS)[0];
        assertTrue(item.getPath().endsWith("document.pdf"));
    }

    @Test
    public void photoPickedInAnAlbumReturnsToTheCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider.install(new File("stubs/media/photo.png"), new File("stubs/media/document.pdf"));
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, MediaActivity.getGalleryIntent(
                RuntimeEnvironment.getApplication(), "Gallery", true, false, false)).setup().get();
        // The grid first lists albums; both files were copied into the Download folder, so there
        // is one. After the click the same grid id shows that album's photos: one, since the PDF
        // is not an image.
        GridView albums = activity.findViewById(R.id.gallery);
        assertEquals(1, albums.getAdapter().getCount());
        shadowOf(albums).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        GridView photos = activity.findViewById(R.id.gallery);
        assertEquals(1, photos.getAdapter().getCount());
        shadowOf(photos).performItemClick(0);
        GalleryItem item = (GalleryItem) shadowOf(activity).getResultIntent()
                .getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS)[0];
        assertTrue(item.getPath().endsWith("photo.png"));
    }

    /** A device's camera, which one client at a time can open. */
    @Implements(Camera.class)
    public static class OneClientCamera extends cz.dorvezo.natives.ShadowCamera {
        /**
         * Count of cameras open through this shadow; it is static, so the test sets it to 0 before
         * use.
         */
        static int sOpen;

        @Implementation
        protected static Camera open(int cameraId) {
            if (sOpen > 0)
                throw new RuntimeException("Fail to connect to camera service");
            sOpen++;
            return org.robolectric.shadows.ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void release() {
            // Counts down only for a camera not yet released, so a double release leaves the count
            // at 0 rather than -1.
            if (!isReleased())
                sOpen--;
            super.release();
        }
    }

    @Test
    @Config(shadows = OneClientCamera.class)
    public void recordedVideoReturnsToTheCaller() {
        // Reset because the static count may hold a value from an earlier test.
        OneClientCamera.sOpen = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One camera with default info and a high-quality profile for it: MPEG-4, H.264 640x480 at
        // 30 fps and 2000000 bit/s, AAC at 96000 bit/s, 44100 Hz, one channel.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getCameraIntent(RuntimeEnvironment.getApplication(), true, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Switches to video mode; idling lets the switch finish before the buttons are checked.
        activity.findViewById(R.id.btn_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a device with one camera offers photos, not a facing switch
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_switch).getVisibility());
        // The first capture click starts recording and the second, two seconds later, stops it;
        // accept then returns the recorded file.
        activity.findViewById(R.id.btn_capture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.btn_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.accept).performClick();

        GalleryItem item = (GalleryItem) shadowOf(activity).getResultIntent()
                .getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS)[0];
        assertTrue(item.getPath().endsWith(".mp4"));
        // The file must exist on disk, not only be named in the result.
        assertTrue(new File(item.getPath()).exists());
    }

    @Test
    public void deniedCameraPermissionsCancelThePicker() {
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getCameraIntent(RuntimeEnvironment.getApplication(), false, false)).setup().get();
        // With no camera grant, setup starts the platform's permission request, whose intent
        // carries the permission names asked for.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(names).contains(Manifest.permission.CAMERA));

        // The results hold one -1 (PERMISSION_DENIED) among 0s (PERMISSION_GRANTED); that one
        // denial finishes the activity with RESULT_CANCELED and a toast.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, 0, -1, 0}));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast());
    }
}
