/*
 * Shows a draggable floating view while calls are active, and a single tap on it opens
 * CallActivity and stops the service. onCreate stops the service at once when preferences are not
 * loaded or no non-terminal calls remain. Each touch goes both to a GestureDetector for tap
 * detection and to a drag handler that moves the window relative to where the touch began. The
 * view is added only when overlay permission is granted and CallActivity is not resumed, and
 * onDestroy removes it only if it is attached. Subclasses supply the view through getView.
 */
package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

public abstract class InCallOverlayService extends BaseAlertService {
	private static final Log LOG = new Log(InCallOverlayService.class);

	private View mView;

	private GestureDetector mGestureDetector;
	private int mInitialX;
	private int mInitialY;
	private float mInitialTouchX;
	private float mInitialTouchY;

	private GestureDetector.SimpleOnGestureListener mTapListener =
		new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onSingleTapUp(MotionEvent e) {
				startActivity(new Intent(InCallOverlayService.this, CallActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// Stopping after the launch takes the overlay away once the full call screen
				// opens, because onDestroy removes the view.
				stopSelf();
				return true;
			}
		};

	@Override public void onCreate() {
		super.onCreate();
		// Returning here leaves mView null, which onDestroy checks before removing anything.
		if (Instance.preferences == null || Instance.Calls.getNonTerminalCount() == 0) {
			stopSelf();
			LOG.debug("Will not start, there are no calls.");
			return;
		}

		mGestureDetector = new GestureDetector(this, mTapListener);

		mView = getView();

		// With START|BOTTOM gravity, x is the offset from the start edge and y is the offset from
		// the bottom, so the view starts 15dp in from both.
		mWindowParams.gravity = Gravity.START | Gravity.BOTTOM;
		mWindowParams.x = Units.dp(15);
		mWindowParams.y = Units.dp(15);

		mView.setOnTouchListener((view, event) -> {
			// The detector sees every event first, so a tap is still recognised while the switch
			// below handles dragging on its own.
			mGestureDetector.onTouchEvent(event);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The drag uses offsets from these anchors rather than step by step: a window at
				// x=40 with the finger at raw x=100 that moves to 130 gives x=70.
				mInitialX = mWindowParams.x;
				mInitialY = mWindowParams.y;
				mInitialTouchX = event.getRawX();
				mInitialTouchY = event.getRawY();
				// Consuming ACTION_DOWN is what lets the later MOVE and UP events reach this
				// listener.
				return true;
			case MotionEvent.ACTION_UP:
				return true;
			case MotionEvent.ACTION_MOVE:
				mWindowParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
				// y is measured upward from the bottom, so the raw downward finger delta is
				// subtracted.
				mWindowParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);

				mWindowManager.updateViewLayout(mView, mWindowParams);
				return true;
			}
			return false;
		});

		// Without permission only the dialog is shown, and the view is never added.
		if (!API.hasOverlayPermission()) {
			showOverlayPermissionDialog(this);
			return;
		}

		CallActivity last = Activity.getLast(CallActivity.class);
		if(last == null || !last.isActivityResumed()) {
			mWindowManager.addView(mView, mWindowParams);
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();

		// The attachment check skips views that were never added, because WindowManager.removeView
		// throws IllegalArgumentException for those.
		if (mView != null && mView.isAttachedToWindow()) {
			mWindowManager.removeView(mView);
		}
	}

	protected abstract View getView();
}
