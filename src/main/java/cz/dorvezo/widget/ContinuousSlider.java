package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * Slider whose progress follows the finger without snapping to whole steps.
 */
public class ContinuousSlider extends BaseSlider {

    public ContinuousSlider(Context context) {
        this(context, null);
    }

    public ContinuousSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float toProgress(float fraction, int max) {
        // Example: fraction 0.25 of max 100 gives 25.0, without rounding.
        return fraction * max;
    }
}
