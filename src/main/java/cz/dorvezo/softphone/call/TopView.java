/*
 * Builds the call screen's top area by inflating a layout with a user photo, a call info view, a
 * call actions view and a control strip, then forwarding most calls straight to those children.
 * The class's own logic is height handling. adjustViewHeight either snaps this view and its call
 * info child to an expanded or collapsed height, or animates both from expanded to collapsed with
 * ResizeViewAnimation. A shared animation listener fades in the call actions when that shrink
 * starts. adjustMenu rebuilds the camera choice menu from whichever camera positions are
 * available.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.util.Units;

import java.util.Set;

/**
 * View above video screen, containing call status info and action
 * buttons.
 */
public class TopView extends FrameLayout {
	private ImageView mUserPhotoView;
	private CallActionsView mCallActionsView;
	private CallInfoView mCallInfoView;
	private LinearLayout mTopControlLayout;
	private Resources mRes;

	/**
	 * Collapsed height in pixels, fixed in the constructor; it is the target of
	 * OutgoingNoTransition and of the animated shrink.
	 */
	private int mViewHeight;
	private int mCallInfoHeight;
	/**
	 * Expanded height, used for IncomingNoTransition and as the start height of the shrink; it is
	 * computed once from the display height.
	 */
	private int mViewHeightLarge;

	public enum AnimationListenerType {
		CallActions,
		CallInfo,
		PhotoView
	}

	public static final int CALL_ACTION_ALPHA = 204; 

	public enum TransitionType {
		OutgoingNoTransition,
		IncomingNoTransition,
		PerformTransition
	}

	/**
	 * Selects what the shared listener does on start. It begins as CallInfo, and
	 * animateCallActionsView switches it to CallActions. From then on, start callbacks only make
	 * the actions view visible and start no further fade.
	 */
	AnimationListenerType mListenerType = AnimationListenerType.CallInfo;
	/**
	 * Shared by the shrink animation and the fade-in; only onAnimationStart does anything.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// The shrink's start chains the fade-in, and the fade-in's own start (now CallActions)
			// reveals the actions view, so it is visible while fading from 0 to 1.
			if (mListenerType == AnimationListenerType.CallInfo) {
				animateCallActionsView();
			} else if (mListenerType == AnimationListenerType.CallActions){
				mCallActionsView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};

	public CallInfoView getCallInfoView() {
		return this.mCallInfoView;
	}

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.top_view, this);

		mUserPhotoView = findViewById(R.id.user_photo);
		mCallActionsView = findViewById(R.id.call_actions);
		mCallInfoView = findViewById(R.id.callInfo);
		mTopControlLayout = findViewById(R.id.topControlLayout);
		mRes = getResources();

		// Collapsed height: call info plus one call-action row with its margin above and below.
		mViewHeight = mRes.getDimensionPixelOffset(R.dimen.call_action_margin) * 2 + mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
		// Equals the info part of mViewHeight, so once collapsed the info view leaves exactly one
		// action row plus two margins below it. For example, with margin 8, item 48 and info 100,
		// the total is 164 and the info view is 100.
		mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);

		int statusBarHeight = Utils.getStatusBarHeight(getResources());
		// The remaining screen height after a 290 dp block and the status bar are subtracted;
		// nothing here clamps the result.
		mViewHeightLarge = mRes.getDisplayMetrics().heightPixels - Units.dp(290) - statusBarHeight;
	}

	/**
	 * Sets heights by writing layout params directly, so the view must already have layout params
	 * from its parent when this is called.
	 */
	public void adjustViewHeight(TransitionType type) {
		switch (type) {
			case IncomingNoTransition: {
				getLayoutParams().height = mViewHeightLarge;
				mCallInfoView.getLayoutParams().height = mViewHeightLarge;
				requestLayout();
				// GONE, not INVISIBLE, so the hidden actions view takes no space while the info
				// view fills the expanded height.
				mCallActionsView.setVisibility(GONE);
				break;
			}
			case OutgoingNoTransition: {
				getLayoutParams().height = mViewHeight;
				mCallInfoView.getLayoutParams().height = mCallInfoHeight;
				requestLayout();
				mCallActionsView.setVisibility(View.VISIBLE);
				break;
			}
			case PerformTransition: {

				// The call actions view is not made visible here; the listener does that once this
				// animation starts.
				ResizeViewAnimation anim = new ResizeViewAnimation(this, mViewHeightLarge, mViewHeight);
				anim.setAnimationListener(mAnimationListener);
				startAnimation(anim);

				// Runs in parallel with the outer shrink using the same 500 ms duration, so the
				// info view and this view reach their collapsed heights together.
				ResizeViewAnimation callInfoAnim = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
				mCallInfoView.startAnimation(callInfoAnim);

				break;
			}
		}
	}

