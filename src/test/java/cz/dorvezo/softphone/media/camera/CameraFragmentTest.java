/*
 * Robolectric test that CameraFragment, given the arguments of the video-to-camera action, starts
 * on the front lens. addCamera registers a back camera "0" and a front camera "1" with
 * CameraManager. The fragment is then added straight into the camera picker's container, and its
 * controller's facing is read.
 */
package cz.dorvezo.softphone.media.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.camera.core.CameraX;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    private static void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    @Test
    public void comingBackFromVideoKeepsTheFrontLens() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getCameraIntent(RuntimeEnvironment.getApplication(), true, false)).setup().get();
        CameraFragment fragment = new CameraFragment();
        // The bundle comes from the action VideoCameraFragment builds to go back to the photo
        // camera, so the fragment gets the arguments that navigation would pass; true is the flag
        // the assertion ties to the front lens.
        fragment.setArguments(new VideoCameraFragment().new ActionVideoCameraToCamera(true).getArguments());
        // commitNow attaches the fragment at once and the idle runs what it posted, so the
        // controller has chosen its lens when it is read.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CameraX.LensFacing.FRONT, fragment.getCameraController().getCameraFacing());
    }
}
