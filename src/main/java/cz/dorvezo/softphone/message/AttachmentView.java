/*
 * Shows a message's attachments either as a thumbnail grid or as a single document or audio view,
 * with a download overlay, a circular progress bar and upload error text on top. showAttachment
 * resets the child views, decides whether a download is offered, registers for upload progress
 * when needed and checks the upload result, then sizes the overlay and places the progress bar for
 * the chosen layout. Clicking the download icon hides the overlay, starts a download and notifies
 * the listener. The library then calls onContentStatus and onContentProgress, which drive the
 * progress bar. The two handles hold the progress registrations and are cleared on detach.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.callback.ContentStatusCallback;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;
import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.util.MediaUtils;

public class AttachmentView extends RelativeLayout implements ContentProgressCallback, ContentStatusCallback {
    /**
     * Read once when the class loads. It is the progress bar's side in the grid layout and is
     * subtracted from the grid size when the bar is centred.
     */
    private static final int PROGRESS_SIZE = AndroidUtil.getDimension(R.dimen.attachment_progress_size);
    /**
     * Non-null while a download progress registration is held. downloadContent registers only when
     * it is null, so repeated clicks register once.
     */
    private Handle mContentDownloadProgressCallbackHandle;
    /**
     * Non-null while an upload progress registration is held. uploadContentIfNeed registers only
     * when it is null.
     */
    private Handle mContentUploadProgressCallbackHandle;
    private View mDownloadOverlayView;
    private ImageView mDownloadView;
    private ProgressBar mProgressBar;
    /**
     * Called with the event id after a download has been started by a click.
     */
    private ProgressTextView.OnDownloadStartListener mOnDownloadStartListener;
    private TextView mUploadErrorView;
    public GraphicAttachment mGraphicAttachment;
    public DocumentAttachmentView mDocumentAttachmentView;

    public void setOnDownloadStartListener(ProgressTextView.OnDownloadStartListener onDownloadStartListener) {
        mOnDownloadStartListener = onDownloadStartListener;
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.attachment_view, this);

        mGraphicAttachment = findViewById(R.id.graphic_attachment);
        mDocumentAttachmentView = findViewById(R.id.document_attachment);
        mProgressBar = findViewById(R.id.circular_progress_bar);
        mDownloadOverlayView = findViewById(R.id.download_overlay);
        mDownloadView = findViewById(R.id.download_icon);
        mUploadErrorView = findViewById(R.id.upload_error);
    }

    /**
     * Each call first restores the default visibility and progress bar size, so settings from an
     * earlier call don't carry over. The progress bar's params are changed in place and applied
     * once at the end.
     */
    public void showAttachment(MessageEvent event, Bitmap overlay, int color) {
        boolean incoming = event.getDirection() == Event.DIRECTION_INCOMING;
        int defaultTop = 0;
        int defaultLeft = 0;
        LayoutParams layoutParams = (LayoutParams) mProgressBar.getLayoutParams();
        layoutParams.removeRule(CENTER_HORIZONTAL);
        layoutParams.height = layoutParams.width = PROGRESS_SIZE;

        mGraphicAttachment.setVisibility(View.VISIBLE);
        mDocumentAttachmentView.setVisibility(View.GONE);
        mUploadErrorView.setVisibility(GONE);

        // True only for an incoming message, and only when the library allows downloading the
        // first attachment that has no content yet.
        boolean canDownload = canDownloadContent(event, 0, incoming);
        // A message with nothing left to download needs no download progress, so the registration
        // (kept while its handle is) is dropped.
        if (!canDownload) {
            mContentDownloadProgressCallbackHandle = null;
        }
        mDownloadOverlayView.setVisibility(canDownload ? VISIBLE : GONE);
        // The listener captures this event; each call replaces the previous listener.
        mDownloadView.setOnClickListener(view -> onDownloadClicked(event));
        uploadContentIfNeed(event, 0, incoming);
        checkUploadErrors(event);
        EventAttachment eventAttachment = event.getAttachmentAt(0);
        int size = event.getAttachmentCount();
        boolean showDoc = false;
        // Only a single attachment can be a document. With two or more, showDoc stays false and
        // the grid is used even for non-media files.
        if (size <= 1) {
            showDoc = !eventAttachment.getContentType().startsWith("image/") && !eventAttachment.getContentType().startsWith("video/");
        }
        // Document layout: the progress bar becomes a square twice the extension box size, centred
        // horizontally. defaultTop of 1 makes its top margin one pixel.
        if (event.getAttachmentCount() == 1 && showDoc) {
            mGraphicAttachment.setVisibility(View.GONE);
            mDocumentAttachmentView.setVisibility(View.VISIBLE);
            mDocumentAttachmentView.showAttachment(eventAttachment, incoming, color);
            int side = AndroidUtil.getDimension(R.dimen.attachment_doc_ext_size) * 2;
            layoutParams.height = layoutParams.width = side;
            layoutParams.addRule(CENTER_HORIZONTAL);
            defaultTop = 1;
        }
        // The grid is filled even when it is hidden behind the document view.
        mGraphicAttachment.showAttachment(event, overlay, color);
        if (!showDoc) {
            // Centres the bar over the grid. If THUMB_SIZE were 100, ATTACHMENT_MARGIN 4 and
            // PROGRESS_SIZE 40, three attachments give a height of 2*100+3*4 = 212 and a top of
            // (212-40)/2 = 86. The width is also 212, so the start margin is 86. Integer division
            // drops any half pixel.
            defaultTop = AttachmentConstant.THUMB_SIZE * ((size > 2) ? 2 : 1) + AttachmentConstant.ATTACHMENT_MARGIN * ((size > 1) ? 3 : 2);
            defaultTop = (defaultTop - PROGRESS_SIZE) / 2;
            defaultLeft = (AttachmentConstant.THUMB_SIZE * ((size > 1) ? 2 : 1) + AttachmentConstant.ATTACHMENT_MARGIN * ((size > 1) ? 3 : 2) - PROGRESS_SIZE) / 2;
            adjustDimensions(AttachmentConstant.THUMB_SIZE * ((size > 1) ? 2 : 1) + AttachmentConstant.ATTACHMENT_MARGIN * ((size > 1) ? 3 : 2), AttachmentConstant.THUMB_SIZE * ((size > 2) ? 2 : 1) + AttachmentConstant.ATTACHMENT_MARGIN * (size > 2 ? 3 : 2), true);
        } else {
            // In the document layout only the overlay's top margin changes, using the padding for
            // audio and the margin otherwise. defaultLeft stays 0.
            addTopMargin(MediaUtils.isSupportedAudioFile(eventAttachment.getContentType()) ? AndroidUtil.getDimension(R.dimen.attach_doc_padding) : AndroidUtil.getDimension(R.dimen.attach_doc_margin));
        }
        // Only positive values are written. A grid smaller than the bar leaves the old margin in
        // the reused params.
        if (defaultTop > 0) {
            layoutParams.topMargin = defaultTop;
        }
        if (defaultLeft > 0) {
            layoutParams.setMarginStart(defaultLeft);
        }
        // Reassigning the params makes the changes take effect.
        mProgressBar.setLayoutParams(layoutParams);
    }

    private void addTopMargin(int margin) {
        LayoutParams layoutParams = (LayoutParams) mDownloadOverlayView.getLayoutParams();
        layoutParams.topMargin = margin;
        mDownloadOverlayView.setLayoutParams(layoutParams);
    }

    /**
     * Square form of the overload below.
     */
    private void adjustDimensions(int width, boolean assignHeight) {
        adjustDimensions(width, width, assignHeight);
    }

    /**
     * When assignHeight is false, the overlay keeps its current height.
     */
    private void adjustDimensions(int width, int height, boolean assignHeight) {
        mDownloadOverlayView.getLayoutParams().width = width;
        if (assignHeight) {
            mDownloadOverlayView.getLayoutParams().height = height;
        }
    }

    /**
     * A width of zero or less leaves the overlay alone, but it is still passed to the document
     * view, which subtracts its margins from it.
     */
    public void adjustDocViewDimensions(int width) {
        if (width > 0) {
            adjustDimensions(width, false);
        }
        mDocumentAttachmentView.adjustDocViewDimensions(width);
    }

    /**
     * Walks the attachments recursively from index i and stops at the first attachment without
     * content; the library's answer for that attachment is the result. Because && binds tighter
     * than ?:, an outgoing message recurses through every attachment and ends with false.
     */
    private boolean canDownloadContent(MessageEvent event, int i, boolean incoming) {
        if (i < event.getAttachmentCount()) {
            EventAttachment eventAttachment = event.getAttachmentAt(i);
            return incoming && eventAttachment.getContent() == null ? Instance.Events.canDownloadContent(event, eventAttachment.getId(), false) : canDownloadContent(event, i + 1, incoming);
        }
        return false;
    }

    /**
     * Requests only the first attachment that has no content; later ones are not requested by this
     * call. It registers for download progress only if no handle is held, and shows the bar before
     * the request starts.
     */
    private void downloadContent(MessageEvent event, int i) {
        if (i < event.getAttachmentCount()) {
            EventAttachment eventAttachment = event.getAttachmentAt(i);
            if (eventAttachment.getContent() == null) {
                if (mContentDownloadProgressCallbackHandle == null) {
                    mContentDownloadProgressCallbackHandle = Instance.Events.addContentDownloadProgressCallback(this);
                }
                mProgressBar.setVisibility(VISIBLE);
                Instance.Events.downloadContent(event, eventAttachment.getId(), this);
            } else {
                downloadContent(event, i + 1);
            }
        }
    }

    /**
     * The overlay is hidden first, so the icon can't be clicked again while the download runs.
     */
    private void onDownloadClicked(MessageEvent event) {
        mDownloadOverlayView.setVisibility(GONE);
        downloadContent(event, 0);
        if (mOnDownloadStartListener != null) {
            mOnDownloadStartListener.onDownloadStart(event.getEventId());
        }
    }

    /**
     * Registers for upload progress once, at the first attachment of an outgoing message whose
     * status is not transferred, unless already registered. Incoming messages never register, and without
     * such an attachment an earlier registration is dropped.
     */
    private void uploadContentIfNeed(MessageEvent event, int i, boolean incoming) {
        if (i < event.getAttachmentCount()) {
            EventAttachment eventAttachment = event.getAttachmentAt(i);
            if (incoming || eventAttachment.getStatus() == EventAttachment.STATUS_TRANSFERRED) {
                uploadContentIfNeed(event, i + 1, incoming);
            } else if (mContentUploadProgressCallbackHandle == null) {
                mContentUploadProgressCallbackHandle = Instance.Events.addContentUploadProgressCallback(this);
            }
        } else {
            mContentUploadProgressCallbackHandle = null;
        }
    }

    private void checkUploadErrors(MessageEvent event) {
        // Only a failed result is checked. The first attachment with a non-empty response code decides
        // the message; only "413" shows text, and any other code leaves the view as it was.
        if (event.getResult() == Event.RESULT_FAILED) {
            // If no attachment has a code, responseCode ends as the last attachment's value, empty
            // or null. TextUtils.isEmpty treats both the same way.
            String responseCode = null;
            for (int i = 0; i < event.getAttachmentCount(); i++) {
                EventAttachment attachment = event.getAttachmentAt(i);
                responseCode = attachment.getAttribute("x-uploader-response-code");
                if (!TextUtils.isEmpty(responseCode)) {
                    break;
                }
            }
            if (!TextUtils.isEmpty(responseCode)) {
                if (responseCode.equals("413")) {
                    mUploadErrorView.setVisibility(VISIBLE);
                    mUploadErrorView.setText(R.string.upload_error_413);
                }
            } else {
                mUploadErrorView.setVisibility(GONE);
            }
        } else {
            mUploadErrorView.setVisibility(GONE);
        }
    }

    /**
     * A view gone from its window takes no more progress: its registrations are dropped with their
     * handles, else the library would keep the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContentDownloadProgressCallbackHandle = null;
        mContentUploadProgressCallbackHandle = null;
    }

    @Override
    public void onContentStatus(@NonNull AttachmentStatusInfo attachmentStatusInfo) {
        // Only shows the bar. Hiding it is left to setProgress.
        if (attachmentStatusInfo.available) {
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onContentProgress(@NonNull AttachmentProgressInfo attachmentProgressInfo) {
        setProgress(attachmentProgressInfo.total, attachmentProgressInfo.progress);
    }

    /**
     * The percentage is computed in long before the cast, so large byte counts don't overflow: 512
     * of 2048 gives 25. When progress reaches total the bar hides. With total 0, the check 0 < 0
     * is false, so no division by zero occurs.
     */
    private void setProgress(long total, long progress) {
        if (progress < total) {
            mProgressBar.setVisibility(VISIBLE);
            mProgressBar.setProgress((int) (progress * 100L / total));
        } else {
            mProgressBar.setVisibility(GONE);
        }
    }
}
