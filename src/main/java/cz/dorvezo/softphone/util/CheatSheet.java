package cz.dorvezo.softphone.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;

/**
 * Shows a view's description as a tooltip on long press (and mouse hover), so icon-only buttons
 * can be told apart.
 */
public class CheatSheet {

	/**
	 * Uses the view's content description as the tooltip.
	 */
	public static void setup(@NonNull View view) {
		// A view without a content description gets no tooltip text.
		TooltipCompat.setTooltipText(view, view.getContentDescription());
	}

	/**
	 * Sets the text as the view's content description and tooltip.
	 */
	public static void setup(@NonNull View view, @Nullable CharSequence text) {
		// Setting both keeps the spoken description and the tooltip the same.
		view.setContentDescription(text);
		TooltipCompat.setTooltipText(view, text);
	}
}
