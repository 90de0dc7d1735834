/*
 * Shows one media item full size, either as a zoomable image or as a video with a play button and
 * a media controller. updateView stores the URI, the autorun flag and the position, picks image or
 * video from the MIME type, and updateMediaView sets up the matching children. For video,
 * onPrepared seeks to the start and starts playback when autorun is set, and the size change
 * listener re-attaches the controller. pausePlayer and onPlayClicked switch the paused flag that
 * callers read through isPaused. mViewAvailable is a flag for callers: the constructor sets it,
 * updateView clears it, and only setViewAvailable sets it again.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.CropableImageView;

import java.io.File;

public class MediaView extends RelativeLayout {
    public static final String EXTRA_MEDIA_URI = "extra_media_uri";
    private CropableImageView mImageView;
    private VideoView mVideoView;
    private ImageView mPlayButton;
    private View mVideoViewContainer;
    private MediaController mMediaController;
    private MediaType mMediaType;
    private Uri mMediaUri;
    private boolean mVideoAutoRun;
    private boolean mViewAvailable;
    /**
     * Stored for callers through getPosition. Playback itself starts from 0 in onPrepared.
     */
    private int mPosition;
    private boolean mPaused;

    public Uri getMediaUri() {
        return mMediaUri;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isViewAvailable() {
        return mViewAvailable;
    }

    public void setViewAvailable(boolean viewAvailable) {
        mViewAvailable = viewAvailable;
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_view, this);
        mPlayButton = findViewById(R.id.play_view);
        mVideoView = findViewById(R.id.video_view);
        mImageView = findViewById(R.id.image_view);
        mVideoViewContainer = findViewById(R.id.video_container);
        // The image can be zoomed between 1x and 5x.
        mImageView.setMaxZoom(5.0f);
        mImageView.setMinZoom(1.0f);
        mPlayButton.setOnClickListener(view -> onPlayClicked());
        mViewAvailable = true;
    }

    /**
     * Marks the view unavailable until the caller sets it again. The media type is chosen from the
     * MIME type of the URI string as a file path: anything not starting with "image" is treated as
     * video. The new media starts unpaused.
     */
    public void updateView(Uri uri, boolean autoRun, int pos) {
        setViewAvailable(false);
        mPaused = false;
        mPosition = pos;
        mMediaUri = uri;
        mVideoAutoRun = autoRun;
        mMediaType = MediaUtils.getMimeType(new File(mMediaUri.toString())).startsWith("image") ? MediaType.IMAGE : MediaType.VIDEO;
        updateMediaView();
    }

    public boolean isTypeVideo() {
        return mMediaType == MediaType.VIDEO;
    }

    /**
     * Does nothing for images or when already paused. It shows the play button and hides the
     * controller even if the video isn't playing, but marks the view paused only when playback was
     * actually running.
     */
    public void pausePlayer() {
        if (isTypeVideo()) {
            if (mPaused) {
                return;
            }
            if (mPlayButton != null) {
                mPlayButton.setVisibility(VISIBLE);
            }
            if (mMediaController != null) {
                mMediaController.setVisibility(GONE);
            }
            if (mVideoView != null && mVideoView.isPlaying()) {
                mPaused = true;
                mVideoView.pause();
            }
        }
    }

    /**
     * Stops only a video that is playing.
     */
    private void stopPlayer() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Always seeks to 0, whatever position was passed to updateView. Autorun starts playback only
     * after preparation completes.
     */
    private void onPrepared(MediaPlayer mp) {
        mVideoView.seekTo(0);
        mp.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> onVideoSizeChanged(mediaPlayer, width, height));
        if (mVideoAutoRun) {
            mVideoView.start();
        }
    }

    /**
     * Once the video size is known, the controller is attached and anchored again. The reported
     * width and height are not used.
     */
    private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoView.setMediaController(mMediaController);
        mMediaController.setAnchorView(mVideoView);
    }

    /**
     * The play button is shown only in video mode, where updateMediaView has created the
     * controller used here.
     */
    private void onPlayClicked() {
        mPaused = false;
        mMediaController.setVisibility(VISIBLE);
        mPlayButton.setVisibility(GONE);
        mVideoView.start();
    }

    private void updateMediaView() {
        if (mMediaType == MediaType.VIDEO) {
            mImageView.setVisibility(GONE);
            mPlayButton.setVisibility(!mVideoAutoRun ? VISIBLE : GONE);
            mVideoViewContainer.setVisibility(VISIBLE);
            // A new controller is created on every update to a video.
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(mVideoView);
            mMediaController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setVideoURI(mMediaUri);
            mVideoView.requestFocus();
            mMediaController.setVisibility(VISIBLE);
            mVideoView.setOnPreparedListener(mp -> onPrepared(mp));
        } else {
            // Switching the view to an image stops any video still playing in this reused view and
            // hides its play button.
            stopPlayer();
            mPlayButton.setVisibility(GONE);
            mImageView.setVisibility(VISIBLE);
            mVideoViewContainer.setVisibility(GONE);
            // The bitmap is produced on the calling thread before it is set.
            mImageView.setImageBitmap(MediaUtils.getBitmap(mMediaUri));
        }
    }
}
