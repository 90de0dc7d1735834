/*
 * Builds a grid of up to four thumbnails for a message's attachments, with an overlay and a count
 * when there are more. showAttachment hides the four tagged image views, fills one per attachment
 * through getThumbDrawable, shows the second row only beyond two attachments, and shows the count
 * beyond four. A thumbnail comes from the network preview for incoming media not yet downloaded,
 * from a local thumb for other media, and from a document drawable for other files that exist on
 * disk. A tinted placeholder icon is used otherwise. The Paint and Rect are shared by every
 * document drawable this view draws.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;

public class GraphicAttachment extends RelativeLayout {
    private Paint mPaint;
    private Rect mRect;

    public GraphicAttachment(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.graphic_attachment, this);
        mPaint = new Paint();
        mRect = new Rect();
    }

    public void showAttachment(MessageEvent event, Bitmap overlay, int color) {
        boolean incoming = event.getDirection() == Event.DIRECTION_INCOMING;
        // Views are found by the tags thumb1 to thumb4. All are hidden first, so a message with
        // fewer attachments shows no leftover thumbnails.
        for (int i = 1; i <= 4; i++) {
            findViewWithTag("thumb" + i).setVisibility(View.GONE);
        }
        findViewById(R.id.thumb_overlay).setVisibility(View.GONE);
        findViewById(R.id.thumb_count).setVisibility(View.GONE);
        int size = event.getAttachmentCount();
        // At most four are filled. With six attachments, thumbs 1 to 4 are shown and the count
        // reads 2.
        for (int i = 1; i <= size; i++) {
                EventAttachment eventAttachment = event.getAttachmentAt(i - 1);
                Drawable drawable = getThumbDrawable(eventAttachment, overlay, incoming, 1);
                ImageView imageView = findViewWithTag("thumb" + i);
                updateView(imageView, drawable, 1);
                if (i == 4) {
                    break;
                }
        }
        // The second row holds thumbs 3 and 4, so it shows only for three or more attachments.
        findViewById(R.id.row2).setVisibility(size > 2 ? View.VISIBLE : View.GONE);
        // Negative below four attachments, but it is only used when size exceeds 4.
        int count = size - 4;
        if (size > 4) {
            findViewById(R.id.thumb_overlay).setVisibility(View.VISIBLE);
            TextView view = findViewById(R.id.thumb_count);
            view.setVisibility(View.VISIBLE);
            view.setText(AndroidUtil.getString(R.string.thumb_count, count));
        }
    }

    /**
     * The size argument is passed on to the preview helpers; every call here passes 1.
     */
    private Drawable getThumbDrawable(EventAttachment eventAttachment, Bitmap overlay, boolean incoming, int size) {
        Bitmap bitmap = null;
        if (eventAttachment.getContentType().startsWith("image/") || eventAttachment.getContentType().startsWith("video/")) {
            // An incoming file that isn't downloaded yet has no local content, so its network
            // thumbnail URI is used.
            if (incoming && !MediaUtils.isDownloaded(eventAttachment)) {
                String uri = eventAttachment.getNetworkThumbnail();
                bitmap = MediaUtils.getNetworkThumbPreview(uri, size);
            } else {
                bitmap = MediaUtils.generateLocalThumb(eventAttachment);
            }
        } else if (eventAttachment.getContent() != null && eventAttachment.getContent().exists()) {
            int marginBottom = MediaUtils.isSupportedAudioFile(eventAttachment.getContentType()) ? AndroidUtil.getDimension(R.dimen.audio_btn_top_margin) : 0;
            return MediaUtils.getDocumentDrawable(eventAttachment.getContent().getAbsolutePath(), mPaint, mRect, size, marginBottom);
        }
        // Video bitmaps get the overlay bitmap merged in. With no bitmap, the placeholder is the
        // camera icon for image types and the video icon for every other type.
        return bitmap != null ? eventAttachment.getContentType().startsWith("video/")
                ? new BitmapDrawable(getContext().getResources(), DrawableUtil.mergeOverlayImage(bitmap, overlay))
                : new BitmapDrawable(getContext().getResources(), bitmap)
                : getThumbDrawable(eventAttachment.getContentType().startsWith("image/"));
    }

    /**
     * Tints the icon light grey and renders it as a preview of THUMB_SIZE.
     */
    private Drawable getThumbDrawable(boolean photo) {
        Drawable drawable = AndroidUtil.getDrawable(photo ? R.drawable.attachment_camera : R.drawable.ic_videocam_24dp);
        DrawableCompat.setTint(drawable, Color.LTGRAY);
        Bitmap icon = DrawableUtil.getDefaultPreview(AvatarDrawable.drawableToBitmap(drawable), AttachmentConstant.THUMB_SIZE);
        return new BitmapDrawable(getContext().getResources(), icon);
    }

    private void updateView(ImageView view, Drawable drawable, int scale) {
        view.setImageDrawable(drawable);
        view.setVisibility(View.VISIBLE);
        adjustDimensions(view, scale);
    }

    /**
     * The view becomes a square of THUMB_SIZE times scale; with scale 1 that is THUMB_SIZE. The
     * params are changed in place.
     */
    private void adjustDimensions(ImageView view, int scale) {
        int width = AttachmentConstant.THUMB_SIZE * scale;
        int height = AttachmentConstant.THUMB_SIZE * scale;
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
    }
}
