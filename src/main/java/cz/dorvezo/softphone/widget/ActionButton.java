package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Round call action (answer, reject, hang up...) with its label under it. The look comes from the
 * CallControlButton attributes (actionBackgroundColor, actionDrawable, actionTitle) or from
 * {@link #decorateButton}; {@link #adjustView} places it in a row of such buttons.
 */
public class ActionButton extends LinearLayout {
    /** Where the button sits in its row. */
    public enum Align { START, CENTER, END }

    private final FloatActionButton mButton;
    private final TextView mLabel;
    private boolean mRefreshOnAttachedToWindow = true;

    public ActionButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setFocusable(true);

        // Created without attributes, so the inner button takes none of this view's XML
        // attributes; its look is set only through decorate.
        mButton = new FloatActionButton(context, null);
        // The whole view takes clicks; the round button only shows the pressed state.
        mButton.setClickable(false);
        mButton.setFocusable(false);
        mButton.setDuplicateParentStateEnabled(true);
        int size = AndroidUtil.getDimension(R.dimen.call_action_item_height);
        addView(mButton, new LayoutParams(size, size));

        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mLabel, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        int color = a.getColor(R.styleable.CallControlButton_actionBackgroundColor, 0);
        int icon = a.getResourceId(R.styleable.CallControlButton_actionDrawable, 0);
        String title = a.getString(R.styleable.CallControlButton_actionTitle);
        a.recycle();
        // An icon id of 0 means no actionDrawable was given; decorate then keeps the button's
        // current icon size.
        decorate(title, color, icon == 0 ? null : AndroidUtil.getDrawable(icon));
    }

    /**
     * Sets the label, the circle colour and the icon.
     */
    public void decorateButton(@Nullable String label, int color, @DrawableRes int icon) {
        decorate(label, color, AndroidUtil.getDrawable(icon));
    }

    /**
     * Places the button at the start, centre or end of its row: at an edge it shares the row's width
     * with the other edge buttons, in the centre it keeps its own width.
     */
    public void adjustView(@NonNull Align align) {
        setGravity(align == Align.START ? Gravity.START : align == Align.END ? Gravity.END : Gravity.CENTER_HORIZONTAL);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a LinearLayout parent has weights, so in any other parent only the gravity changes.
        // Before the view is added, the params are null and nothing more happens.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) params;
            boolean edge = align != Align.CENTER;
            // Width 0 with weight 1 splits the row's leftover width equally among edge buttons.
            // For example, with START, CENTER and END in one row, the centre keeps its own width
            // and each edge gets half of the rest.
            rowParams.width = edge ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            rowParams.weight = edge ? 1 : 0;
            setLayoutParams(rowParams);
        }
    }

    /**
     * Whether attaching to a window puts the button back in the centre of its row (the default), or
     * keeps the place given by {@link #adjustView}.
     */
    public void setRefreshOnAttachedToWindow(boolean refresh) {
        mRefreshOnAttachedToWindow = refresh;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRefreshOnAttachedToWindow) {
            // By default this undoes an earlier adjustView(START or END) when the view is
            // attached. Call setRefreshOnAttachedToWindow(false) to keep an edge place.
            adjustView(Align.CENTER);
        }
    }

    private void decorate(@Nullable String label, int color, @Nullable Drawable icon) {
        mLabel.setText(label);
        mButton.setButtonBackground(color);
        if (icon != null) {
            // The icon is drawn at its intrinsic size; a null icon leaves the previous size in
            // place.
            mButton.setLayoutDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        mButton.setIconDrawable(icon);
        // The label is also the accessibility description; a null label clears it.
        setContentDescription(label);
    }
}
