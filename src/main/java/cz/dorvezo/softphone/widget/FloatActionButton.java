package cz.dorvezo.softphone.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * Round action button of the call screens: an {@link ImageButton} whose background can pulse
 * between its colour and a pressed colour, e.g. while a call rings or is on hold.
 */
public class FloatActionButton extends ImageButton {
    private static final long PULSE_DURATION_MS = 600;
    private static final float PRESSED_DARKENING = 0.8f;

    @Nullable private ValueAnimator mBackgroundAnimator;

    public FloatActionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scales the icon size; each call scales the current size again.
     */
    public void adjustIconDimensions(float scale) {
        // Each call scales the current size, and rounding compounds. A 24 px icon scaled by 1.5
        // becomes 36 px; scaled again, 54 px.
        setLayoutDimensions(Math.round(getIconWidth() * scale), Math.round(getIconHeight() * scale));
    }

    /**
     * @return the background colour darkened, or the ripple colour when the background is
     *         transparent (there is nothing to darken)
     */
    public int makePressedColor() {
        int color = getButtonBackgroundColor();
        if (Color.alpha(color) == 0) {
            return getRippleColor();
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value (brightness) drops; 1.0 becomes 0.8. Alpha is kept.
        hsv[2] *= PRESSED_DARKENING;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Pulses the background between its colour and {@link #makePressedColor()}.
     */
    public void playBackgroundAnimation() {
        playBackgroundAnimation(makePressedColor());
    }

    /**
     * Pulses the background between its colour and the pressed colour until
     * {@link #stopBackgroundAnimation()}.
     */
    public void playBackgroundAnimation(int pressedColor) {
        // Stops any running pulse first so two animators never write the fill at once.
        stopBackgroundAnimation();
        // The pulse starts from the stored background colour, not the current fill, so a restart
        // never begins mid-pulse.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), getButtonBackgroundColor(), pressedColor);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE pulses back and forth; one full cycle lasts 1200 ms.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(a -> {
            setFillColor((Integer) a.getAnimatedValue());
            invalidate();
        });
        mBackgroundAnimator = animator;
        animator.start();
    }

    /**
     * Stops the pulse and restores the background colour.
     */
    public void stopBackgroundAnimation() {
        if (mBackgroundAnimator == null) {
            return;
        }
        mBackgroundAnimator.cancel();
        mBackgroundAnimator = null;
        // The stored colour was never changed by the pulse; only the fill is put back to it.
        setFillColor(getButtonBackgroundColor());
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // An infinite animator would keep running (and this view alive) after the view is gone.
        stopBackgroundAnimation();
        super.onDetachedFromWindow();
    }
}
