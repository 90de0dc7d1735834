/*
 * Provides one labelled row of the call info sheet, inflated from call_info_item and configured by
 * the CallInfo styleable attributes. The row shows its value either as text or as an image.
 * setInfoText and setInfoContentDescription write the text view, and setInfoDrawable writes the
 * image.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import cz.dorvezo.gui.softphone.R;

public class CallInfoItem extends RelativeLayout {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_GRAPHIC = 1 << 1;
	private TextView mInfoView;
	private ImageView mInfoGraphicView;
	private TextView mTitleView;
	private int mType;

	public CallInfoItem(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_info_item,this);

		mTitleView = findViewById(R.id.info_title);
		mInfoView = findViewById(R.id.info_view);
		mInfoGraphicView = findViewById(R.id.info_graphic);

		init(attr);
	}

	/**
	 * infoType defaults to TYPE_TEXT. Only an exact TYPE_TEXT or TYPE_GRAPHIC shows its view, so
	 * any other value hides both. The TypedArray is recycled after reading, as the framework
	 * requires.
	 */
	private void init(AttributeSet attr) {
		TypedArray styled = getContext().obtainStyledAttributes(attr, R.styleable.CallInfo);
		mType = styled.getInt(R.styleable.CallInfo_infoType, TYPE_TEXT);
		String title = styled.getString(R.styleable.CallInfo_textTitle);
		mTitleView.setText(title);
		mInfoGraphicView.setVisibility(mType == TYPE_GRAPHIC ? VISIBLE : GONE);
		mInfoView.setVisibility(mType == TYPE_TEXT ? VISIBLE : GONE);
		styled.recycle();
	}

	public void setInfoText(String text) {
		mInfoView.setText(text);
	}

	public void setInfoContentDescription(String text) {
		mInfoView.setContentDescription(text);
	}

	/**
	 * Also marks the title as the image's label for accessibility services.
	 */
	public void setInfoDrawable(@DrawableRes int drawableId, String contentDescription) {
		mInfoGraphicView.setImageResource(drawableId);
		mInfoGraphicView.setContentDescription(contentDescription);
		mTitleView.setLabelFor(R.id.info_graphic);
	}
}
