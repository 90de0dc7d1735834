package cz.dorvezo.softphone.service;

import android.view.View;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.VideoView;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.util.Units;

/**
 * Overlay of the remote party's video of the active call.
 */
public class VideoService extends InCallOverlayService {
	/**
	 * A 3:4 portrait window in dp, turned into pixels for the screen density.
	 */
	private static final int WIDTH_DP = 120;
	private static final int HEIGHT_DP = 160;

	@Override
	protected View getView() {
		VideoView view = new VideoView(this, null);
		// With no selected call, the view is shown without one.
		CallEvent call = InCallOverlayManager.getInstance().findSelectedEvent();
		if (call != null) {
			view.setIncomingCall(call);
		}
		// The video fills its view, so the window needs a size of its own.
		mWindowParams.width = Units.dp(WIDTH_DP);
		mWindowParams.height = Units.dp(HEIGHT_DP);
		return view;
	}
}
