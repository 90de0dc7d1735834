package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * Icon button drawn over a coloured shape, with a ripple when pressed. The icon is centred at the
 * size given by {@link #setLayoutDimensions} (its intrinsic size until then), and a wrap_content
 * button is as big as the icon plus padding.
 */
public class ImageButton extends AppCompatImageView {
    /** Background shape: an oval, a circle when the button is square. */
    public static final int SHAPE_OVAL = 0;
    /** Background shape: a rectangle with rounded corners. */
    public static final int SHAPE_ROUNDED_RECT = 1;

    private static final int CORNER_RADIUS_DP = 8;

    @Nullable private Drawable mIcon;
    @Nullable private Integer mIconColor;
    /**
     * −1 means no size was set; getIconWidth and getIconHeight then use the icon's intrinsic size.
     */
    private int mIconWidth = -1;
    private int mIconHeight = -1;
    private int mShape = SHAPE_OVAL;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mRippleColor = Color.TRANSPARENT;
    private final GradientDrawable mFill = new GradientDrawable();

    public ImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButton);
        int src = a.getResourceId(R.styleable.ImageButton_src, 0);
        a.recycle();
        // A resource id of 0 means no src attribute was given.
        if (src != 0) {
            setIconDrawable(AndroidUtil.getDrawable(src));
        }
    }

    /**
     * Sets the icon; it keeps the colour set by {@link #setIconDrawableColor}.
     */
    public void setIconDrawable(@Nullable Drawable icon) {
        // Mutated so tinting this button does not tint the same resource elsewhere.
        mIcon = icon == null ? null : icon.mutate();
        applyIconColor();
        // The measured size depends on the icon size, so the layout must run again.
        requestLayout();
        invalidate();
    }

    /**
     * Paints the icon in the colour; null shows its own colours again.
     */
    public void setIconDrawableColor(@Nullable Integer color) {
        mIconColor = color;
        applyIconColor();
        invalidate();
    }

    /**
     * Sets the size the icon is drawn at, in pixels.
     */
    public void setLayoutDimensions(int width, int height) {
        mIconWidth = width;
        mIconHeight = height;
        requestLayout();
        invalidate();
    }

    /**
     * Fills the background shape with the colour (0 for none), keeping the shape.
     */
    public void setButtonBackground(int color) {
        mBackgroundColor = color;
        mFill.setColor(color);
        // Each call rebuilds the background drawable, so the shape and ripple colour are applied
        // again.
        updateBackground();
    }

    /**
     * Fills the background with the colour in the shape ({@link #SHAPE_OVAL} or
     * {@link #SHAPE_ROUNDED_RECT}).
     */
    public void setButtonBackground(int color, int shape) {
        // The shape is stored before the fill so that updateBackground already uses it.
        mShape = shape;
        setButtonBackground(color);
    }

    /**
     * Sets the colour of the press ripple, keeping the shape.
     */
    public void setBackgroundRippleColor(int color) {
        mRippleColor = color;
        updateBackground();
    }

    /**
     * Sets the colour of the press ripple and the shape it (and the background) is confined to.
     */
    public void setBackgroundRippleColor(int color, int shape) {
        mShape = shape;
        setBackgroundRippleColor(color);
    }

    /** The colour set by {@link #setButtonBackground}. */
    protected int getButtonBackgroundColor() {
        return mBackgroundColor;
    }

    /** The colour set by {@link #setBackgroundRippleColor}. */
    protected int getRippleColor() {
        return mRippleColor;
    }

    /**
     * Repaints the background shape without changing the colour set by setButtonBackground, so
     * animations can return to it.
     */
    protected void setFillColor(int color) {
        mFill.setColor(color);
    }

    protected int getIconWidth() {
        // An intrinsic size of −1 (a drawable with no size of its own) counts as 0.
        return mIconWidth >= 0 ? mIconWidth : mIcon != null ? Math.max(mIcon.getIntrinsicWidth(), 0) : 0;
    }

    protected int getIconHeight() {
        return mIconHeight >= 0 ? mIconHeight : mIcon != null ? Math.max(mIcon.getIntrinsicHeight(), 0) : 0;
    }

    private void applyIconColor() {
        if (mIcon == null) {
            return;
        }
        if (mIconColor == null) {
            mIcon.clearColorFilter();
        } else {
            mIcon.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateBackground() {
        applyShape(mFill);
        // Without a ripple colour, only the plain fill is shown and a press gives no visual
        // feedback.
        if (mRippleColor == Color.TRANSPARENT) {
            setBackground(mFill);
            return;
        }
        // The mask keeps the ripple inside the shape even when the fill is transparent.
        GradientDrawable mask = new GradientDrawable();
        applyShape(mask);
        mask.setColor(Color.WHITE);
        setBackground(new RippleDrawable(ColorStateList.valueOf(mRippleColor), mFill, mask));
    }

    private void applyShape(GradientDrawable drawable) {
        if (mShape == SHAPE_ROUNDED_RECT) {
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(Units.dp(CORNER_RADIUS_DP));
        } else {
            drawable.setShape(GradientDrawable.OVAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an icon, sizing is left to AppCompatImageView.
        if (mIcon == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getIconWidth() + getPaddingLeft() + getPaddingRight();
        int height = getIconHeight() + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an EXACTLY spec win and an AT_MOST spec cap the wanted size. A 24 px
        // icon with 12 px padding on each side wants 48 px.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The icon is drawn after super, so it sits on top of any image set through the ImageView
        // API.
        super.onDraw(canvas);
        if (mIcon == null) {
            return;
        }
        int width = getIconWidth();
        int height = getIconHeight();
        // Centred inside the padding: in a 56 px view with 8 px side padding and a 24 px icon,
        // left = 8 + (56 − 16 − 24) / 2 = 16.
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        mIcon.setBounds(left, top, left + width, top + height);
        mIcon.draw(canvas);
    }
}
