/*
 * Renders one non-image attachment either as audio playback controls or as a file card showing the
 * upper-cased extension and the file name. showAttachment picks the mode from the content type and
 * switches the children with adjustVisibility. The file card also sets its own padding, margins
 * and backgrounds. adjustDocViewDimensions, called from AttachmentView, narrows the view to a
 * given width minus both side margins.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.PlaybackControlsView;

public class DocumentAttachmentView extends LinearLayout {
    private PlaybackControlsView mPlaybackControlsView;
    private TextView mDocNameView;
    private TextView mExtView;
    private View mExtContainer;
    /**
     * Read once in the constructor. Used for the file card's inner padding.
     */
    private int mPadding;
    /**
     * Used for the card's outer margins and subtracted twice in adjustDocViewDimensions.
     */
    private int mMargin;

    public DocumentAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.document_attachment, this);
        mExtContainer = findViewById(R.id.ext_container);
        mExtView = findViewById(R.id.ext_view);
        mDocNameView = findViewById(R.id.doc_name);
        mPlaybackControlsView = findViewById(R.id.recording_playback_controls);
        mPadding = AndroidUtil.getDimension(R.dimen.attach_doc_padding);
        mMargin = AndroidUtil.getDimension(R.dimen.attach_doc_margin);
    }

    /**
     * An attachment without content changes nothing, so the view keeps whatever it showed before.
     */
    public void showAttachment(EventAttachment attachment, boolean incoming, int color) {
        if (attachment.getContent() != null) {
            if (MediaUtils.isSupportedAudioFile(attachment.getContentType())) {
                // Outgoing audio can always be played; incoming audio only once it is downloaded.
                boolean canPlay = (!incoming || (MediaUtils.isDownloaded(attachment)));
                adjustVisibility(true);
                mPlaybackControlsView.setRecording(attachment.getContent(), canPlay);
                mPlaybackControlsView.setPlayerProgress();
                mPlaybackControlsView.setViewColor(color);
            } else {
                adjustVisibility(false);
                adjustDocContainer(mPadding, mMargin);
                Drawable drawable = AndroidUtil.getDrawable(R.drawable.attachment_file);
                DrawableUtil.setDrawableColor(drawable, AndroidUtil.getColor(R.color.insert_file_color));
                mExtContainer.setBackground(drawable);
                setBackground(AndroidUtil.getDrawable(R.drawable.document_item_bg));
                // The name is the text after the last '/', so "/a/b/report.pdf" shows
                // "report.pdf". The extension loses its first character, so a value like ".pdf"
                // shows as "PDF", and an empty extension stays empty.
                String path = attachment.getContent().getAbsolutePath();
                String ext = MediaUtils.getFileExtension(path);
                int index = path.lastIndexOf("/");
                String document = index >= 0 ? path.substring(index + 1, path.length()) : path;
                mExtView.setText(Utils.toUpperCase(ext.length() > 0 ? ext.substring(1) : ext));
                mDocNameView.setText(document);
            }
        }
    }

    private void adjustVisibility(boolean play) {
        mDocNameView.setVisibility(play ? GONE : VISIBLE);
        mExtContainer.setVisibility(play ? GONE : VISIBLE);
        mPlaybackControlsView.setVisibility(play ? VISIBLE : GONE);
    }

    /**
     * The cast requires the view to sit in a FrameLayout parent; otherwise it throws
     * ClassCastException. The margins are changed in place on the existing params.
     */
    private void adjustDocContainer(int padding, int margin) {
        setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.setMargins(margin, margin, margin, margin);
    }

    /**
     * For example, a width of 300 with a margin of 8 gives 300 - 16 = 284.
     */
    public void adjustDocViewDimensions(int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = width - (mMargin * 2);
        setLayoutParams(lp);
    }
}
