// Stand-in for the softphone SDK's incoming video view: no video decoding; while the call's video comes in, its frame
// is a plain image naming the remote party.
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Shows the remote party's video of a call.
 */
public class IncomingVideoCallView extends FrameLayout {
    private final TextView mFrame;

    public IncomingVideoCallView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mFrame = new TextView(context);
        mFrame.setGravity(Gravity.CENTER);
        mFrame.setTextColor(Color.WHITE);
        mFrame.setBackgroundColor(Color.rgb(0x30, 0x60, 0x90));
        addView(mFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Chooses the call whose incoming video is shown; the frame stays empty while none comes in.
     */
    public void setCall(@NonNull CallEvent call) {
        Call.MediaStatus.Stream video = Instance.Calls.getMediaStatus(call).video;
        boolean flowing = video != null && video.incomingActive;
        mFrame.setVisibility(flowing ? VISIBLE : INVISIBLE);
        mFrame.setText(flowing ? "Video from " + call.getRemoteUser().getTransportUri() : null);
    }
}
