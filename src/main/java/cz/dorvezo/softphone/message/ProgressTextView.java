package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.ContentProgressCallback;
import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

/**
 * Text of a message that tells how far the transfer of its attachments has got.
 */
public class ProgressTextView extends AppCompatTextView implements ContentProgressCallback {
    /** Told when the download of a message's attachments starts. */
    public interface OnDownloadStartListener {
        void onDownloadStart(long eventId);
    }

    // The registration lasts as long as its handle is kept.
    private Handle mUploadProgressCallbackHandle;
    private CharSequence mText;

    public ProgressTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the progress of the uploads to the text shown now, until they end.
     */
    public void showUploadProgress() {
        mText = getText();
        mUploadProgressCallbackHandle = Instance.Events.addContentUploadProgressCallback(this);
    }

    @Override
    public void onContentProgress(@NonNull AttachmentProgressInfo info) {
        setText(info.progress < info.total
                ? getContext().getString(R.string.transfer_progress, mText, info.progress * 100 / info.total) : mText);
    }
}
