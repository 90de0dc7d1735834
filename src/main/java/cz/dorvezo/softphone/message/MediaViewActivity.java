package cz.dorvezo.softphone.message;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.softphone.app.SoftphoneActivity;

/**
 * Shows one image or video of a message full screen; the MediaView.EXTRA_MEDIA_URI extra names
 * its file.
 */
public class MediaViewActivity extends SoftphoneActivity {
    private MediaView mMediaView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaView = new MediaView(this, null);
        setContentView(mMediaView);
        mMediaView.updateView(getIntent().getParcelableExtra(MediaView.EXTRA_MEDIA_URI), false, 0);
    }

    @Override
    protected void onPause() {
        mMediaView.pausePlayer();
        super.onPause();
    }
}
