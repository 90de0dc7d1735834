package cz.dorvezo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * Linear and fixed width layout.
 * This class is used to help with large screen
 */
public class FixedWidthLinearLayout extends LinearLayout {
    /**
     * Screen width in dp from which the larger width percentage is used.
     */
    public final static int SCREEN_WIDTH_DP = 411;

    /**
     * Maximum required width in percentage for large screens
     */
    public final static float MAX_WIDTH_PERCENTAGE = 0.46f;

    /**
     * Width in percentage for large screens
     */
    public final static float WIDTH_PERCENTAGE = 0.4167f;

    private final int mMaxWidth;

    /**
     * Programatic constructor
     * @param context
     */
    public FixedWidthLinearLayout(Context context) {
        super(context);
        // Zero disables the cap in onMeasure.
        mMaxWidth = 0;
    }

    /**
     * Layout inflater constructor
     * @param context
     * @param attrs
     */
    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In some cases (e.g. in preference activity) no style is applied to layout.
     * If we want to share the same layout xml for preferences and e.g. about dialog,
     * we need another place for max width definition.
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public FixedWidthLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedWidthLinearLayout, defStyleAttr, 0);
        try {
            int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;

            // use 46% of the screen width from SCREEN_WIDTH_DP on,
            // otherwise use WIDTH_PERCENTAGE
            float maxWidthPercentage = WIDTH_PERCENTAGE;
            if (screenWidthDp >= SCREEN_WIDTH_DP){
                maxWidthPercentage = MAX_WIDTH_PERCENTAGE;
            }

            // For example, 411 dp gives 411 * 0.46 = 189.06 dp, while 400 dp gives 400 * 0.4167 =
            // 166.68 dp.
            float targetWidthDp = screenWidthDp * maxWidthPercentage;

            // Without the maxWidthSize attribute, Integer.MAX_VALUE lets the screen-based width
            // win the min.
            mMaxWidth = Math.min(Units.dp(targetWidthDp), a.getDimensionPixelSize(R.styleable.FixedWidthLinearLayout_maxWidthSize, Integer.MAX_VALUE));
        } finally {
            // The TypedArray must be recycled even if reading it throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only narrows the width and keeps the parent's mode; a spec size of 0, as often given
        // with UNSPECIFIED, leaves the spec as it is.
        if (mMaxWidth > 0 && mMaxWidth < specWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
