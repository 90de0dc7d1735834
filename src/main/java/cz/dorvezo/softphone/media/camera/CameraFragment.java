/*
 * Drives the photo-taking screen. Once the view is inflated, it asks the base class to start the
 * camera on the texture preview. Only when the start callback runs does it read lens and flash
 * support, register the facing and flash callbacks, start the orientation sensor and reveal the
 * controls. A capture tap hides the controls, asks the controller for an image and, on API 23 and
 * above, blinks the screen white. The saved file arrives through onImageSaved and goes to the
 * result screen by navigation, while a save error brings the controls back. Switching to video
 * pops this destination and passes the current lens as a boolean argument.
 */
package cz.dorvezo.softphone.media.camera;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.media.DeviceOrientationCatcher;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.util.MediaType;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public class CameraFragment extends CameraViewfinderFragment {

    /**
     * Argument key passed between the photo and video camera destinations; it carries whether
     * the front lens was active when switching.
     */
    static final String FACING_FRONT = "facingFront";
    /**
     * The blink starts after the slow interval and lasts the fast one: white appears 100 ms after
     * the tap and clears 50 ms later.
     */
    private static final long ANIMATION_FLASH_FAST_MILLIS = 50L;
    private static final long ANIMATION_FLASH_SLOW_MILLIS = 100L;
    private static final Log LOG = new Log(CameraFragment.class);

    /**
     * Both flags start true and are narrowed in onCameraStarted and on lens changes. showButtons
     * and switchToIdleUI read them, so controls the hardware lacks stay hidden.
     */
    private boolean mCameraSwitchPossible = true;
    private boolean mFlashAvailable = true;

    private ImageView mCaptureButton;
    private ImageSwitcher mFlashModeButton;
    private ImageView mSwitchFacingButton;
    private ImageView mSwitchToVideoButton;

    private TextureView mViewFinder;
    private View mUIContainer;

    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;
    /**
     * Icon for the switch button, keyed by the lens currently in use; for example, the back lens
     * shows the rear icon.
     */
    private HashMap<CameraX.LensFacing, Drawable> mCameraSwitchDrawables;

    /**
     * Created only after the camera has started, so every lifecycle method that touches it checks
     * for null first.
     */
    private DeviceOrientationCatcher mDeviceOrientationCatcher;
    private boolean mVideoEnabledDefault;
    private boolean mVideoEnabledCurrent;

    /**
     * Sampling rate passed to the orientation catcher on its first start and on every resume.
     */
    private final int SENSORS_FREQUENCY = SensorManager.SENSOR_DELAY_NORMAL;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ((MediaActivity) requireActivity()).hideSystemBars();

        View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

        mViewFinder = rootView.findViewById(R.id.view_finder);
        // Video stays allowed unless the launching intent explicitly passes false for this extra.
        mVideoEnabledDefault = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_ENABLE_VIDEO, true);

        // Buttons must be looked up before initDrawables, which sets images and a background on
        // the capture button.
        initButtons(rootView);
        initDrawables(rootView);

        mUIContainer = rootView.findViewById(R.id.camera_ui_container);


        return rootView;
    }

    private void initDrawables(View rootView) {
        // Two separately mutated copies are needed so that tinting the pressed one does not tint
        // the drawable state shared with other users of the same resource.
        mNormalDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();
        mPressedDrawable = AndroidUtil.getDrawable(R.drawable.ic_cam_click).mutate();

        DrawableCompat.setTint(mPressedDrawable, AndroidUtil.getColor(R.color.capture_pressed_color));

        // Combined into one state-dependent drawable so the capture button swaps between the
        // pressed and normal copies on its own.
        Drawable drawable = DrawableUtil.getStateListDrawable(mPressedDrawable, mNormalDrawable);

        mCaptureButton.setImageDrawable(drawable);
        mCaptureButton.setBackground(AndroidUtil.getDrawable(R.drawable.ic_cam_click_bg));

        mCameraSwitchDrawables = new HashMap<>();
        mCameraSwitchDrawables.put(CameraX.LensFacing.FRONT, AndroidUtil.getDrawable(R.drawable.ic_camera_front_48dp));
        mCameraSwitchDrawables.put(CameraX.LensFacing.BACK, AndroidUtil.getDrawable(R.drawable.ic_camera_rear_48dp));
    }

    private void initButtons(View rootView) {
        mCaptureButton = rootView.findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(this::onCaptureClick);

        mFlashModeButton = rootView.findViewById(R.id.btn_flash);
        mFlashModeButton.setOnClickListener(this::onFlashModeButtonClicked);
        // The switcher builds its child image views through this factory; later setImageDrawable
        // calls swap between them using the in and out animations.
        mFlashModeButton.setFactory(this::getFlashImageView);
        mFlashModeButton.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in));
        mFlashModeButton.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out));

        mSwitchFacingButton = rootView.findViewById(R.id.camera_switch);
        mSwitchFacingButton.setOnClickListener(this::onFacingSwitchButtonClicked);

        mSwitchToVideoButton = rootView.findViewById(R.id.btn_video);
        mSwitchToVideoButton.setOnClickListener(this::switchToVideoButtonClicked);

        // Controls stay hidden until onCameraStarted posts showButtons, so nothing can be tapped
        // before a controller exists.
        hideButtons();
    }

    private void hideButtons() {
        mCaptureButton.setVisibility(View.GONE);
        mFlashModeButton.setVisibility(View.GONE);
        mSwitchFacingButton.setVisibility(View.GONE);
        mSwitchToVideoButton.setVisibility(View.GONE);
    }

    /**
     * Capture is always shown; the other three appear only when their flag allows. A button
     * already hidden by its flag is left hidden.
     */
    private void showButtons() {
        mCaptureButton.setVisibility(View.VISIBLE);
        if (mFlashAvailable) {
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
        if (mCameraSwitchPossible) {
            mSwitchFacingButton.setVisibility(View.VISIBLE);
        }
        if (mVideoEnabledDefault) {
            mSwitchToVideoButton.setVisibility(View.VISIBLE);
        }
    }

    private void switchToVideoButtonClicked(View view) {
        if (!mVideoEnabledDefault) {
            LOG.warning("Trying to switch to Video camera, but video is disabled!");
            return;
        }
        NavController navController = Navigation.findNavController(requireActivity(), R.id.fragment_container);
        // Popping up to and including this destination removes the photo camera from the back
        // stack, so going back from the video camera does not land here.
        NavOptions options = new NavOptions.Builder()
                .setPopUpTo(R.id.camera_fragment, true)
                .build();

        // The lens is read before destroyCamera, which clears the controller that
        // getCameraController returns.
        ActionCameraToVideoCamera navDirections =
                new ActionCameraToVideoCamera(getCameraController().getCameraFacing());
        // Releasing the camera before navigating means it is not held when the next destination
        // starts; otherwise the base class releases it only in onDestroyView.
        if (isCameraStarted()) {
            destroyCamera();
        }
        navController.navigate(navDirections, options);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A start is tried both here and in onResume, because attemptCameraStart returns early
        // until the activity reports it is resumed; the first call made while resumed starts the
        // camera.
        attemptCameraStart();
    }

    private void createOrientationCatcher() {
        // Each reported orientation goes straight to the controller, so this is only called from
        // onCameraStarted, once a controller exists.
        mDeviceOrientationCatcher = new DeviceOrientationCatcher(requireContext(), 10);
        mDeviceOrientationCatcher.setChangedCallback(orientation -> {
            getCameraController().setOrientation(orientation);
        });

        // Start our orientation catcher
        mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
    }

    private void attemptCameraStart() {
        // isCameraStarted is already true while a start is still queued on the viewfinder, so the
        // calls from onViewCreated and onResume create at most one controller.
        if (isCameraStarted()) {
            return;
        }
        if (!((MediaActivity) requireActivity()).isActivityResumed()) {
            return;
        }
        startCamera(this::onCameraStarted, mViewFinder);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until the camera has started, so the first resume only attempts the start; later
        // resumes restart the sensor listening stopped in onPause.
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.startCatching(SENSORS_FREQUENCY);
        }

        attemptCameraStart();
    }

    @Override
    public void onPause() {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The orientation callback calls getCameraController, and the base onDestroyView clears
        // the controller, so sensor updates are stopped before super runs.
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.stopCatching();
        }
        super.onDestroyView();
    }


    /**
     * Keeps the flag and the button's visibility in step; lens changes call this with the new
     * lens's flash support.
     */
    private void setFlashAvailable(boolean available) {
        if (!available) {
            mFlashAvailable = false;
            mFlashModeButton.setVisibility(View.GONE);
        } else {
            mFlashAvailable = true;
            mFlashModeButton.setVisibility(View.VISIBLE);
        }
    }

    private void onCameraStarted() {
        CameraXController cameraXController = getCameraController();
        // The controller starts on the back lens; coming from the video camera, its lens is kept.
        if (getArguments() != null && getArguments().getBoolean(FACING_FRONT)) {
            cameraXController.switchCameraFacing();
        }
        cameraXController.registerCameraFacingChangedCallback(
                this::cameraFacingSet);
        cameraXController.registerFlashModeChangedCallback(
                this::flashModeChanged);

        // Switching is offered only when both lenses exist. For example, a device with only a back
        // camera hides the switch button, and showButtons then leaves it hidden.
        if (cameraXController.isPossibleCameraFacing(CameraX.LensFacing.FRONT) &&
            cameraXController.isPossibleCameraFacing(CameraX.LensFacing.BACK)) {
            mCameraSwitchPossible = true;
            mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(cameraXController.getCameraFacing()));
        } else {
            mCameraSwitchPossible = false;
            mSwitchFacingButton.setVisibility(View.GONE);
        }

        // This only turns flash off; a true result leaves the flag at its initial true.
        if (!cameraXController.isFlashAvailable()) {
            setFlashAvailable(false);
        }

        // Set directly so the switcher shows the current mode's icon without waiting for a mode
        // change.
        flashModeChanged(getCameraController().getFlashMode());
        createOrientationCatcher();

        // Posted rather than called directly, so the buttons appear in a later pass of the
        // viewfinder's message queue, after this start-up work has finished.
        mViewFinder.post(this::showButtons);
    }

    /**
     * Controls stay hidden after a capture. They come back only through onError; a successful save
     * navigates away instead.
     */
    private void onCaptureClick(View view) {
        // Disable all camera controls
        hideButtons();

        getCameraController().captureImage();


        // View.setForeground is available on plain views only from API 23, so older devices get no
        // blink.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        // Display flash animation to indicate that photo was captured
        View contentView = Objects.requireNonNull(getView());
        contentView.postDelayed(() -> {
            contentView.setForeground(new ColorDrawable(Color.WHITE));
            contentView.postDelayed(() -> contentView.setForeground(null), ANIMATION_FLASH_FAST_MILLIS);
        }, ANIMATION_FLASH_SLOW_MILLIS);
        }
    }

    private boolean onCaptureButtonTouch(View view, MotionEvent motionEvent) {
        if (mDeviceOrientationCatcher != null) {
            mDeviceOrientationCatcher.setChangedCallback(null);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switchToCapturingUI(view);
                break;

            case MotionEvent.ACTION_UP:
                switchToIdleUI(view);
                hideButtons();
                break;
        }

        return false;
    }

    /**
     * The controller reports the new lens through cameraFacingSet, which updates the icon and the
     * flash state.
     */
    private void onFacingSwitchButtonClicked(View view) {
        getCameraController().switchCameraFacing();
    }

    private void onFlashModeButtonClicked(View view) {
        // Taps are ignored when the current lens has no flash; the new mode comes back through
        // flashModeChanged.
        if (mFlashAvailable) {
            getCameraController().cycleFlashMode();
        }
    }

    /**
     * Flash support is checked again for each lens; for example, switching to a front lens without
     * flash hides the flash button.
     */
    private void cameraFacingSet(CameraX.LensFacing lensFacing) {
        mSwitchFacingButton.setImageDrawable(mCameraSwitchDrawables.get(lensFacing));
        setFlashAvailable(getCameraController().isFlashAvailable());
    }

    /**
     * Any mode other than ON or AUTO shows the off icon.
     */
    private void flashModeChanged(FlashMode flashMode) {
        switch (flashMode) {
            case ON:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_on));
                break;

            case AUTO:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_auto));
                break;

            case OFF:
            default:
                mFlashModeButton.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_flash_off));
                break;
        }
    }

    private void switchToIdleUI(View view) {
        animateView(view,R.anim.zoom_in);
        mCaptureButton.setImageDrawable(mNormalDrawable);
        if (mFlashAvailable) {
            mFlashModeButton.setVisibility(View.VISIBLE);
        }

        if (mCameraSwitchPossible) {
            mSwitchFacingButton.setVisibility(View.VISIBLE);
        }
    }

    private void switchToCapturingUI(View view) {
        animateView(view,R.anim.zoom_out);

        mCaptureButton.setImageDrawable(mPressedDrawable);
        mFlashModeButton.setVisibility(View.GONE);

        mSwitchFacingButton.setVisibility(View.GONE);
    }

    private void animateView(View view, int id) {
        // Create the animation
        Animation anim = AnimationUtils.loadAnimation(getContext(), id);
        // And bring the moving view to front so that it won't look like being inside of other views
        view.bringToFront();
        // To keep the end-state of the animator set it to fillAfter
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }



    /**
     * Creates the image view shown inside the flash mode switcher.
     */
    private ImageView getFlashImageView() {
        // Fills the switcher so each flash icon scales to the button's size.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.MATCH_PARENT));

        return imageView;
    }

    @Override
    public void onImageSaved(@NonNull File photoFile) {
        // Called once the controller has written a capture; the absolute path and the IMAGE type
        // go to the result screen as string arguments.
        transitionToResult(photoFile.getAbsolutePath(), MediaType.IMAGE);
    }

    @Override
    public void onError(@NonNull ImageCapture.UseCaseError useCaseError, @NonNull String message, @Nullable Throwable cause) {
        LOG.error("Error saving image capture result. Message: " + message);
        Toast.makeText(getContext(), getString(R.string.camerax_error_saving_capture), Toast.LENGTH_SHORT).show();
        // Re-enable all camera controls after an error has occurred
        showButtons();
    }

    private void transitionToResult(String path, MediaType mediaType) {
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                new ActionCameraToResult(path, mediaType));
    }


    /**
     * Carries the capture path and the enum name of the media type, which CameraResultFragment
     * parses back with valueOf.
     */
    class ActionCameraToResult implements NavDirections {
        private final String path;
        private final String mediaType;

        ActionCameraToResult(String path, MediaType mediaType) {
            this.path = path;
            this.mediaType = mediaType.name();
        }

        @Override
        public int getActionId() {
            return R.id.action_camera_to_camera_result;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            result.putString(CameraResultFragment.ARG_PATH, path);
            result.putString(CameraResultFragment.ARG_MEDIA_TYPE, mediaType);
            return result;
        }
    }

    /**
     * Reduces the lens to a boolean under FACING_FRONT; any lens other than FRONT is sent as
     * false.
     */
    class ActionCameraToVideoCamera implements NavDirections {
        private final boolean facingFront;

        ActionCameraToVideoCamera(CameraX.LensFacing cameraFacing) {
            this.facingFront = cameraFacing == CameraX.LensFacing.FRONT;
        }

        @Override
        public int getActionId() {
            return R.id.action_camera_to_video_camera;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            result.putBoolean(FACING_FRONT, facingFront);
            return result;
        }
    }
}
