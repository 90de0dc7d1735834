/*
 * Builds a call-screen bar of three floating buttons (hang up, mute, camera) from the
 * full_screen_controls layout and styles them once in the constructor. Each button's click goes
 * through its own View.OnClickListener field to a single outer OnClickListener given to
 * setOnClickListener. Because every forwarder checks that outer listener for null, taps before it
 * is set do nothing. Callers can later show or hide the mute and camera buttons and swap their
 * icons. The camera icon swap is skipped while mCameraButtonDisabled is true.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;

public class FullScreenBottomControls extends RelativeLayout {

	private FloatActionButton mHangupButton;
	private FloatActionButton mMuteButton;
	private FloatActionButton mCameraButton;
	/**
	 * Starts false; while true, setCameraDrawable leaves the camera icon as it is.
	 */
	private boolean mCameraButtonDisabled;

	/**
	 * May stay null; the three forwarders below then drop the click.
	 */
	private OnClickListener mOnClickListener;

	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public FullScreenBottomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the buttons as children, so the findViewById calls
		// below can find them.
		inflater.inflate(R.layout.full_screen_controls, this);

		mHangupButton = (FloatActionButton) findViewById(R.id.hangup_btn);
		mMuteButton = (FloatActionButton) findViewById(R.id.mute_btn);
		mCameraButton = (FloatActionButton) findViewById(R.id.camera_btn);

		DrawableUtil.decorateButton(
				mHangupButton,
				AndroidUtil.getDrawable(R.drawable.ic_call_end_48dp),
				AndroidUtil.getColor(R.color.end_call_btn_bg_color),
				true
		);
		DrawableUtil.decorateButton(
				mMuteButton,
				AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp),
				AndroidUtil.getColor(R.color.call_control_item_bg),
				false
		);
		// Mute and camera get the same alpha value; the hangup button keeps its default.
		DrawableUtil.setButtonAlpha(mMuteButton, 153);
		DrawableUtil.decorateButton(
				mCameraButton,
				AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp),
				AndroidUtil.getColor(R.color.call_control_item_bg),
				false
		);
		DrawableUtil.setButtonAlpha(mCameraButton, 153);

		// Instance field initializers run before the constructor body, so the three forwarder
		// fields below already exist here.
		mHangupButton.setOnClickListener(mHangupClickListener);
		mMuteButton.setOnClickListener(mMuteClickListener);
		mCameraButton.setOnClickListener(mCameraClickListener);

		// The switch-camera button only makes sense with at least two cameras; a device reporting
		// one camera gets it hidden.
		setCameraVisible(Camera.getNumberOfCameras() > 1);
	}

	public void setCameraVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
		mCameraButton.setVisibility(visible? VISIBLE : GONE);
	}

	public void setMuteVisible(boolean visible) {
		mMuteButton.setVisibility(visible? VISIBLE : GONE);
	}

	public void setCameraDrawable(Drawable drawable) {
		if (!mCameraButtonDisabled)
			mCameraButton.setIconDrawable(drawable);
	}

	public void setMuteDrawable(Drawable drawable) {
		mMuteButton.setIconDrawable(drawable);
	}

	/**
	 * All three forwarders share the same pattern: each reports to the one outer listener and does
	 * nothing when that listener is null.
	 */
	View.OnClickListener mHangupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnClickListener != null) {
				mOnClickListener.onHangupClicked();
			}
		}
	};

	View.OnClickListener mMuteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnClickListener != null) {
				mOnClickListener.onMuteClicked();
			}
		}
	};

	View.OnClickListener mCameraClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnClickListener != null) {
				mOnClickListener.onCameraClicked();
			}
		}
	};

	public interface OnClickListener {
		void onHangupClicked();
		void onMuteClicked();
		void onCameraClicked();
	}

}
