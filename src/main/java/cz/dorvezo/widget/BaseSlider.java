/*
 * Keeps a float progress clamped between 0 and max, draws the track, the filled part and the thumb
 * from it, and turns touch positions into progress through the subclass's toProgress. The listener
 * hears when touch tracking starts and stops. It hears each real change of value with whether the
 * user made it, whether the change came from code or from touch. The track is inset by padding
 * plus the thumb radius at both ends, so the thumb's circle stays inside the view.
 */
package cz.dorvezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.util.Units;

/**
 * Horizontal slider from 0 to a maximum, drawn as a track with a round thumb. Subclasses decide
 * which progress values a touch position maps to.
 */
public abstract class BaseSlider extends View {

    /**
     * Told about tracking and every progress change.
     */
    public interface OnProgressChangeListener {
        void onStartTracking(BaseSlider slider);

        void onStopTracking(BaseSlider slider);

        void onProgressChanged(BaseSlider slider, float progress, boolean fromUser);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb radius also sets the track's inset at each end and the preferred height.
     */
    private final int mThumbRadius = Units.dp(8);
    private int mMax = 100;
    private float mProgress;
    private OnProgressChangeListener mListener;

    public BaseSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(0x66FFFFFF);
        mTrackPaint.setStrokeWidth(Units.dp(2));
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStrokeWidth(Units.dp(2));
    }

    /**
     * Maps the touched fraction of the track (0 to 1) to a progress value between 0 and max.
     */
    protected abstract float toProgress(float fraction, int max);

    public void setMax(int max) {
        // A max below 1 becomes 1, so the division in onDraw never divides by zero. The current
        // progress is clamped again, so progress 80 with a new max of 50 becomes 50, and the
        // listener hears it with fromUser false.
        mMax = Math.max(max, 1);
        setProgress(mProgress, false);
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setOnProgressChangeListener(@Nullable OnProgressChangeListener listener) {
        mListener = listener;
    }

    private void setProgress(float progress, boolean fromUser) {
        // Clamping comes before the comparison, so repeating a value, or setting an out-of-range
        // value that clamps to the current one, neither redraws nor notifies.
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is four thumb radii (32dp at 8dp) unless the measure spec fixes it.
        int height = resolveSize(mThumbRadius * 4, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = getPaddingLeft() + mThumbRadius;
        // Width is the usable track length: a 200px view without padding and a 16px radius gives
        // start 16 and width 168.
        float width = getWidth() - getPaddingRight() - mThumbRadius - start;
        float y = getHeight() / 2f;
        float fraction = mProgress / mMax;
        // In right-to-left layouts the track fills from the right.
        float thumb = isRtl() ? start + width * (1 - fraction) : start + width * fraction;
        canvas.drawLine(start, y, start + width, y, mTrackPaint);
        // The fill starts at the track's left end, or at its right end in right-to-left layouts,
        // and ends at the thumb.
        canvas.drawLine(isRtl() ? start + width : start, y, thumb, y, mFillPaint);
        canvas.drawCircle(thumb, y, mThumbRadius, mFillPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled slider consumes nothing, so its touches reach its parents.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking the gesture over while the thumb moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTracking(this);
                }
                // Handling the down event moves the thumb at once, so a single tap jumps to the
                // touched point.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTracking(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(float x) {
        float start = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - getPaddingRight() - mThumbRadius - start;
        // The view is too narrow for a track; a zero width would divide by zero below.
        if (width <= 0) {
            return;
        }
        // Touches past either end pin to 0 or 1. With start 16 and width 168, x 58 gives 0.25,
        // which becomes 0.75 in right-to-left layouts.
        float fraction = Math.max(0, Math.min(1, (x - start) / width));
        setProgress(toProgress(isRtl() ? 1 - fraction : fraction, mMax), true);
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }
}
