/*
 * Wraps the video screen: the constructor inflates its layout into this LinearLayout and keeps the
 * incoming video view found there. setIncomingCall then hands a call event to that view.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;

public class VideoView extends LinearLayout {

	private IncomingVideoCallView mIncomingVideoCallView;
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_screen_bg, this);

		mIncomingVideoCallView = findViewById(R.id.incoming_video_view);
	}
	public void setIncomingCall(@NonNull CallEvent call) {
		mIncomingVideoCallView.setCall(call);
	}
}