	/**
	 * Rebuilds the menu from scratch on each call. The no-video item always comes first, then
	 * front and rear only if present, so an empty set yields just the no-video entry.
	 */
	public void adjustMenu(@NonNull Set<CameraInfo.Position> cameraPositions) {

		mCallActionsView.clearMenu();
		mCallActionsView.addMenuItem(MENU_NO_VIDEO, mRes.getString(R.string.lbl_no_camera), AndroidUtil.getDrawable(R.drawable.ic_videocam_off_black_24dp));

		if (cameraPositions.contains(CameraInfo.Position.Front))
			mCallActionsView.addMenuItem(MENU_FRONT_CAMERA, mRes.getString(R.string.lbl_front_camera), AndroidUtil.getDrawable(R.drawable.ic_camera_front_black_24dp));
		if (cameraPositions.contains(CameraInfo.Position.Back))
			mCallActionsView.addMenuItem(MENU_REAR_CAMERA, mRes.getString(R.string.lbl_rear_camera), AndroidUtil.getDrawable(R.drawable.ic_camera_rear_black_24dp));
	}

	/**
	 * Item ids handed to addMenuItem; adjustMenu never adds MENU_STOP_VIDEO.
	 */
	public static final int MENU_NO_VIDEO = 0;
	public static final int MENU_FRONT_CAMERA = 1;
	public static final int MENU_REAR_CAMERA = 2;
	public static final int MENU_STOP_VIDEO = 3;

	/**
	 * Hide or show the info view and controls.
	 */
	public void setViewVisibility(boolean hide) {
		// INVISIBLE keeps each view's space, so the top view's height does not change when hidden;
		// the user photo is left untouched.
		mCallActionsView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		mCallInfoView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		mTopControlLayout.setVisibility(hide ? View.INVISIBLE: View.VISIBLE);
	}

	public void changeMuteState(boolean isMuted) {
		mCallActionsView.changeMuteState(isMuted);
	}

	public void setCallAudioRouteIcon(@Nullable AudioRoute route) {
		mCallActionsView.setAudioRouteIcon(route);
	}

	public void updateCallActions(CallStates callStateData){

		mCallActionsView.updateControls(callStateData);
	}

	public void startCallElapsedTime(long startTime) {
		mCallInfoView.startEventElapsedTime(startTime);
	}

	public void stopCallElapsedTime() {
		mCallInfoView.stopEventElapsedTime();
	}

	public void setCallUsername(String name){
		mCallInfoView.setUsername(name);
	}

	public void setCallNumber(String number)
	{
		mCallInfoView.setUserNumber(number);
	}

	public void setIncomingAccountTitle(String title){
		mCallInfoView.setIncomingAccountTitle(title);
	}

	public void setCurrentCallState(String state) {
		mCallInfoView.setCurrentCallState(state);
	}

	public void setUserImageBitmap(Bitmap bitmap) {
		mUserPhotoView.setImageBitmap(bitmap);
	}

	public void setUserImageDrawable(Drawable drawable) {
		mUserPhotoView.setImageDrawable(drawable);
	}

	public void setTopViewBackgroundColor(int color) {
		mTopControlLayout.setBackgroundColor(color);
		// The alpha is applied after the colour.
		DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
	}

	public void setVideoActionDrawable(Drawable drawable) {
		mCallActionsView.setVideoActionDrawable(drawable);
	}

	public void onIncomingVideoFlowChanged(boolean videoFlowing) {
		mCallActionsView.onIncomingVideoFlowChanged(videoFlowing);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		mCallActionsView.setFragmentManager(fragmentManager);
	}

	public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener onMenuItemClickListener) {
		mCallActionsView.setOnMenuItemClickListener(onMenuItemClickListener);
	}

	/**
	 * Animates a view's height by rewriting its layout params on every frame rather than scaling
	 * it, so the surrounding layout reflows as it shrinks.
	 */
	public class ResizeViewAnimation extends Animation {

		View mView;
		int mFromHeight;
		int mToHeight;

		public ResizeViewAnimation(View view, int fromHeight, int toHeight) {
			setDuration(500);
			this.mView = view;
			this.mFromHeight = fromHeight;
			this.mToHeight = toHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// Linear interpolation truncated to int. For example, from 1000 to 164 at
			// interpolatedTime 0.5 gives 1000 + (-836 × 0.5) = 582.
			int h = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
			mView.getLayoutParams().height = h;
			mView.requestLayout();
		}
	}

	/**
	 * Sets the listener for the call actions view.
	 */
	public void setCallActionsListener(CallActionsView.CallActionsListener listener) {
		mCallActionsView.setCallActionsListener(listener);
	}

	/**
	 * Switches the listener mode before starting, so the fade-in's own start callback takes the
	 * CallActions branch instead of chaining again.
	 */
	private void animateCallActionsView() {

		mListenerType = AnimationListenerType.CallActions;

		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(500);
		fadeIn.setAnimationListener(mAnimationListener);
		mCallActionsView.startAnimation(fadeIn);
	}

	/**
	 * Returns the layout-param height, which during a resize animation is the value of the latest
	 * frame.
	 */
	public int getViewHeight() {
		return getLayoutParams().height;
	}

	public void displayIfCallHd(boolean isHd) {
		mCallInfoView.displayIfCallHd(isHd);
	}

	public void changeHoldState(Call.HoldStates newHoldState) {
		mCallInfoView.changeHoldState(newHoldState);
	}

	public void setOnCallInfoClickListener(View.OnClickListener listener){
		mCallInfoView.setOnCallInfoClickListener(listener);
	}

	public void setConferenceMode(boolean isConference) {
		mCallInfoView.setConferenceMode(isConference);
	}
}
