/*
 * Builds a square gallery tile from child views added in code and stacked in the order they are
 * added: the thumbnail, the video mark, the name and count labels, and the selection overlay on
 * top. The setters only change what these children show or whether they are visible. A label is
 * hidden while its text is empty.
 */
package cz.dorvezo.softphone.media.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * Square thumbnail of a gallery album or picture with its name, count, a video mark and a
 * selection overlay.
 */
public class GalleryPreview extends FrameLayout
{
    /**
     * Half-transparent white laid over the whole tile when it is selected.
     */
    private static final int SELECTED_OVERLAY = 0x80FFFFFF;
    /**
     * Half-transparent black behind the label text, so it stays readable over any thumbnail.
     */
    private static final int LABEL_BACKGROUND = 0x80000000;
    private static final int LABEL_PADDING_DP = 4;

    private final ImageView mThumbnail;
    private final View mOverlay;
    private final ImageView mVideoMark;
    private final TextView mName;
    private final TextView mCount;

    public GalleryPreview(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        mThumbnail = new ImageView(context);
        // CENTER_CROP fills the square and cuts off what sticks out, so pictures that are not
        // square leave no empty bars.
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mThumbnail, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mVideoMark = new ImageView(context);
        mVideoMark.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_videocam_24dp));
        mVideoMark.setVisibility(GONE);
        addView(mVideoMark, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        mName = addLabel(context, Gravity.BOTTOM | Gravity.START);
        mCount = addLabel(context, Gravity.BOTTOM | Gravity.END);

        // Added last, so it is drawn over the thumbnail, the mark and the labels alike.
        mOverlay = new View(context);
        mOverlay.setBackgroundColor(SELECTED_OVERLAY);
        mOverlay.setVisibility(GONE);
        addView(mOverlay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Makes the preview a square of the side, in pixels.
     */
    public void setContainerDimensions(int size)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        // The existing params are reused so that fields the parent set, such as margins, are kept;
        // a plain pair is created only before the view has any.
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(size, size);
        }
        params.width = size;
        params.height = size;
        // setLayoutParams is needed even when the params object was reused, so that the new size
        // is laid out.
        setLayoutParams(params);
    }

    public void setThumbnailView(@Nullable Bitmap bitmap)
    {
        // A null bitmap clears the thumbnail.
        mThumbnail.setImageBitmap(bitmap);
    }

    public void setNameText(@Nullable String name)
    {
        setLabel(mName, name);
    }

    public void setCountText(@Nullable String count)
    {
        setLabel(mCount, count);
    }

    /**
     * @param video true to mark the item as a video
     */
    public void setMediaType(boolean video)
    {
        mVideoMark.setVisibility(video ? VISIBLE : GONE);
    }

    /**
     * @param selected true to show the item as selected
     */
    public void setOverlay(boolean selected)
    {
        mOverlay.setVisibility(selected ? VISIBLE : GONE);
    }

    private TextView addLabel(Context context, int gravity)
    {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(LABEL_BACKGROUND);
        // One line, cut with an ellipsis at the end, so a long name cannot grow the label over the
        // picture.
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        int padding = Units.dp(LABEL_PADDING_DP);
        label.setPadding(padding, padding, padding, padding);
        // Stays hidden until setLabel is given some text.
        label.setVisibility(GONE);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return label;
    }

    private static void setLabel(TextView label, @Nullable String text)
    {
        label.setText(text);
        // Both null and "" hide the label, so no empty dark strip is left over the picture.
        label.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
