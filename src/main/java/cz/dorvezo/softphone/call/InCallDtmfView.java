/*
 * Hosts a vertical grid RecyclerView of InCallDtmfGridAdapter, centered horizontally in a frame
 * whose height is always forced to in_call_dtmf_panel_height. A tapped DTMF item reaches
 * executeCommand through mCommandsListener. The command is then sent through SoftphoneGuiContext
 * for the call currently selected in the hosting CallActivity.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class InCallDtmfView extends FrameLayout {

	private int mMaxHeight = AndroidUtil.getDimension(R.dimen.in_call_dtmf_panel_height);
	private RecyclerView mDtmfRecyclerView;
	private InCallDtmfGridAdapter mAdapter;

	public InCallDtmfView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDtmfRecyclerView = new RecyclerView(context);
		addView(mDtmfRecyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

		// The column count is computed once here, from the screen width at construction time.
		mDtmfRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getColumnCount(), GridLayoutManager.VERTICAL, false));
		// mCommandsListener is a field initializer, so it is already set when the adapter is built
		// in this constructor body.
		mAdapter = new InCallDtmfGridAdapter(mCommandsListener, Glide.with(context));
		mDtmfRecyclerView.setAdapter(mAdapter);
	}

	InCallDtmfGridAdapter.OnCommandClickListener mCommandsListener = this::executeCommand;

	/**
	 * Each column is given 1.33 times the icon size plus one pixel.
	 */
	private int getColumnCount() {
		int buttonDimension = (int) AndroidUtil.getResources().getDimension(R.dimen.dimen_ab_icon);
		// Integer division floors the result. For example, a 48-pixel icon gives (int)(63.84 +
		// 1.0) = 64 pixels per column, and a 1080-pixel screen gives 1080 / 64 = 16 columns.
		return AndroidUtil.getScreenWidth() / (int) (buttonDimension * 1.33f + 1.0f);
	}

	private void executeCommand(String command) {
		Context context = getContext();

		// Nothing is sent when the view is not inside a CallActivity or when the command is null
		// or empty.
		if (context instanceof CallActivity && !TextUtils.isEmpty(command)) {
			CallActivity callActivity = (CallActivity) context;
			CallEvent selectedCall = callActivity.getSelectedCall();
			SoftphoneGuiContext.instance().executeDtmfCommand(selectedCall, command);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width spec passes through unchanged, but the height is always exactly mMaxHeight,
		// whatever the parent asks for.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY));
	}

}
