/*
 * Inflates the call_keypad layout and lets a caller attach one touch listener and one click
 * listener to every KeypadButton under the keys container, plus a separate listener on the dismiss
 * button. Each public setter first stores its listener in a field and then walks the key tree to
 * apply it. The recursive walkers apply whatever the field holds at that moment. Called directly
 * before a listener is stored, they set null on every key.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.ActionButton;
import cz.dorvezo.softphone.widget.KeypadButton;

public class KeypadView extends RelativeLayout {

	private ActionButton mDismissButton;
	private OnTouchListener mDigitsOnTouchListener;
	private OnClickListener mDigitsOnClickListener;

	public KeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_keypad, this);

		mDismissButton = (ActionButton) findViewById(R.id.call_keypad_dismiss);
	}

	/**
	 * Depth-first walk: a KeypadButton gets the listener and is not searched further, while any
	 * other ViewGroup is descended into.
	 */
	public void setDigitsOnTouchListener(ViewGroup v) {
		for (int i=0; i<v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if (child instanceof KeypadButton) {
				child.setOnTouchListener(mDigitsOnTouchListener);
			} else if (child instanceof ViewGroup) {
				setDigitsOnTouchListener((ViewGroup) child);
			}
		}
	}

	public void setDigitsOnClickListener(ViewGroup v) {
		for (int i=0; i<v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if (child instanceof KeypadButton) {
				child.setOnClickListener(mDigitsOnClickListener);
			} else if (child instanceof ViewGroup) {
				setDigitsOnClickListener((ViewGroup) child);
			}
		}
	}

	/**
	 * Only keys present right now get the listener; buttons added to the tree later are not
	 * covered.
	 */
	public void setOnDigitsTouchListener(OnTouchListener listener) {
		mDigitsOnTouchListener = listener;
		// Expects the inflated layout to contain a ViewGroup with id keys.
		ViewGroup keys = (ViewGroup) findViewById(R.id.keys);
		setDigitsOnTouchListener(keys);
	}

	public void setOnDigitsClickListener(OnClickListener listener) {
		mDigitsOnClickListener = listener;
		ViewGroup keys = (ViewGroup) findViewById(R.id.keys);
		setDigitsOnClickListener(keys);
	}

	/**
	 * The dismiss button is wired directly, independent of the digit listeners.
	 */
	public void setOnDismissClickedListener(OnClickListener listener) {
		mDismissButton.setOnClickListener(listener);
	}
}
