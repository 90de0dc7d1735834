/*
 * A dark, semi-transparent strip that shows dialled DTMF digits with a close button. It starts
 * hidden and appears on the first setText. The constructor inflates the layout, takes the close
 * icon from the view's XML attributes, tints it white and hides the view. Pressing the cross
 * notifies the optional listener, clears the text and hides the view again, so the next setText
 * shows it anew.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public class DtmfView extends RelativeLayout {
    private TextView mDtmfView;
    private ImageView mDeleteView;
    private OnCrossClickedListener mOnCrossClickedListener;
    public void setOnCrossClickedListener(OnCrossClickedListener crossClickedListener){
        mOnCrossClickedListener = crossClickedListener;
    }
    public interface OnCrossClickedListener{
        void onCrossClicked();
    }
    public DtmfView(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.dtmf_view,this);

        mDtmfView = findViewById(R.id.calldmtf);
        mDeleteView = findViewById(R.id.dtmf_cross);
        // The listener runs before the text is cleared and the view hidden, so it still sees the
        // old digits.
        mDeleteView.setOnClickListener((v) -> {
            if (mOnCrossClickedListener != null){
                mOnCrossClickedListener.onCrossClicked();
            }
            mDtmfView.setText("");
            this.setVisibility(GONE);
        });

        // The icon comes from the ImageButton styleable's src attribute and defaults to
        // ic_close_24dp; the TypedArray is recycled once read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImageButton);
        mDeleteView.setImageDrawable(AndroidUtil.getDrawable(typedArray.getResourceId(R.styleable.ImageButton_src, R.drawable.ic_close_24dp)));
        DrawableUtil.setDrawableColor(mDeleteView.getDrawable(), AndroidUtil.getColor(R.color.white_color));
        setBackgroundColor(Color.BLACK);
        DrawableUtil.setButtonAlpha(this, 64);
        typedArray.recycle();
        setVisibility(GONE);
    }

    public void setText(String text){
        if (getVisibility() != VISIBLE){
            setVisibility(VISIBLE);
        }
        mDtmfView.setText(text);
        // The content description formats the digits into lbl_dtmf_cd, so accessibility services
        // read the digits and not just the raw text.
        mDtmfView.setContentDescription(AndroidUtil.getString(R.string.lbl_dtmf_cd, text));
    }
}
