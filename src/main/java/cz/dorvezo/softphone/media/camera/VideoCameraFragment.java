package cz.dorvezo.softphone.media.camera;

import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.util.MediaType;

import java.io.File;
import java.io.IOException;

public class VideoCameraFragment extends Fragment {

    private static final Log LOG = new Log(VideoCameraFragment.class);

    /**
     * Minimum time in milliseconds to wait between pressing the capture button first and second time.
     */
    private static final int MIN_VIDEO_LENGTH = 500;

    private ImageView mCaptureButton;

    private ImageView mSwitchFacingButton;

    private ImageView mSwitchToImageButton;

    private VideoCameraPreview mViewFinder;

    private boolean mCameraFacingFront = false;

    private Camera mMediaRecorderCamera;

    private MediaRecorder mMediaRecorder;

    private boolean mRecording = false;

    private Drawable mNormalDrawable;

    private Drawable mPressedDrawable;

    private Drawable[] mCameraSwitchDrawables;

    private int mOrientation;

    private View mRecordingContainer;

    private Chronometer mRecordingTime;

    /**
     * File to which the captured video is saved.
     */
    private File mOutputFile;

    /**
     * Fragments own onCreateView method which also contains all the initialization of UI and other
     *
     * @param inflater           LayoutInflater used to inflate the layout
     * @param container          Container in which this fragment is just being created
     * @param savedInstanceState Saved bundle from previous state. Is null if there is no previous state to be recovered
     * @return View Returns the view that was created from this fragment
     */
    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        if (getArguments() != null) {
            mCameraFacingFront = getArguments().getBoolean(CameraFragment.FACING_FRONT, false);
        }
        ((MediaActivity) requireActivity()).hideSystemBars();

        View v = inflater.inflate(R.layout.fragment_video_camera, container, false);

        mViewFinder = v.findViewById(R.id.view_finder);

