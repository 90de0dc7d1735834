package cz.dorvezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

/**
 * View pager whose swiping between pages can be turned off, so pages change only when the code
 * says so.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    /**
     * On by default; turning it off leaves setCurrentItem from code working.
     */
    private boolean mSwipingEnabled = true;

    public ViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without interception the pager never takes a drag from its children, so they keep
        // getting their touches.
        return mSwipingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are ignored too, so no drag can begin on it.
        return mSwipingEnabled && super.onTouchEvent(event);
    }
}
