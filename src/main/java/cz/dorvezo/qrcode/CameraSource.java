package cz.dorvezo.qrcode;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;
import com.google.firebase.ml.common.FirebaseMLException;

import cz.dorvezo.ali.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the back camera's preview on a surface and hands every preview frame (NV21) to a scanning
 * processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
	private static final Log LOG = new Log(CameraSource.class);

	/** Preview size asked for; enough for QR codes, small enough to decode fast. */
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	private final Activity mActivity;
	private final ScanningProcessor mProcessor;
	private Camera mCamera;
	private Size mPreviewSize;
	private int mRotation;

	public CameraSource(@NonNull Activity activity, @NonNull ScanningProcessor processor) {
		mActivity = activity;
		mProcessor = processor;
	}

	/**
	 * Opens the camera and starts the preview on the surface. Does nothing when it already runs.
	 *
	 * @throws IOException when the camera cannot be opened or shown on the surface
	 */
	public synchronized void start(@NonNull SurfaceHolder holder) throws IOException {
		// Synchronized with stop(), so a second start cannot open the camera twice.
		if (mCamera != null) {
			return;
		}
		int cameraId = findBackCamera();
		try {
			// Failure to open, for example when the camera is in use, comes up as a
			// RuntimeException and is rethrown as IOException.
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			throw new IOException("Cannot open camera " + cameraId, e);
		}
		if (mCamera == null) {
			throw new IOException("No camera");
		}
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		if (parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		mCamera.setParameters(parameters);
		// Read back after setParameters, because the size the camera accepted is what the frames
		// will have.
		Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		mPreviewSize = previewSize == null ? null : new Size(previewSize.width, previewSize.height);
		setRotation(cameraId);

		// Frames reach onFrame on the camera's callback thread until stop() clears the callback.
		mCamera.setPreviewCallback((data, camera) -> onFrame(data));
		mCamera.setPreviewDisplay(holder);
		mCamera.startPreview();
	}

	/**
	 * Stops the preview and lets the camera go; start can be called again.
	 */
	public synchronized void stop() {
		if (mCamera == null) {
			return;
		}
		// The callback is cleared before stopPreview and release, so no frame reaches onFrame with
		// a released camera.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * Stops the camera and the processor for good.
	 */
	public void release() {
		stop();
		// Called after stop(), so no new frames can reach the processor once it has stopped.
		mProcessor.stop();
	}

	/**
	 * Returns the size of the preview frames, or null before the camera has started.
	 */
	@Nullable
	public Size getPreviewSize() {
		return mPreviewSize;
	}

	private void onFrame(@Nullable byte[] data) {
		// Frames that come before the preview size is known are dropped.
		if (data == null || mPreviewSize == null) {
			return;
		}
		try {
			// The processor may hold the frame while it decodes, so it gets its own copy.
			mProcessor.process(ByteBuffer.wrap(data.clone()),
					new FrameMetadata(mPreviewSize.getWidth(), mPreviewSize.getHeight(), mRotation));
		} catch (FirebaseMLException e) {
			LOG.error("Frame processing failed: %s", e);
		}
	}

	private static int findBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		// With no back-facing camera this falls back to camera 0, whichever way it faces.
		return 0;
	}

	/**
	 * Returns the supported size nearest to PREVIEW_WIDTH x PREVIEW_HEIGHT.
	 */
	@Nullable
	private static Camera.Size choosePreviewSize(@Nullable List<Camera.Size> sizes) {
		Camera.Size best = null;
		int bestDiff = Integer.MAX_VALUE;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Distance is the sum of the width and height differences. For example, 720x480
				// (80) beats 640x360 (120); on a tie the size listed first wins.
				int diff = Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
				if (diff < bestDiff) {
					best = size;
					bestDiff = diff;
				}
			}
		}
		return best;
	}

	/**
	 * Turns the preview to match the display and notes how far frames are turned from upright.
	 */
	private void setRotation(int cameraId) {
		int degrees;
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Back camera with orientation 90: display 0 gives 90 and display 90 gives 0. Front camera
		// with orientation 270 and display 90 gives (270 + 90) % 360 = 0.
		int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (info.orientation + degrees) % 360
				: (info.orientation - degrees + 360) % 360;
		// Quarter turns from upright, 0 to 3, as passed in each frame's metadata.
		mRotation = angle / 90;
		// The front camera's preview is mirrored, so its display orientation is the angle counted
		// the other way. For example, angle 270 gives 90.
		mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
	}
}
