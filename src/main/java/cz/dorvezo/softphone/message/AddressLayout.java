/*
 * Flow layout: onMeasure and onLayout both walk the children that are not GONE in order, and both
 * move to a new row when the next child would pass the usable width. Between children and between
 * rows there is a gap of mSpacing. onLayout uses the measured child sizes, so a layout must follow
 * a measure.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import cz.dorvezo.util.Units;

/**
 * Lays its children (the recipient input and the recipient bubbles) out in rows, starting a new
 * row when the next child does not fit.
 */
public class AddressLayout extends ViewGroup {
    private static final int SPACING_DP = 4;

    private final int mSpacing;

    public AddressLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mSpacing = Units.dp(SPACING_DP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no limit, so every child goes in one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 check puts a child wider than the row on a row of its own instead of
            // leaving an empty row before it.
            if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            // The width is taken before the gap is added, so a trailing gap is not counted: with a
            // 4 px gap, children 100 and 50 px wide give x = 104 after the first and a widest of
            // 154.
            widest = Math.max(widest, x);
            x += mSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wrapping uses the final width, so children measured in one row under an unspecified
        // width can still wrap here.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > 0 && x + width > maxWidth) {
                y += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            // In right-to-left layouts, x is counted from the right padding edge, so the first
            // child sits at the right.
            int left = rtl ? r - l - getPaddingRight() - x - width : getPaddingLeft() + x;
            child.layout(left, y, left + width, y + height);
            x += width + mSpacing;
            rowHeight = Math.max(rowHeight, height);
        }
    }
}
