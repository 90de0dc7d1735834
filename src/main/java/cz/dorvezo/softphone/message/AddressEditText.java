package cz.dorvezo.softphone.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * Recipient input that reports its key events, including the delete key of soft keyboards, which
 * usually edit the text without sending key events at all.
 */
public class AddressEditText extends AppCompatEditText {
    /** Receives every key event the field gets. */
    public interface OnSoftKeyListener {
        void onSoftKey(@NonNull KeyEvent event);
    }

    @Nullable private OnSoftKeyListener mOnSoftKeyListener;

    public AddressEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyListener(@Nullable OnSoftKeyListener listener) {
        mOnSoftKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mOnSoftKeyListener != null) {
            mOnSoftKeyListener.onSoftKey(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Nullable
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A one-character backspace becomes a delete key, so it is reported even when the
                // field is empty and nothing would be deleted.
                if (beforeLength == 1 && afterLength == 0) {
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
