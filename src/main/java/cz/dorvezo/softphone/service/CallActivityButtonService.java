/*
 * Builds the overlay's round call button with a phone icon on the answer-call colour. The button
 * is sized to its icon, while the overlay window it lives in is made a square whose side is the
 * call action item height, by setting mWindowParams from BaseAlertService.
 */
package cz.dorvezo.softphone.service;

import android.graphics.drawable.Drawable;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.FloatActionButton;

/**
 * Overlay of a round call button leading back to the call screen.
 */
public class CallActivityButtonService extends InCallOverlayService {

	@Override
	protected View getView() {
		FloatActionButton button = new FloatActionButton(this, null);
		Drawable icon = AndroidUtil.getDrawable(R.drawable.ic_phone_material_white);
		button.setLayoutDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		button.setIconDrawable(icon);
		button.setButtonBackground(AndroidUtil.getColor(R.color.answer_call_bg_color));
		int size = AndroidUtil.getDimension(R.dimen.call_action_item_height);
		mWindowParams.width = size;
		mWindowParams.height = size;
		return button;
	}
}
