/*
 * Shows a captured photo or video from the path argument and lets the user accept, retake or
 * discard it. Arguments are parsed before any view is built; this fixes the media type, the target
 * file (taken from the intent's result path or a default) and whether an accepted image goes on to
 * cropping. Accepting either navigates to the crop screen with the original capture path, or
 * copies the capture to the target, asks the media scanner to index it and finishes the activity
 * with a gallery item. Retake navigates back and discard cancels the activity.
 */
package cz.dorvezo.softphone.media.camera;

import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.TargetPathUtil;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;
import cz.dorvezo.util.FileUtil;

import java.io.File;

public class CameraResultFragment extends Fragment {
    public static final Log LOG = new Log(CameraResultFragment.class);
    static final String ARG_PATH = "mediaPath";
    static final String ARG_MEDIA_TYPE = "mediaType";

    private String mFilePath;
    private Uri mMediaUri;
    private MediaType mMediaType;
    private Uri mTargetUri = null;
    /**
     * True only for images when the intent asks for cropping; videos are never cropped.
     */
    private boolean mToBeCropped;

    private View mBottomControlsView;

    private VideoView mVideoView;
    private ImageView mPlayButton;
    private CropableImageView mImageView;
    private MediaController mMediaController;
    private View mVideoViewContainer;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Must run first, because it fills mFilePath, which the next lines turn into a file URI.
        handleArguments();
        ((MediaActivity) requireActivity()).hideSystemBars();

        mMediaUri = Uri.fromFile(new File(mFilePath));

        View rootView = inflater.inflate(R.layout.fragment_camera_result, container, false);
        mPlayButton = rootView.findViewById(R.id.play_view);
        mVideoView = rootView.findViewById(R.id.video_view);
        mImageView = rootView.findViewById(R.id.image_view);
        mVideoViewContainer = rootView.findViewById(R.id.video_container);
        mBottomControlsView = rootView.findViewById(R.id.capture_result_bottom_controls);

        // Zoom on the still image is limited to between 1x and 5x.
        mImageView.setMaxZoom(5f);
        mImageView.setMinZoom(1f);
        mPlayButton.setOnClickListener(v -> onPlayClicked());

        updateMediaView();

        mBottomControlsView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.retake).setOnClickListener((view) -> retake());
        rootView.findViewById(R.id.discard).setOnClickListener((view) -> discard());
        TextView buttonAccept = rootView.findViewById(R.id.accept);
        buttonAccept.setOnClickListener((view) -> accept());
        // The accept label follows the media type: video gets the video label and every other type
        // gets the photo label.
        buttonAccept.setText(getString(mMediaType == MediaType.VIDEO ? R.string.lbl_use_video : R.string.lbl_use_photo));


        return rootView;
    }

    private void handleArguments() {
        // Throws when the bundle or the path is missing. A missing media type instead fails in
        // valueOf below, which rejects a null name.
        if (getArguments() == null || (mFilePath = getArguments().getString(ARG_PATH)) == null) {
            throw new IllegalArgumentException("Invalid use of CameraResultFragment. "
                                               + "ARG_PATH and ARG_MEDIA_TYPE arguments needed!");
        }
        mMediaType = MediaType.valueOf(getArguments().getString(ARG_MEDIA_TYPE));
        String targetPath = requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_RESULT_PATH);


        // Without a result path in the intent, the target is the default camera file for this
        // media type.
        if (targetPath == null) {
            mTargetUri = Uri.fromFile(TargetPathUtil.getDefaultCameraTargetFile(mMediaType));
        } else {
            mTargetUri = Uri.fromFile(TargetPathUtil.getTargetFileFromPath(targetPath, mMediaType));
        }

        mToBeCropped = mMediaType == MediaType.IMAGE && requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_CROP_AFTER, false);
    }


    private void updateMediaView() {
        if (mMediaType == MediaType.VIDEO) {
            showVideoControls();

            // The controller is anchored to and drives the video view, but playback waits for the
            // play button, which stays visible until tapped.
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(mMediaUri);
            mVideoView.requestFocus();

            mMediaController.setVisibility(View.VISIBLE);

            mVideoView.setOnPreparedListener(this::onPrepared);
        } else if (mMediaType == MediaType.IMAGE) {
            stopPlayer();
            mImageView.setVisibility(View.VISIBLE);
            mVideoViewContainer.setVisibility(View.GONE);
            mImageView.setImageBitmap(MediaUtils.getBitmap(mMediaUri));
        } else {
            // Any media type other than VIDEO or IMAGE is rejected.
            throw new IllegalArgumentException("Can not display media of type: " + mMediaType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer();
    }

    private void stopPlayer() {
        // Only a video that is currently playing is stopped.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is ready, the position is reset to the start and size changes are hooked
        // up.
        mVideoView.seekTo(0);
        mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);

    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Re-binding the controller after a size change keeps it anchored to the resized view.
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    private void onPlayClicked() {
        mPlayButton.setVisibility(View.GONE);
        mVideoView.start();
    }

    private void showVideoControls() {
        mImageView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
        mVideoViewContainer.setVisibility(View.VISIBLE);
    }

    private void discard() {
        MediaActivity mediaActivity = (MediaActivity) requireActivity();
        mediaActivity.showSystemBars();
        mediaActivity.cancelActivity();
    }

    private void retake() {
        // Goes back up to the camera destination that opened this screen.
        Navigation.findNavController(requireActivity(),R.id.fragment_container).navigateUp();
    }

    private void accept() {
        // Cropping receives the original capture path; nothing is copied to the target on this
        // branch.
        if (mToBeCropped) {
            acceptAsCrop();
            return;
        }

        // The copy must finish before the scan and the gallery item are made, because both use the
        // target path.
        moveResultToTarget();
        // Library type is 2 for video and 1 for anything else, such as an image.
        int mediaLibraryType = mMediaType == MediaType.VIDEO ? 2 : 1;

        File file = new File(mTargetUri.getPath());

        // With null MIME types the scanner infers the type from the file, and a null callback
        // means nothing is reported back.
        MediaScannerConnection.scanFile(getContext(), new String[]{mTargetUri.getPath()}, null, null);
        GalleryItem result = GalleryItem.createGalleryItem(file, mediaLibraryType, mMediaType);

        MediaActivity mediaActivity = (MediaActivity) requireActivity();
        mediaActivity.showSystemBars();
        mediaActivity.finishWithResult(result);
    }

    private void acceptAsCrop() {
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                new ActionCameraResultToCrop(mFilePath));
    }

    private void moveResultToTarget() {
        File file = new File(mTargetUri.getPath());
        FileUtil.copy(new File(mFilePath), file);
    }

    /**
     * Passes only the original capture path to the crop screen, under the crop screen's path key.
     */
    class ActionCameraResultToCrop implements NavDirections {
        private final String path;

        ActionCameraResultToCrop(String path) {
            this.path = path;
        }

        @Override
        public int getActionId() {
            return R.id.action_camera_result_to_crop;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle result = new Bundle();
            result.putString(CropFragment.ARG_PATH, path);
            return result;
        }
    }
}
