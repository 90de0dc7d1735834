package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text of an attachment's download.
 */
public class ProgressTextView extends AppCompatTextView {
    /** Told when the download of a message's attachments starts. */
    public interface OnDownloadStartListener {
        void onDownloadStart(long eventId);
    }

    public ProgressTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
