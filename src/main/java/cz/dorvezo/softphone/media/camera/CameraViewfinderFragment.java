package cz.dorvezo.softphone.media.camera;

import android.view.TextureView;

import androidx.camera.core.ImageCapture;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;

/**
 * Abstract class for other Camera-based fragments.
 * Takes care of CameraX, providing {@link CameraXController} object to the child classes for ease of use.
 * Furthermore, the camera initialization also takes place here.
 */
public abstract class CameraViewfinderFragment extends Fragment implements ImageCapture.OnImageSavedListener {
    private static final Log LOG = new Log(CameraViewfinderFragment.class);
    private TextureView mViewfinder;
    private CameraXController mCameraController;

    /**
     * Set from the start request until the posted creation runs, so a second start in that gap is
     * ignored.
     */
    private boolean mCameraStartAttempted = false;


    /**
     * Get CameraXController object for the camera interactions.
     *
     * @return {@link CameraXController}
     */
    protected CameraXController getCameraController() {
        // Logs a failure if no start has been requested; it can still return null while creation
        // is pending.
        checkCameraStarted();
        return mCameraController;
    }

    /**
     * Get the TextureView preview.
     *
     * @return {@link TextureView}
     */
    protected TextureView getViewfinder() {
        return mViewfinder;
    }

    /**
     * Start camera using the currently set viewfinder.
     *
     * @param onCameraStartedCallback Callback to be called once camera has been started.
     */
    public void startCamera(OnCameraStartedCallback onCameraStartedCallback) {
        startCamera(onCameraStartedCallback, false);
    }

    private void startCamera(OnCameraStartedCallback onCameraStartedCallback, boolean cameraFacingFront) {
        if (isCameraStarted()) {
            return;
        }
        // The controller is created in a post on the viewfinder, so it exists only after the
        // view's message queue runs this.
        mViewfinder.post(() -> {
            mCameraController = new CameraXController(CameraViewfinderFragment.this);
            mCameraStartAttempted = false;
            mCameraController.registerOnImageSavedCallback(CameraViewfinderFragment.this);
            onCameraStartedCallback.onCameraStarted();
        });

        // Set after posting but before the post runs, because both happen on the same thread.
        mCameraStartAttempted = true;

    }

    /**
     * Start camera with custom viewfinder.
     *
     * @param onCameraStartedCallback Callback to be called once camera has been started.
     * @param viewfinder              Viewfinder to be used for camera showing.
     */
    public void startCamera(OnCameraStartedCallback onCameraStartedCallback, TextureView viewfinder) {
        startCamera(onCameraStartedCallback, viewfinder, false);
    }

    private void startCamera(OnCameraStartedCallback onCameraStartedCallback, TextureView viewfinder,
                             boolean cameraFacingFront) {
        this.mViewfinder = viewfinder;
        startCamera(onCameraStartedCallback, cameraFacingFront);
    }

    private void checkCameraStarted() {
        if (!isCameraStarted()) {
            LOG.fail("Camera not started. Did you forget to call startCamera?");
        }
    }

    /**
     * True while a start is pending as well as after it completes, so callers cannot rely on the
     * controller being non-null.
     */
    protected boolean isCameraStarted() {
        return mCameraController != null || mCameraStartAttempted;
    }

    /**
     * Only destroy camera if it has been started previously.
     */
    @Override
    public void onDestroyView() {
        // mCameraController can still be null while a start is pending, so only an existing
        // controller is destroyed.
        if (isCameraStarted() && mCameraController != null) {
            mCameraController.destroyCamera();
        }
        this.mCameraController = null;
        super.onDestroyView();
    }

    /**
     * Leaves mCameraStartAttempted as it is, so a start that is still pending keeps
     * isCameraStarted true.
     */
    protected void destroyCamera() {
        if (mCameraController != null) {
            mCameraController.destroyCamera();
        }
        this.mCameraController = null;
    }

    protected interface OnCameraStartedCallback {
        void onCameraStarted();
    }
}
