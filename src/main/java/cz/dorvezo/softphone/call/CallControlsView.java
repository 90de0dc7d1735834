/*
 * A ViewPager of in-call control pages. Page 0 holds the call-function buttons and page 1 holds
 * the volume-boost sliders with jitter and packet-loss figures. A DTMF commands page is added once
 * by updateControls when stored commands exist and the state allows them. Button clicks reach the
 * callers' listeners only after setCallControlListener has registered them. updateControls sets
 * button visibility and the hold and record look from CallStates and the call engine, then starts
 * a statistics refresh that posts itself again every 2 seconds. When the DTMF page appears, a
 * single delayed layout check shrinks all buttons if the commands button overlaps the
 * CallActivity's end-call button.
 */
package cz.dorvezo.softphone.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

public class CallControlsView extends ViewPager {
	
	/**
	 * Page indexes follow the order views enter the adapter list: controls, volume, then the DTMF
	 * page appended third.
	 */
	public static final int CALL_CONTROLS_PAGE = 0;
	public static final int VOLUME_CONTROLS_PAGE = 1;
	public static final int DTMF_COMMANDS_PAGE = 2;
	/**
	 * Serves pre-inflated views from a list shared with the caller. instantiateItem returns the
	 * view itself as the page key, which isViewFromObject compares by identity. Callers may append
	 * to getViews() and must then call notifyDataSetChanged.
	 */
	public static final class WorkspaceAdapter extends PagerAdapter {
		private final ArrayList<View> mViews;

		public ArrayList<View> getViews(){
			return mViews;
		}

		public WorkspaceAdapter(ArrayList<View> views) {
			mViews = views;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			// A page is made visible every time it is attached, whatever visibility its layout
			// gave it.
			view.setVisibility(View.VISIBLE);
			container.addView(view);
			return view;
		}
		
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Only detaches the view; it stays in mViews and is added back when the pager needs
			// that page again.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public interface CallControlListener {
		public abstract void onHoldClicked();
		public abstract void onRecordClicked();
		public abstract void onTransferClicked();
		public abstract void onAttTransferClicked();
		public abstract void onJoinClicked();
		public abstract void onAddCallClicked();
		public abstract void onSplitClicked();
		public abstract void updateCallControls();
		public abstract void finishCallScreen();
	}

	public interface OnKeypadButtonClickListener {
		public abstract void onKeypadButtonClick();
	}

	public interface OnCommandsButtonClickListener {
		public abstract void onCommandsButtonClick();
	}

	private CallControlListener mCallControlListener;
	private OnKeypadButtonClickListener mOnKeypadButtonClickListener;
	private OnCommandsButtonClickListener mOnCommandsButtonClickListener;
	/**
	 * Held in one field so that removeCallbacks in updateStats can find and replace the pending
	 * post.
	 */
	final Runnable mRefreshRunnable = this::updateStats;
	private CallControlButton mButtonKeypad;
	private CallControlButton mHoldButton;
	private CallControlButton mRecordButton;
	private CallControlButton mTransferButton;
	private CallControlButton mJoinButton;
	private CallControlButton mAddCallButton;
	private CallControlButton mSplitButton;
	private CallControlButton mAttTransferButton;
	private CallControlButton mDtmfCommandsButton;

	/**
	 * Number of stored action buttons, read once at construction. It gates the DTMF page and the
	 * allocation of the rects below, which stay null when it is zero.
	 */
	private int mCommandsCount;
	private Rect mDtmfViewRect;
	private Rect mEndCallViewRect;
	private Rect mControlsParentViewRect;
	/**
	 * Gap of 5 dp kept between the shrunk controls and the end-call button.
	 */
	private int mExtraMargin;

	private WorkspaceAdapter mAdapter;
	private ViewGroup mCallControlLayout;
	private ViewGroup mVolumeControlLayout;
	private TextView mJitterView;
	private TextView mPacketLossView;
	private int mRecordButtonColor;
	private ViewGroup mInCallDtmfLayout;

