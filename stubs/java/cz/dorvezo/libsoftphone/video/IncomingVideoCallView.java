// Stand-in for the softphone SDK's incoming video view: no video decoding.
package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Shows the remote party's video of a call. The stand-in receives no video, so the view stays empty.
 */
public class IncomingVideoCallView extends FrameLayout {
    public IncomingVideoCallView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Chooses the call whose incoming video is shown.
     */
    public void setCall(@NonNull CallEvent call) {
    }
}
