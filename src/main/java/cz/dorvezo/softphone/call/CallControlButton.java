/*
 * A composite call-screen button that inflates a layout holding a FloatActionButton and a title
 * TextView, then fills them from the view's styled attributes. Later calls for color, icon, title
 * and animation are forwarded to the inner button. After each background change and after each
 * animation stop, the fixed alpha is applied again. setOnClickListener sends clicks either to the
 * whole view or only to the inner button, depending on whether TalkBack is on when it is called.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Util;

public class CallControlButton extends LinearLayout {
	/**
	 * Alpha for the inner button's background on the 0–255 scale, so 204/255 is 80% opaque.
	 */
	public static final int BUTTON_ALPHA = 204;
	private TextView mActionTitleView;
	private FloatActionButton mActionButton;
	/**
	 * Base background color read from actionBackgroundColor, or white if the attribute is not set.
	 * Callers such as the hold control restore this color when leaving the pressed look.
	 */
	private int mColor;

	public int getColor() {
		return mColor;
	}

	public CallControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_control_button, this);
		
		mActionButton = (FloatActionButton)findViewById(R.id._action_btn);
		mActionTitleView = (TextView)findViewById(R.id._action_title);
		setClickable(true);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){	
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallControlButton);
		mColor = a.getColor(R.styleable.CallControlButton_actionBackgroundColor, AndroidUtil.getColor(R.color.white_color));
		// A missing actionDrawable attribute falls back to the pause icon.
		setActionDrawable(AndroidUtil.getDrawable(a.getResourceId(R.styleable.CallControlButton_actionDrawable, R.drawable.ic_pause_48dp)));
		setButtonBackground(mColor);
		setActionTitle(a.getString(R.styleable.CallControlButton_actionTitle));
		a.recycle();	
	}
	
	public void setActionDrawable(Drawable d){
		// The inner button takes the drawable's intrinsic size, so swapping icons can resize the
		// button.
		mActionButton.setLayoutDimensions(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mActionButton.setIconDrawable(d);
	}
	
	
	public void setButtonBackground(int color){
		mActionButton.setButtonBackground(color);
		// Applied after the color so that the 204 alpha holds whatever background was just set.
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}
	
	public void setActionTitle(String title){
		mActionTitleView.setText(title);
	}
	
	@Override
	public void setOnClickListener(final View.OnClickListener l) {
		boolean isTalkBackEnabled = Util.isTalkBackEnabled();
		super.setOnClickListener(isTalkBackEnabled ? l : null);
		mActionButton.setOnClickListener(isTalkBackEnabled ? null : l);
	}
	
	
	public void playBackgroundAnimation() {
		mActionButton.playBackgroundAnimation();
	}
	
	public void playBackgroundAnimation(int pressedColor) {
		mActionButton.playBackgroundAnimation(pressedColor);
	}
	
	public void stopBackgroundAnimation() {
		mActionButton.stopBackgroundAnimation();
		// The animation may leave a different alpha, so the fixed one is applied again.
		DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
	}
	
	public int getPressedColor() {
		return mActionButton.makePressedColor();
	}
	
	/**
	 * For example, a width of 100 px at scale 0.8 becomes 80, and a second call makes it 64. The
	 * top margin and the pixel text size shrink by the same factor.
	 */
	public void adjustDimensions(float scale) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mActionButton.getLayoutParams();
		// The new size is taken from the current width, so each call compounds.
		int size = (int)(params.width * scale);
		mActionButton.adjustIconDimensions(scale);
		params.width = size;
		params.height = size;
		params.topMargin = (int)(params.topMargin * scale);
		mActionButton.setLayoutParams(params);
		mActionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,mActionTitleView.getTextSize() * scale);
	}
}