	public CallControlsView(Context context, AttributeSet attrs){
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both pages are inflated without a parent; the adapter attaches them to the pager later.
		mCallControlLayout = (ViewGroup)inflater.inflate(R.layout.call_control_functions, null);
		mVolumeControlLayout = (ViewGroup)inflater.inflate(R.layout.volume_booster, null);
		mJitterView = (TextView)mVolumeControlLayout.findViewById(R.id.jitter);
		mPacketLossView = (TextView)mVolumeControlLayout.findViewById(R.id.packet_loss);
		mButtonKeypad = (CallControlButton)mCallControlLayout.findViewById(R.id.keypad_btn);
		mHoldButton = (CallControlButton)mCallControlLayout.findViewById(R.id.hold_btn);
		mRecordButton = (CallControlButton)mCallControlLayout.findViewById(R.id.recording_btn);
		mTransferButton = (CallControlButton)mCallControlLayout.findViewById(R.id.transfer_btn);
		mJoinButton = (CallControlButton)mCallControlLayout.findViewById(R.id.join_btn);
		mAddCallButton = (CallControlButton)mCallControlLayout.findViewById(R.id.add_call_btn);
		mSplitButton = (CallControlButton)mCallControlLayout.findViewById(R.id.split_btn);
		mAttTransferButton = (CallControlButton)mCallControlLayout.findViewById(R.id.att_transfer_btn);
		mDtmfCommandsButton = (CallControlButton)mCallControlLayout.findViewById(R.id.dtmf_commands_btn);
		mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

		// The join button starts dimmer, at alpha 0x99 out of 255.
		DrawableUtil.setButtonAlpha(mJoinButton, 0x99);

		setUpSeekBars();
		ArrayList<View> views = new ArrayList<>();
		views.add(mCallControlLayout);
		views.add(mVolumeControlLayout);

		mCommandsCount = SoftphoneGuiContext.instance().getActionButtonStorage().getItemCount();
		if (mCommandsCount > 0) {
			mDtmfViewRect = new Rect();
			mEndCallViewRect = new Rect();
			mControlsParentViewRect = new Rect();
			mExtraMargin = Units.dp(5);
		}
		mAdapter = new WorkspaceAdapter(views);
		setAdapter(mAdapter);

	}

	public void setOnCommandsButtonClickListener(OnCommandsButtonClickListener listener) {
		mOnCommandsButtonClickListener = listener;
	}

	/**
	 * When TalkBack is on, accessibility focus is cleared from the keypad button before the
	 * callback runs. Nothing happens if no keypad listener is set.
	 */
	View.OnClickListener mKeypadClickListener = view -> {
		if (mOnKeypadButtonClickListener != null) {
			clearKeypadButtonAccessibilityFocus();
			mOnKeypadButtonClickListener.onKeypadButtonClick();
		}
	};

