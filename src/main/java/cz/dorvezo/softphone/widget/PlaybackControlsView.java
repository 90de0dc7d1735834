/*
 * Plays one recording file in a horizontal row of a play/pause button, a seek bar and a time
 * label. The MediaPlayer is created only on the first play and is dropped by release(), which runs
 * on a new recording, on playback completion and on detach. While the player plays,
 * mProgressUpdater refreshes the bar and label every PROGRESS_INTERVAL_MS. Seek bar values are
 * milliseconds, because its max is set to the duration.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.IOException;

/**
 * Play/pause button, seek bar and time of one audio recording (a voice message attachment).
 */
public class PlaybackControlsView extends LinearLayout {
    private static final Log LOG = new Log(PlaybackControlsView.class);
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final ImageView mPlayButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeView;
    @Nullable private File mRecording;
    @Nullable private MediaPlayer mPlayer;

    /**
     * It reposts itself only while the player plays, so a pause, completion or release ends the
     * loop after one last refresh.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            setPlayerProgress();
            if (mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public PlaybackControlsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mPlayButton = new ImageView(context);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setOnClickListener(v -> togglePlayback());
        addView(mPlayButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setPlayerProgress also fires this callback and must not
                // seek. Before the first play there is no player, so dragging does nothing.
                if (fromUser && mPlayer != null) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Width 0 with weight 1 gives the seek bar all the width that the button and the time
        // leave.
        addView(mSeekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mTimeView = new TextView(context);
        addView(mTimeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This must run after mPlayButton exists, because release() sets its icon; the controls
        // start disabled.
        setRecording(null, false);
    }

    /**
     * Shows the recording, stopping one being played.
     *
     * @param canPlay false while the recording is not downloaded yet
     */
    public void setRecording(@Nullable File recording, boolean canPlay) {
        // Releases the previous recording's player first, so it cannot keep playing or outlive the
        // new recording.
        release();
        mRecording = recording;
        boolean enabled = canPlay && recording != null;
        mPlayButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Shows the playback position, or the length of the recording when it is not playing.
     */
    public void setPlayerProgress() {
        // Example: paused at 5400 of 12000 ms, the bar gets max 12000 and progress 5400, and the
        // label shows the length "00:12"; while playing, it shows 5400/1000 = 5 s as "00:05".
        // Without a player the length comes from the file metadata.
        int position = mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        int duration = mPlayer != null ? mPlayer.getDuration() : readDuration();
        mSeekBar.setMax(Math.max(duration, 0));
        mSeekBar.setProgress(position);
        int shown = mPlayer != null && mPlayer.isPlaying() ? position : duration;
        mTimeView.setText(DateUtils.formatElapsedTime(Math.max(shown, 0) / 1000));
    }

    /**
     * Paints the controls and the time in the colour.
     */
    public void setViewColor(int color) {
        mPlayButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ColorStateList tint = ColorStateList.valueOf(color);
        mSeekBar.setProgressTintList(tint);
        mSeekBar.setThumbTintList(tint);
        mTimeView.setTextColor(color);
    }

    private void togglePlayback() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
            setPlayerProgress();
            return;
        }
        // A paused player resumes from its position; only without a player is a new one prepared.
        // If preparing fails, the icon stays on play.
        if (mPlayer == null && !preparePlayer()) {
            return;
        }
        mPlayer.start();
        mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first keeps repeated starts from running two updater loops.
        removeCallbacks(mProgressUpdater);
        post(mProgressUpdater);
    }

    private boolean preparePlayer() {
        if (mRecording == null) {
            return false;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mRecording.getAbsolutePath());
            // prepare() is synchronous and blocks the UI thread while the file is opened.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // The half-built player is freed and mPlayer stays null, so the next tap tries again.
            LOG.error("Cannot play %s: %s", mRecording, e);
            player.release();
            return false;
        }
        // After completion the next tap builds a fresh player from the start, and the refresh
        // shows progress 0 with the full length.
        player.setOnCompletionListener(p -> {
            release();
            setPlayerProgress();
        });
        mPlayer = player;
        return true;
    }

    private int readDuration() {
        if (mRecording == null || !mRecording.exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mRecording.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is milliseconds as text; a NumberFormatException is a RuntimeException,
            // so bad text also yields 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            LOG.warning("Cannot read the length of %s: %s", mRecording, e);
            return 0;
        } finally {
            try {
                // Failures here are swallowed, so they cannot replace the duration being returned.
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
    }

    private void release() {
        removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Every path that stops playback goes through here, so the button always shows play
        // afterwards.
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