        // The camera is opened only after the first layout pass, when the view finder has a size;
        // the listener removes itself so the camera is opened once.
        mViewFinder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // make sure callback is called only once
                mViewFinder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // create an instance of Camera
                mViewFinder.switchToCamera(getCameraInstance(mCameraFacingFront));
            }
        });

        initButtons(v);
        initDrawables();
        initRecordingVariables(v);
        return v;
    }

    private void initDrawables() {
        // Two separate mutated copies are needed because tinting a shared drawable would also tint
        // the normal state.
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));
        mCaptureButton.setImageDrawable(DrawableUtil.getStateListDrawable(mPressedDrawable, mNormalDrawable));
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));
        mCameraSwitchDrawables = new Drawable[] {
                AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp),
                AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp)
        };
    }

    private void initRecordingVariables(View v) {
        mRecordingContainer = v.findViewById(R.id.recording_container);
        mRecordingContainer.setVisibility(View.GONE);
        ImageView recordingIcon = v.findViewById(R.id.recording_icon);
        Drawable recordingIconDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        DrawableCompat.setTint(recordingIconDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));
        recordingIcon.setImageDrawable(recordingIconDrawable);
        mRecordingTime = v.findViewById(R.id.recording_time);
    }

    private void initButtons(View view) {
        mCaptureButton = view.findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener((View v) -> onCaptureClick(v));

        mSwitchFacingButton = view.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(this::onFacingSwitchButtonClicked);

        mSwitchToImageButton = view.findViewById(R.id.btn_image);
        mSwitchToImageButton.setOnClickListener(this::switchToImageButtonClicked);
        // With a single camera the facing switch is hidden.
        if (Camera.getNumberOfCameras() == 1) {
            mSwitchFacingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches camera facing and sets correct drawables to mSwitchFacingButton.
     *
     * @param v Button that was clicked
     */
    private void onFacingSwitchButtonClicked(View v) {
        // Facing cannot change during recording, because the recorder owns the unlocked camera.
        if (mRecording) {
            LOG.warning("Cannot switch camera facing while this fragment is recording!");
            return;
        }
        switchCameraFacing();
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables[mCameraFacingFront ? 1 : 0]);
    }

    /**
     * If recording is not under way, then the switch to image fragment is shown again. Current properties of this fragment are copied
     * as arguments to the image camera fragment - e.g. mCameraFacingFront.
     *
     * @param v Button that was clicked
     */
    private void switchToImageButtonClicked(View v) {
        if (mRecording) {
            LOG.warning("Cannot switch to image capture while this fragment is recording!");
            return;
        }
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
            new ActionVideoCameraToCamera(mCameraFacingFront)
        );
    }

    /**
     * Finishes the camera by switching to preview fragment
     */
    private void navigateToResult() {
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
            new ActionVideoCameraToResult(mOutputFile.getAbsolutePath())
        );
    }


    /**
     * Handles click on the capture button. It either starts capture or finishes it depending on current state of this fragment
     *
     * @param v This capture button
     */
    private void onCaptureClick(View v) {
        if (mRecording) {
            // Chronometer base was set to elapsedRealtime when recording started, so this
            // difference is the current clip length; presses within MIN_VIDEO_LENGTH of the start
            // are ignored, so a stop cannot immediately follow a start.
            if (SystemClock.elapsedRealtime() - mRecordingTime.getBase() < MIN_VIDEO_LENGTH) {
                return;
            }
            animateView(v, R.anim.zoom_in);
            endCapture();
            mCaptureButton.setImageDrawable(mNormalDrawable);
            mRecordingTime.stop();
            mRecordingContainer.setVisibility(View.GONE);
        } else {
            animateView(v, R.anim.zoom_out);
            boolean success = startCapture();
            if (!success) return;
            mCaptureButton.setImageDrawable(mPressedDrawable);
            mRecordingContainer.setVisibility(View.VISIBLE);
            mRecordingTime.setBase(SystemClock.elapsedRealtime());
            mRecordingTime.start();
        }
    }

    private void animateView(final View v, int animId) {
        Animation a = AnimationUtils.loadAnimation(getContext(), animId);
        v.bringToFront();
        a.setFillAfter(true);
        v.startAnimation(a);
    }

    /**
     * A safe way to get an instance of the Camera object with the requested facing.
     */
    @Nullable
    private Camera getCameraInstance(boolean cameraFacingFront) {
        Camera c = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberCameras = Camera.getNumberOfCameras();
            int targetCameraId = -1;
            for (int idx = 0; idx < numberCameras; idx++) {
                Camera.getCameraInfo(idx, info);
                // The first camera whose facing matches is chosen; cameras with other facing
                // values are never selected.
                if (info.facing == (cameraFacingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    targetCameraId = idx;
                    break;
                }
            }
            if (targetCameraId == -1) {
                // no such camera was found
                LOG.warning("Could not find any camera with selected facing!");
                return null;
            }
            c = Camera.open(targetCameraId); // attempt to get a Camera instance
            // Orientation written into the recorded file, derived from the sensor mounting angle.
            mOrientation = (360 - info.orientation + 180) % 360;
            int degree = 360 - info.orientation;
            if (!cameraFacingFront) degree += 180; // back camera is flipped compared to front camera
            degree %= 360;
            c.setDisplayOrientation(degree);
            Camera.Parameters params = c.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            c.setParameters(params);
        } catch (Exception e) {
            LOG.error("Unable to open camera: " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Starts video capture and changes this fragments state to recording
     *
     * @return true if capture was started successfully
     */
    private boolean startCapture() {
        // This branch only logs; execution continues and a new recorder is prepared even if
        // already recording.
        if (mRecording) LOG.fail("Camera is already recording!");
        if (prepareVideoRecorder()) {
            try {
                mMediaRecorder.start();
            } catch (Exception e) {
                LOG.error("Media recorder failed to start! Exception: " + e.getMessage());
                Toast.makeText(getContext(), "Camera failure!", Toast.LENGTH_SHORT).show();
                // release resources
                releaseMediaRecorder();
                releaseCamera();
                //noinspection ConstantConditions
                switchToImageButtonClicked(null);
                return false;
            }
            // mRecording is set only after start succeeds, so the UI stays in the idle state on
            // any failure.
            mRecording = true;
        } else {
            // prepare didn't work, release the recorder and its camera and give the preview a camera again
            releaseMediaRecorder();
            releaseCamera();
            mViewFinder.switchToCamera(getCameraInstance(mCameraFacingFront));
            return false;
        }
        return true;
    }

    /**
     * Stops the video capture and changes this fragments state to not recording
     */
    private void endCapture() {
        if (!mRecording) LOG.fail("Camera is not recording... Cannot end capture!");
        // stop recording and release camera
        mMediaRecorder.stop();
        releaseMediaRecorder();
        // releaseMediaRecorder has already locked the camera once; this reclaims it from
        // MediaRecorder again before navigating away.
        mMediaRecorderCamera.lock();
        mRecording = false;
        // Navigation happens only after the recorder is stopped and released, so the output file
        // is complete when the result screen reads mOutputFile.
        navigateToResult();
    }

    private void setSizeToPreview(Camera camera) {
        Size previewSize = mViewFinder.getCameraSize();
        Camera.Parameters cameraParameters = camera.getParameters();
        cameraParameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        camera.setParameters(cameraParameters);
    }

    private boolean prepareVideoRecorder() {

        // A fresh camera instance is opened for every recording; the preview releases its own
        // first, as a camera can be open only once, and the recorder shows the preview instead.
        mViewFinder.switchToCamera(null);
        mMediaRecorderCamera = getCameraInstance(mCameraFacingFront);
        if (mMediaRecorderCamera == null) {
            LOG.fail("Could not find a suitable camera!");
            return false;
        }

        mMediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set mCamera to MediaRecorder
        mMediaRecorderCamera.unlock();
        mMediaRecorder.setCamera(mMediaRecorderCamera);
        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P));
        } else {
            // QUALITY_HIGH is used when 1080p is not available on this device.
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        }
        //get the output file in which the recorded video will be saved
        mOutputFile = CameraXController.getTempOutputFile(MediaType.VIDEO);
        if (mOutputFile == null) {
            LOG.fail("Output file was set to null!");
        }
        mMediaRecorder.setOutputFile(mOutputFile.toString());
        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mViewFinder.getHolder().getSurface());

        // Set orientation. Doesn't modify the output itself but saves the information to output video file
        mMediaRecorder.setOrientationHint(mOrientation);

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            LOG.error("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            LOG.error("IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }


    /**
     * Switches camera facing and updates the correspondent variable
     */
    private void switchCameraFacing() {
        releaseMediaRecorder();
        releaseCamera();
        // null camera must be passed to mViewFinder! Otherwise mPreviewSize is not updated correctly!
        mViewFinder.switchToCamera(null);

        // Facing is flipped only after a camera with the new facing opens, so a failed switch
        // leaves mCameraFacingFront unchanged and the preview gets that facing's camera again.
        Camera camera = getCameraInstance(!mCameraFacingFront);
        if (camera == null) {
            LOG.error("Camera switch failed, because no such camera was found!");
            mViewFinder.switchToCamera(getCameraInstance(mCameraFacingFront));
            return;
        }
        // The button image is chosen from this flag by the caller, index 0 for rear and 1 for
        // front.
        mCameraFacingFront = !mCameraFacingFront;
        mViewFinder.switchToCamera(camera);
    }

    /**
     * Releases and nulls {@link VideoCameraFragment#mMediaRecorder} if it is not null.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder == null) return;
        // clear recorder configuration
        mMediaRecorder.reset();
        // release the recorder object
        mMediaRecorder.release();
        mMediaRecorder = null;
        // Lock camera for later use i.e taking it back from MediaRecorder
        mMediaRecorderCamera.lock();
    }

    /**
     * Releases and nulls {@link VideoCameraFragment#mMediaRecorderCamera} if it is not null.
     */
    private void releaseCamera() {
        if (mMediaRecorderCamera == null) return;
        // release the camera for other applications
        mMediaRecorderCamera.release();
        mMediaRecorderCamera = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording in progress is finished and saved on pause, which also navigates to the
        // result screen.
        if (mRecording) {
            endCapture();
        }
        // release the MediaRecorder object
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is reopened only if the view finder was already laid out; the first opening
        // happens in the global layout listener.
        if (mViewFinder.isInitialized()) mViewFinder.switchToCamera(getCameraInstance(mCameraFacingFront));
    }

    class ActionVideoCameraToCamera implements NavDirections {
        private final boolean facingFront;

        ActionVideoCameraToCamera(boolean facingFront) {
            this.facingFront = facingFront;
        }

        @Override
        public int getActionId() {
            return R.id.action_video_camera_to_camera;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            result.putBoolean(CameraFragment.FACING_FRONT, this.facingFront);
            return result;
        }
    }

    class ActionVideoCameraToResult implements NavDirections {
        private final String path;

        private final String mediaType;

        ActionVideoCameraToResult(String path) {
            this.path = path;
            this.mediaType = MediaType.VIDEO.name();
        }

        @Override
        public int getActionId() {
            return R.id.action_video_camera_to_camera_result;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            result.putString(CameraResultFragment.ARG_PATH, this.path);
            result.putString(CameraResultFragment.ARG_MEDIA_TYPE, this.mediaType);
            return result;
        }
    }
}