	/**
	 * Each listener reads its callback field at click time, so the callback can be replaced or
	 * cleared after registration.
	 */
	View.OnClickListener mHoldClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onHoldClicked();
	};
	View.OnClickListener mRecordClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onRecordClicked();
	};
	View.OnClickListener mTransferClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onTransferClicked();
	};
	View.OnClickListener mAttTransferClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onAttTransferClicked();
	};
	View.OnClickListener mJoinClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onJoinClicked();
	};
	View.OnClickListener mAddCallClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onAddCallClicked();
	};
	View.OnClickListener mSplitClickListener = view -> {
		if (mCallControlListener != null)
			mCallControlListener.onSplitClicked();
	};

	View.OnClickListener mDtmfCommandsClickListener = view -> {
		if (mOnCommandsButtonClickListener != null)
			mOnCommandsButtonClickListener.onCommandsButtonClick();
	};

	/**
	 * Called only from setCallControlListener, so no button has a click handler before that. Each
	 * call also re-runs CallControlButton's TalkBack routing.
	 */
	private void registerButtonListeners() {
		mButtonKeypad.setOnClickListener(mKeypadClickListener);
		mHoldButton.setOnClickListener(mHoldClickListener);
		mRecordButton.setOnClickListener(mRecordClickListener);
		mTransferButton.setOnClickListener(mTransferClickListener);
		mAttTransferButton.setOnClickListener(mAttTransferClickListener);
		mJoinButton.setOnClickListener(mJoinClickListener);
		mAddCallButton.setOnClickListener(mAddCallClickListener);
		mSplitButton.setOnClickListener(mSplitClickListener);
		mDtmfCommandsButton.setOnClickListener(mDtmfCommandsClickListener);
	}

	/**
	 * Stored boosts are offset by 7 for the slider. For example, a stored 0 shows as progress 7,
	 * and progress 15 stores 8.
	 */
	public void setUpSeekBars() {
		ContinuousSlider inputBoost = mVolumeControlLayout.findViewById(R.id.input_boost_seek_bar);
		ContinuousSlider outputBoost = mVolumeControlLayout.findViewById(R.id.output_boost_seek_bar);

		if (inputBoost != null) {
			inputBoost.setMax(15);
			inputBoost.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);

			inputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onStartTracking(BaseSlider seekBar) {

				}

				@Override
				public void onStopTracking(BaseSlider seekBar) {

				}

				@Override
				public void onProgressChanged(BaseSlider seekBar, float progress, boolean fromUser) {
					// Every change is written, whether or not it came from the user; the float
					// progress is truncated by the int cast.
					GuiContext.instance().volumeBoostMicrophone.set((int)progress - 7);
				}
			});
		}

		if (outputBoost != null) {
			outputBoost.setMax(15);
			outputBoost.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);

			outputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
				@Override
				public void onStartTracking(BaseSlider seekBar) {

				}

				@Override
				public void onStopTracking(BaseSlider seekBar) {

				}

				@Override
				public void onProgressChanged(BaseSlider seekBar, float progress, boolean fromUser) {
					GuiContext.instance().volumeBoostPlayback.set((int)progress - 7);

				}
			});
		}
	}

	/**
	 * The pager's own layout params are cast to FrameLayout.LayoutParams, so this view must sit in
	 * a FrameLayout. Only the transfer, join, split and attended-transfer buttons get the margin.
	 */
	public void setMargins(int topMargin) {
		//Set margins for the root layout.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		((FrameLayout.LayoutParams)layoutParams).topMargin = topMargin;

		layoutParams = mTransferButton.getLayoutParams();
		setMargins(layoutParams, topMargin);

		layoutParams = mJoinButton.getLayoutParams();
		setMargins(layoutParams, topMargin);

		layoutParams = mSplitButton.getLayoutParams();
		setMargins(layoutParams, topMargin);

		layoutParams = mAttTransferButton.getLayoutParams();
		setMargins(layoutParams, topMargin);

	}

	/**
	 * Sets the margin only for RelativeLayout or FrameLayout params; any other type is left
	 * unchanged.
	 */
	private void setMargins(ViewGroup.LayoutParams layoutParams, int topMargin) {
		if (layoutParams instanceof RelativeLayout.LayoutParams)
			setMargins((RelativeLayout.LayoutParams)layoutParams, topMargin);
		if (layoutParams instanceof FrameLayout.LayoutParams)
			setMargins((FrameLayout.LayoutParams)layoutParams, topMargin);
	}

	private void setMargins(RelativeLayout.LayoutParams layoutParams, int topMargin) {
		layoutParams.topMargin = topMargin;
	}

	private void setMargins(FrameLayout.LayoutParams layoutParams, int topMargin) {
		layoutParams.topMargin = topMargin;
	}

	/**
	 * Null states leave every button as it is and do not start the statistics refresh.
	 */
	public void updateControls(CallEvent event, CallStates states, boolean toggleConferenceHoldState) {
		if (states == null)
			return;

		if(states.hold) {
			boolean isHeld;
			// For a conference with the toggle flag set, the call counts as held when no
			// conference is active. Otherwise the local hold state of the event decides.
			if(CallUtil.isConference(event) && toggleConferenceHoldState) {
				isHeld = Instance.Calls.Conferences.getActive() == null;
			} else {
				isHeld = Instance.Calls.isHeld(event).local == Call.HoldState.Held;
			}
			changeHoldState(isHeld);
		}
		if (states.record)
			changeRecordState(Instance.Calls.isRecording(event));

		// A conference shows split and add call. A single call with other conferences available
		// shows only join. A single call without them shows only add call. With the conference
		// feature off, all three are hidden.
		if(states.conference) {
			if(CallUtil.isConference(event)) {
				mSplitButton.setVisibility(View.VISIBLE);
				mJoinButton.setVisibility(View.GONE);
				mAddCallButton.setVisibility(View.VISIBLE);
			} else {
				if(CallUtil.getAlternativeConferences(event).size() > 0) {
					mSplitButton.setVisibility(View.GONE);
					mJoinButton.setVisibility(View.VISIBLE);
					mAddCallButton.setVisibility(View.GONE);
				} else {
					mSplitButton.setVisibility(View.GONE);
					mJoinButton.setVisibility(View.GONE);
					mAddCallButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			mSplitButton.setVisibility(View.GONE);
			mJoinButton.setVisibility(View.GONE);
			mAddCallButton.setVisibility(View.GONE);
		}

		mRecordButton.setVisibility(states.record ?
				View.VISIBLE : View.GONE);

		mTransferButton.setVisibility(!CallUtil.isConference(event) && states.transfer ?
				View.VISIBLE : View.GONE);

		// INVISIBLE rather than GONE keeps this button's slot in the layout. Unlike plain
		// transfer, it is also shown for conferences.
		mAttTransferButton.setVisibility(states.transfer ?
				View.VISIBLE : View.INVISIBLE);
		
		// The null check adds the DTMF page at most once. The commands button stays hidden until
		// mResizeButtonsRunnable shows it. Later calls without commands hide the button, but the
		// page stays.
		if(states.commands && mCommandsCount > 0){
			if(mAdapter != null && mInCallDtmfLayout == null) {
				mInCallDtmfLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.in_call_dtmf, null);
				mAdapter.getViews().add(mInCallDtmfLayout);
				mAdapter.notifyDataSetChanged();
				// These rects were only allocated when commands exist, and this branch requires
				// mCommandsCount > 0. That keeps mResizeButtonsRunnable from touching null rects.
				getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
			}
		} else {
			mDtmfCommandsButton.setVisibility(View.INVISIBLE);
		}

		// Every update also restarts the 2-second statistics loop.
		updateStats();
	}

	/**
	 * The loop ends without posting again when the activity is finishing or no non-terminal call
	 * remains. It also ends when no call is selected.
	 */
	public void updateStats() {
		if (isActivityFinishing() || Instance.Calls.getNonTerminalCount() == 0)
			return;

		CallEvent event = getSelectedEvent();
		if (event != null) {
			Call.Statistics stats = Instance.Calls.getStatistics(event);
			// The metered jitter is divided by 1000 and truncated, so 23500 becomes 23. Only
			// results from 1 to 999 are shown; anything else, including 0, shows the N/A label.
			int jitterMs = (int)(stats.meteredNetworkJitter / 1000.0);
			String jitter;
			if (jitterMs > 0 && jitterMs < 1000)
				jitter = AndroidUtil.getString(R.string.lbl_jitter_value, jitterMs);
			else
				jitter = AndroidUtil.getString(R.string.lbl_na);
			mJitterView.setText(AndroidUtil.getString(R.string.lbl_jitter_template
					, AndroidUtil.getString(R.string.lbl_jitter)
					, jitter));
			mPacketLossView.setText(AndroidUtil.getString(R.string.lbl_packet_loss_template
					, AndroidUtil.getString(R.string.lbl_packet_loss)
					, stats.jitterBufferPacketLossPercentage));
			// Keep a single pending refresh even when called repeatedly
			AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
			AndroidUtil.handler.postDelayed(mRefreshRunnable, 2000L);
		}
	}

	public void changeHoldState(Call.HoldStates state){
		boolean isHeld = state.local == Call.HoldState.Held;
		changeHoldState(isHeld);
	}

	public void changeHoldState(boolean isHeld) {
		// A held call shows the button's pressed color; otherwise the base color from its
		// attributes is restored.
		int buttonColor = isHeld ?
				mHoldButton.getPressedColor() :
				mHoldButton.getColor();
		mHoldButton.setButtonBackground(buttonColor);
	}

	public void changeRecordState(Call.RecordingStatus state) {
		if (state == Call.RecordingStatus.Recording)
			startRecordButtonAnimation();
		else
			stopRecordButtonAnimation();
	}

	public void setCallControlListener(CallControlListener listener) {
		mCallControlListener = listener;
		registerButtonListeners();
	}

	public void setOnKeypadButtonClickListener(OnKeypadButtonClickListener listener) {
		// Without a listener the keypad button is shown at half opacity and does not respond to
		// clicks.
		mButtonKeypad.setAlpha(listener == null ? 0.5f : 1f);
		mButtonKeypad.setClickable(listener != null);
		mOnKeypadButtonClickListener = listener;
	}

	private void clearKeypadButtonAccessibilityFocus() {
		if(Util.isTalkBackEnabled()) {
			mButtonKeypad.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
		}
	}

	public void stopRecordButtonAnimation() {
		mRecordButton.stopBackgroundAnimation();
	}

	public void startRecordButtonAnimation() {
		mRecordButton.playBackgroundAnimation(mRecordButtonColor);
	}

	/**
	 * Contexts that are not an Activity count as not finishing.
	 */
	private boolean isActivityFinishing() {
		Context context = getContext();
		if (!(context instanceof Activity))
			return false;

		return ((Activity)context).isFinishing();
	}

	/**
	 * Only a CallActivity supplies the selected call. Any other context gives null, which stops
	 * the statistics refresh.
	 */
	private CallEvent getSelectedEvent() {
		Context context = getContext();
		if (context instanceof CallActivity)
			return ((CallActivity)context).getSelectedCall();

		return null;
	}

	private boolean isConferenceSelected() {
		Context context = getContext();
		if (context instanceof CallActivity)
			return ((CallActivity)context).isConferenceSelected();

		return false;
	}

	/**
	 * Each layout pass pushes the resize back to 80 ms later, so it runs once layout has been
	 * quiet for that long.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			AndroidUtil.handler.removeCallbacks(mResizeButtonsRunnable);
			AndroidUtil.handler.postDelayed(mResizeButtonsRunnable, 80);
		}
	};

	/**
	 * The listener is removed first, so the resizing below cannot schedule itself again. The
	 * context must be a CallActivity because of the cast.
	 */
	Runnable mResizeButtonsRunnable = () -> {
		getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);

		mDtmfCommandsButton.setVisibility(View.VISIBLE);
		((CallActivity)getContext()).calculateEndCallButtonLocation(mEndCallViewRect);
		mDtmfCommandsButton.getGlobalVisibleRect(mDtmfViewRect);

		// Rect.intersect also shrinks mEndCallViewRect to the overlap, so its top below is the
		// lower of the two tops on screen. For example, with the pager top at 400, an overlap top
		// of 1000, a margin of 10 and a pager height of 800, the scale is (1000-400-10)/800 ≈
		// 0.74.
		if (mEndCallViewRect.intersect(mDtmfViewRect)) {
			getGlobalVisibleRect(mControlsParentViewRect);
			int parentHeight = mControlsParentViewRect.bottom - mControlsParentViewRect.top;
			// The ratio is the free height above the end call button, less a small gap, over the
			// pager height. Every button is shrunk by that ratio.
			float overlap = (float)(mEndCallViewRect.top - mControlsParentViewRect.top - mExtraMargin) / parentHeight;
			adjustViewsDimensions(overlap);
		}
	};

	/**
	 * All nine buttons get the same factor, and each CallControlButton scales from its current
	 * size.
	 */
	private void adjustViewsDimensions(float scale) {
		mButtonKeypad.adjustDimensions(scale);
		mHoldButton.adjustDimensions(scale);
		mRecordButton.adjustDimensions(scale);
		mTransferButton.adjustDimensions(scale);
		mJoinButton.adjustDimensions(scale);
		mAddCallButton.adjustDimensions(scale);
		mAttTransferButton.adjustDimensions(scale);
		mSplitButton.adjustDimensions(scale);
		mDtmfCommandsButton.adjustDimensions(scale);
	}
 }
