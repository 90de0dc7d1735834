package cz.dorvezo.softphone.media.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.VideoCaptureConfig;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.AutoFitPreviewBuilder;
import cz.dorvezo.softphone.util.MediaType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A class that encapsulates CameraX camera lifecycle and operations for a {@link CameraViewfinderFragment}.
 * It binds the use cases to the lifecycle of the fragment, so that CameraX can manipulate view of the fragment.
 * Only a single capture is allowed at a time; the media type stays set until the file has been captured,
 * after which it is reset to {@code MediaType.UNKNOWN}.
 */
public class CameraXController
		implements ImageCapture.OnImageSavedListener, VideoCapture.OnVideoSavedListener
{
	private final static Log LOG = new Log(CameraXController.class);

	/**
	 * Minimal video length in milliseconds, that should be accepted.
	 */
	private final static int MINIMAL_VIDEO_LENGTH = 1000;

	/**
	 * Notified after the lens has switched and use cases were rebound, in registration order.
	 */
	public interface CameraFacingChangedCallback
	{
		void cameraFacingSet(CameraX.LensFacing lensFacing);
	}

	/**
	 * Notified only when the flash mode actually changes, in registration order.
	 */
	public interface FlashModeChangedCallback
	{
		void flashModeChanged(FlashMode flashMode);
	}

	private @NonNull CameraViewfinderFragment mCameraFragment;

	private final boolean mVideoEnabledDefault;
	private boolean mVideoEnabledCurrent;

	private MediaType mMediaType = MediaType.UNKNOWN;

	// Callbacks
	private ArrayList<ImageCapture.OnImageSavedListener> mOnImageSavedCallbacks;
	private ArrayList<VideoCapture.OnVideoSavedListener> mOnVideoSavedCallbacks;
	private ArrayList<CameraFacingChangedCallback> mCameraFacingChangedCallbacks;
	private ArrayList<FlashModeChangedCallback> mFlashModeChangedCallbacks;

	// Use cases
	private Preview mPreviewUseCase;
	private ImageCapture mImageUseCase;
	private VideoCapture mVideoUseCase;

	/**
	 * The desired aspect ratio (display aspect ratio) of the image and video.
	 * It is calculated from the real metrics of the display showing the camera preview.
	 * This will help us create appropriate image aspect ratio.
	 */
	private @NonNull Rational mScreenAspectRatio;

	/**
	 * Current display orientation for camera surface.
	 * This orientation is used both for video preview and for final videos and images.
	 */
	private int mOrientation = Surface.ROTATION_0;

	/**
	 * Current flash mode.
	 * It is set to OFF by default.
	 */
	private @NonNull FlashMode mFlashMode = FlashMode.OFF;

	/**
	 * Current lens orientation.
	 * The default is set to BACK, but it is being fixed in constructor according to availability.
	 */
	private @NonNull CameraX.LensFacing mLensFacing = CameraX.LensFacing.BACK;

	/**
	 * Timestamp of the beginning of video recording.
	 * We need to make sure, that minimum length of video is at least MINIMAL_VIDEO_LENGTH.
	 */
	private long mVideoRecordingStart;

	/**
	 * @param videoEnabledDefault Enables using of video capture.
	 */
	private CameraXController(@NonNull CameraViewfinderFragment cameraFragment, boolean videoEnabledDefault)
	{
		this.mCameraFragment = cameraFragment;
		this.mVideoEnabledDefault = videoEnabledDefault;
		this.mVideoEnabledCurrent = mVideoEnabledDefault;

		this.mOnImageSavedCallbacks = new ArrayList<>();
		this.mOnVideoSavedCallbacks = new ArrayList<>();
		this.mCameraFacingChangedCallbacks = new ArrayList<>();
		this.mFlashModeChangedCallbacks = new ArrayList<>();

		// Choose first possible camera facing
		if (isPossibleCameraFacing(CameraX.LensFacing.BACK))
		{
			mLensFacing = CameraX.LensFacing.BACK;
		}
		else if(isPossibleCameraFacing(CameraX.LensFacing.FRONT))
		{
			mLensFacing = CameraX.LensFacing.FRONT;
		}
		else
		{
			LOG.fail("There is no possible camera facing to choose from! Cannot initialize camera.");
		}

		// Bind initial use cases
		bindCameraUseCases();
	}

	public CameraXController(@NonNull CameraViewfinderFragment cameraFragment)
	{
		this(cameraFragment, false);
	}

	/**
	 * Checks whether currently selected camera facing has flash available.
	 * @return True - if flash is available for current lens orientation.
	 *         False - otherwise
	 */
	@SuppressLint("RestrictedApi")
	public boolean isFlashAvailable()
	{
		String cameraId = null;
		try
		{
			cameraId = CameraX.getCameraWithLensFacing(mLensFacing);
			CameraManager cManager = (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
			if(cameraId != null && cManager != null)
			{
				CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
				Boolean isAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

				// In case the characteristics are not found, assume the flash is unavailable.
				if (isAvailable == null)
					return false;

				return isAvailable;
			}
		}
		catch (CameraInfoUnavailableException e)
		{
			// Not found... Fall back to assuming flash is available only on back-facing camera
		}
		catch (CameraAccessException e)
		{
			LOG.fail("Camera with id: " + cameraId + " not found!");
		}
		// Fallback when characteristics cannot be read: flash is reported as present on the back
		// lens only.
		return mLensFacing == CameraX.LensFacing.BACK;
	}

	/**
	 * Returns temporary output file for given media type. Returns null
	 * in case of IOException.
	 * @param mediaType Based on media type different file will be created.
	 */
	static File getTempOutputFile(MediaType mediaType)
	{
		// UNKNOWN is logged, then treated like VIDEO by the else branch below, producing an .mp4
		// file.
		if (mediaType == MediaType.UNKNOWN)
		{
			LOG.bug("None type passed to getTempOutputFile");
		}

		// The hh pattern is a 12-hour field with no AM/PM marker, so names from morning and
		// evening can share a timestamp. createTempFile still makes each file name unique.
		CharSequence timestamp = DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date());
		String fileName;
		String extension;
		if (mediaType == MediaType.IMAGE)
		{
			fileName = AndroidUtil.getString(R.string.captured_image_name, timestamp);
			extension = ".jpg";
		}
		else
		{
			fileName = AndroidUtil.getString(R.string.captured_video_name, timestamp);
			extension = ".mp4";
		}

		try
		{
			return File.createTempFile(fileName, extension);
		}
		catch (IOException e)
		{
			LOG.fail(e.getMessage());
			return null;
		}
	}

	/**
	 * (Re)creates {@link Preview} instance based on the given parameters.
	 * @param screenSize Screen resolution
	 * @param textureView Surface to which use case should bind.
	 * @return Preview use case instance.
	 */
	private Preview setupPreviewUseCase(Size screenSize, TextureView textureView)
	{
		PreviewConfig.Builder builder = new PreviewConfig.Builder();

		builder.setLensFacing(mLensFacing);
		builder.setTargetResolution(screenSize);
		builder.setTargetAspectRatio(mScreenAspectRatio);
		builder.setTargetRotation(mOrientation);

		return AutoFitPreviewBuilder.build(builder.build(), textureView);
	}

	/**
	 * (Re)creates {@link ImageCapture} use case based on the given parameters.
	 * @return Image capture use case instance.
	 */
	private ImageCapture setupImageUseCase()
	{
		ImageCaptureConfig.Builder builder = new ImageCaptureConfig.Builder();

		builder.setLensFacing(mLensFacing);
		builder.setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY);
		builder.setFlashMode(mFlashMode);

		if(mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270)
		{
			// In case the orientation is 90° or 270°, the target aspect ratio is flipped.
			builder.setTargetAspectRatio(new Rational(mScreenAspectRatio.getDenominator(), mScreenAspectRatio.getNumerator()));
		}
		else
		{
			builder.setTargetAspectRatio(mScreenAspectRatio);
		}

		builder.setTargetRotation(mOrientation);

		ImageCaptureConfig config = builder.build();

		return new ImageCapture(config);
	}

	/**
	 * (Re)creates {@link VideoCapture} use case based on the given parameters.
	 * @return Video capture use case instance.
	 */
	@SuppressLint("RestrictedApi")
	private VideoCapture setupVideoUseCase()
	{
		VideoCaptureConfig.Builder builder = new VideoCaptureConfig.Builder();

		builder.setLensFacing(mLensFacing);
		builder.setTargetRotation(mOrientation);

		if(mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270)
		{
			// In case the orientation is 90° or 270°, the target aspect ratio is flipped.
			builder.setTargetAspectRatio(new Rational(mScreenAspectRatio.getDenominator(), mScreenAspectRatio.getNumerator()));
		}
		else
		{
			builder.setTargetAspectRatio(mScreenAspectRatio);
		}

		return new VideoCapture(builder.build());
	}

	/**
	 * Binds all use cases to camera's lifecycle.
	 * This binds following:
	 *  preview use case:
	 *      - For displaying image to user
	 *  image capture use case:
	 *      - For capturing still images (photos)
	 *  video capture use case:
	 *      - For capturing videos
	 */
	private void bindCameraUseCases()
	{
		// Unbind old use cases
		destroyCamera();

		DisplayMetrics metrics = new DisplayMetrics();
		TextureView textureView = mCameraFragment.getViewfinder();
		Display display = textureView.getDisplay();
		// Without a display there are no real metrics to size the preview or compute the aspect
		// ratio, so nothing is bound. Any old use cases were already unbound above, and
		// mScreenAspectRatio keeps its previous value.
		if(display == null)
		{
			return;
		}

		display.getRealMetrics(metrics);
		Size screenSize = new Size(metrics.widthPixels, metrics.heightPixels);
		mScreenAspectRatio = new Rational(metrics.widthPixels, metrics.heightPixels);

		// In case preview is attached, it has access to the TextureView
		if(mCameraFragment.getViewfinder() != null)
		{
			mPreviewUseCase = setupPreviewUseCase(screenSize, textureView);
		}
		mImageUseCase = setupImageUseCase();
		// Video is set up only when enabled at construction; the public constructor always passes
		// false, so that path never builds a video use case.
		if(mVideoEnabledDefault)
		{
			mVideoUseCase = setupVideoUseCase();
		}

		// Apply declared configurations
		if(mPreviewUseCase != null)
		{
			CameraX.bindToLifecycle(mCameraFragment, mPreviewUseCase);
		}
		if(mImageUseCase != null)
		{
			CameraX.bindToLifecycle(mCameraFragment, mImageUseCase);
		}
		if(mVideoUseCase != null)
		{
			// Binding video together with preview and image capture can be rejected. In that case
			// video is turned off for this controller instead of failing the whole bind, and
			// isVideoEnabled then returns false.
			try
			{
				CameraX.bindToLifecycle(mCameraFragment, mVideoUseCase);
				mVideoEnabledCurrent = true;
			}
			catch (IllegalArgumentException e)
			{
				LOG.error("Could not bind video use-case! Exception: " + e.getMessage());
				mVideoUseCase = null;
				mVideoEnabledCurrent = false;
			}
		}
	}

	/**
	 * Captures an image and triggers callbacks. Callbacks are called in their order
	 * of registration. When type has been set to UNKNOWN again, another capture is allowed.
	 */
	public void captureImage()
	{
		// Only one capture runs at a time. The type is reset to UNKNOWN only in onImageSaved or
		// onError, so a second tap while saving is ignored.
		if(mMediaType != MediaType.UNKNOWN)
		{
			return;
		}

		mMediaType = MediaType.IMAGE;

		File outputFile = getTempOutputFile(MediaType.IMAGE);
		ImageCapture.Metadata metadata = new ImageCapture.Metadata();

		// Horizontal mirroring is set only for portrait rotations. In landscape the metadata
		// default is kept, whatever the lens.
		if(mOrientation == Surface.ROTATION_0 || mOrientation == Surface.ROTATION_180)
		{
			// Mirror the image horizontally for the front camera
			metadata.isReversedHorizontal = mLensFacing == CameraX.LensFacing.FRONT;
		}

		mImageUseCase.takePicture(outputFile, this, metadata);
	}

	/**
	 * Starts video capturing. Can be cancelled by calling {@code endVideoCapture()}.
	 * Can be set only if type {@code type} is UNKNOWN and video is enabled.
	 */
	@SuppressLint("RestrictedApi")
	private void startVideoCapture()
	{
		if(mMediaType != MediaType.UNKNOWN)
		{
			return;
		}

		if(!isVideoEnabled())
		{
			LOG.warning("Trying to start video capture, but video is disabled for this controller.");
			return;
		}

		VideoCapture.Metadata metadata = new VideoCapture.Metadata();
		mMediaType = MediaType.VIDEO;
		mVideoUseCase.startRecording(getTempOutputFile(MediaType.VIDEO), this, metadata);

		// The start time is taken after startRecording returns and is read by endVideoCapture to
		// enforce the minimal length; it uses elapsedRealtime, so changes to the wall clock do not
		// affect the measurement.
		mVideoRecordingStart = SystemClock.elapsedRealtime();
	}

	/**
	 * Ends video capturing. Must be called in order to trigger {@code onVideoSaved()} or
	 * {@code onError()} callbacks.
	 * Can be set only if type {@code type} is VIDEO and video is enabled.
	 */
	@SuppressLint("RestrictedApi")
	private void endVideoCapture()
	{
		// A null video use case is checked here because the video bind can fail and be cleared, in
		// which case mMediaType should never have become VIDEO.
		if(mMediaType != MediaType.VIDEO ||
				mVideoUseCase == null)
		{
			return;
		}

		long timeSinceVideo = SystemClock.elapsedRealtime() - mVideoRecordingStart;

		if(timeSinceVideo < MINIMAL_VIDEO_LENGTH)
		{
			// Recordings shorter than MINIMAL_VIDEO_LENGTH are not stopped at once; the stop is
			// posted to run when MINIMAL_VIDEO_LENGTH has passed since the start. mMediaType stays
			// VIDEO until the saved or error callback arrives, so no new capture can start in between.
			AndroidUtil.handler.postDelayed(() -> mVideoUseCase.stopRecording(), MINIMAL_VIDEO_LENGTH - timeSinceVideo);
		}
		else
		{
			mVideoUseCase.stopRecording();
		}
	}

	/**
	 * @param direction Display rotation. One of:
	 *                  Surface.ROTATION_0;
	 *                  Surface.ROTATION_90;
	 *                  Surface.ROTATION_180;
	 *                  Surface.ROTATION_270;
	 */
	public void setOrientation(int direction)
	{
		if(direction == mOrientation)
		{
			return;
		}
		mOrientation = direction;

		LOG.info("Changing direction of recording/image capture to: " + direction);

		// Only image and video use cases are rebuilt with the new rotation; the preview keeps the
		// rotation it was bound with.
		CameraX.unbind(mImageUseCase);
		mImageUseCase = setupImageUseCase();
		CameraX.bindToLifecycle(mCameraFragment, mImageUseCase);

		if(isVideoEnabled())
		{
			CameraX.unbind(mVideoUseCase);
			mVideoUseCase = setupVideoUseCase();
			CameraX.bindToLifecycle(mCameraFragment, mVideoUseCase);
		}
	}

	/**
	 * @return True if video is enabled and not null. False otherwise.
	 */
	public boolean isVideoEnabled()
	{
		return mVideoEnabledCurrent &&
				mVideoUseCase != null;
	}

	// <editor-fold desc="Camera Behaviour">
	/**
	 * Destroys camera
	 */
	public void destroyCamera()
	{
		// This only logs while a capture is in progress; it then unbinds all CameraX use cases
		// regardless, including any bound by other code.
		if(mMediaType != MediaType.UNKNOWN)
		{
			LOG.fail("Trying to destroy camera while it is occupied!");
		}

		CameraX.unbindAll();
	}

	/**
	 * Toggles the lenses facing. This call will trigger all registered {@code CameraFacingChangedCallback}.
	 */
	public void switchCameraFacing()
	{
		if(mMediaType != MediaType.UNKNOWN)
		{
			LOG.error("Trying to switch camera facing while it is occupied!");
			return;
		}

		CameraX.LensFacing newCameraFacing;
		if(mLensFacing == CameraX.LensFacing.FRONT)
		{
			newCameraFacing = CameraX.LensFacing.BACK;
		}
		else
		{
			newCameraFacing = CameraX.LensFacing.FRONT;
		}

		// If the other lens is absent, this returns without rebinding and without notifying
		// callbacks.
		if(!isPossibleCameraFacing(newCameraFacing))
		{
			return;
		}

		mLensFacing = newCameraFacing;
		bindCameraUseCases();
		cameraFacingChanged();
	}

	/**
	 * @param lensFacing Lens orientation.
	 * @return True if device has camera with given orientation.
	 */
	@SuppressLint("RestrictedApi")
	public boolean isPossibleCameraFacing(CameraX.LensFacing lensFacing)
	{
		try
		{
			CameraX.getCameraWithLensFacing(lensFacing);

			return true;
		}
		catch (CameraInfoUnavailableException e)
		{
			// There was no such camera
		}
		return false;
	}

	/**
	 * Sets the flash mode. This call will trigger all registered {@code FlashModeChangedCallback}.
	 * @param flashMode Desired flash mode
	 */
	public void setFlashMode(@NonNull FlashMode flashMode)
	{
		// When flash is unavailable the request is dropped silently, so mFlashMode and the
		// callbacks stay unchanged.
		if(!isFlashAvailable())
		{
			return;
		}

		if(flashMode.equals(mFlashMode))
		{
			return;
		}

		mFlashMode = flashMode;
		// Flash is updated on the live image use case directly. mFlashMode also keeps it, so
		// rebuilt use cases pick it up.
		mImageUseCase.setFlashMode(mFlashMode);

		flashModeChanged();
	}

	public void registerCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback)
	{
		mCameraFacingChangedCallbacks.add(callback);
	}

	public void unregisterCameraFacingChangedCallback(@NonNull CameraFacingChangedCallback callback)
	{
		mCameraFacingChangedCallbacks.remove(callback);
	}

	public void registerFlashModeChangedCallback(@NonNull FlashModeChangedCallback callback)
	{
		mFlashModeChangedCallbacks.add(callback);
	}

	public void unregisterFlashModeChangedCallback(@NonNull FlashModeChangedCallback callback)
	{
		mFlashModeChangedCallbacks.remove(callback);
	}
	// </editor-fold>

	// <editor-fold desc="Other callbacks">
	/**
	 * Registers new {@code OnVideoSavedCallback} callback for this controller.
	 * Callback will be stored at the end of callback list and will be called at the end
	 * of all other currently registered callbacks.
	 * @param callback Callback to be added
	 */
	private void registerOnVideoSavedCallback(@NonNull VideoCapture.OnVideoSavedListener callback)
	{
		mOnVideoSavedCallbacks.add(callback);
	}

	/**
	 * Removes an earlier registered callback.
	 * @param callback Callback to be removed.
	 */
	private void unregisterOnVideoSavedCallback(@NonNull VideoCapture.OnVideoSavedListener callback)
	{
		mOnVideoSavedCallbacks.remove(callback);
	}

	/**
	 * Registers new {@code OnImageSavedCallback} callback for this controller.
	 * Callback will be stored at the end of callback list and will be called at the end
	 * of all other currently registered callbacks.
	 * @param callback Callback to be added
	 */
	public void registerOnImageSavedCallback(@NonNull ImageCapture.OnImageSavedListener callback)
	{
		mOnImageSavedCallbacks.add(callback);
	}

	/**
	 * Removes an earlier registered callback.
	 * @param callback Callback to be removed.
	 */
	public void unregisterOnImageSavedCallback(@NonNull ImageCapture.OnImageSavedListener callback)
	{
		mOnImageSavedCallbacks.remove(callback);
	}

	/**
	 * Calls all registered callbacks regarding camera facing.
	 * They are called in the order of their registration.
	 */
	private void cameraFacingChanged()
	{
		for(CameraFacingChangedCallback callback : mCameraFacingChangedCallbacks)
		{
			callback.cameraFacingSet(mLensFacing);
		}
	}

	/**
	 * Calls all registered callbacks regarding flash mode.
	 * They are called in the order of their registration.
	 */
	private void flashModeChanged()
	{
		for(FlashModeChangedCallback callback : mFlashModeChangedCallbacks)
		{
			callback.flashModeChanged(mFlashMode);
		}
	}
	//</editor-fold>

	// <editor-fold desc="Getters">
	@NonNull
	public FlashMode getFlashMode()
	{
		return mFlashMode;
	}

	@NonNull
	public CameraX.LensFacing getCameraFacing()
	{
		return mLensFacing;
	}
	//</editor-fold>

	/**
	 * Changes flash mode in following cycle:
	 * OFF -> AUTO
	 * AUTO -> ON
	 * ON -> OFF
	 */
	public void cycleFlashMode()
	{
		// The current mode is read from the image use case, not mFlashMode. Because setFlashMode
		// may ignore the request, repeated cycling on a device without flash never changes the
		// mode.
		FlashMode mode = mImageUseCase.getFlashMode();
		switch(mode)
		{
			case OFF:
			{
				setFlashMode(FlashMode.AUTO);
				break;
			}
			case AUTO:
			{
				setFlashMode(FlashMode.ON);
				break;
			}
			case ON:
			{
				setFlashMode(FlashMode.OFF);
				break;
			}
		}
	}

	// <editor-fold desc="Listeners">
	@Override
	public void onImageSaved(@NonNull File photoFile)
	{
		// The type is reset before callbacks run, so a callback may start a new capture right
		// away.
		mMediaType = MediaType.UNKNOWN;
		for(ImageCapture.OnImageSavedListener callback : mOnImageSavedCallbacks)
		{
			callback.onImageSaved(photoFile);
		}
	}

	@Override
	public void onError(@NonNull ImageCapture.UseCaseError useCaseError, @NonNull String message, @Nullable Throwable cause)
	{
		mMediaType = MediaType.UNKNOWN;
		for(ImageCapture.OnImageSavedListener callback : mOnImageSavedCallbacks)
		{
			callback.onError(useCaseError, message, cause);
		}
	}

	@Override
	public void onVideoSaved(File savedFile)
	{
		mMediaType = MediaType.UNKNOWN;
		for(VideoCapture.OnVideoSavedListener callback : mOnVideoSavedCallbacks)
		{
			callback.onVideoSaved(savedFile);
		}
	}

	@Override
	public void onError(VideoCapture.UseCaseError useCaseError, String message, @Nullable Throwable cause)
	{
		// Errors also reset the type, so a failed recording does not block later captures.
		mMediaType = MediaType.UNKNOWN;
		for(VideoCapture.OnVideoSavedListener callback : mOnVideoSavedCallbacks)
		{
			callback.onError(useCaseError, message, cause);
		}
	}
    //</editor-fold>
}
