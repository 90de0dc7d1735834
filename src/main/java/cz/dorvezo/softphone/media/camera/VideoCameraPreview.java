package cz.dorvezo.softphone.media.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.util.List;

/**
 * Shows what a camera sees. The preview owns the camera it is given: it releases it when switched
 * to another one (or none) and when its surface goes away.
 */
@SuppressWarnings("deprecation")
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Log LOG = new Log(VideoCameraPreview.class);

    @Nullable private Camera mCamera;
    @Nullable private Size mPreviewSize;
    private boolean mInitialized;
    private boolean mSurfaceReady;

    public VideoCameraPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * @return true once a camera (or none) has been given, i.e. after the first layout
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * @return the preview size chosen for the current camera, or null without a camera
     */
    @Nullable
    public Size getCameraSize() {
        return mPreviewSize;
    }

    /**
     * Shows the camera, releasing the one shown before; null only releases it.
     */
    public void switchToCamera(@Nullable Camera camera) {
        mInitialized = true;
        releaseCamera();
        mCamera = camera;
        mPreviewSize = null;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            mPreviewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (mPreviewSize != null) {
                parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            LOG.warning("Cannot set the preview size: %s", e);
        }
        if (mSurfaceReady) {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mSurfaceReady = false;
        // The screen is going away; other apps must be able to open the camera.
        releaseCamera();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot start the camera preview: %s", e);
        }
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            LOG.warning("Cannot stop the camera preview: %s", e);
        }
        mCamera.release();
        mCamera = null;
    }

    /**
     * The size whose shape is closest to the view's, the largest among equals. Camera sizes are
     * landscape, so the view is compared long side to short side.
     */
    @Nullable
    private Size choosePreviewSize(@Nullable List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int longSide = Math.max(getWidth(), getHeight());
        int shortSide = Math.min(getWidth(), getHeight());
        double target = shortSide > 0 ? (double) longSide / shortSide : 0;
        Camera.Size best = null;
        double bestDifference = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double difference = target > 0 ? Math.abs(ratio - target) : 0;
            if (best == null || difference < bestDifference
                    || (difference == bestDifference && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDifference = difference;
            }
        }
        return new Size(best.width, best.height);
    }
}
