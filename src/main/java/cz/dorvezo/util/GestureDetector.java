package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Tells taps, double taps and long presses on a view apart. A tap is reported only once it is
 * clear that no second tap follows.
 */
public class GestureDetector {
    private static final Log LOG = new Log(GestureDetector.class);

    /**
     * Receives the gestures made on the view.
     */
    public interface GestureListener {
        void onClick(View caller);

        void onDoubleClick(View caller);

        boolean onLongClick(View caller);
    }

    private final String mName;
    private final GestureListener mListener;

    /**
     * @param name names the gesture source in the log
     */
    public GestureDetector(@NonNull String name, @NonNull GestureListener listener) {
        mName = name;
        mListener = listener;
    }

    /**
     * Starts reporting the gestures made on the view. Accessibility clicks and long clicks reach
     * the listener too.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setToView(@NonNull final View view) {
        final android.view.GestureDetector detector = new android.view.GestureDetector(view.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Claims the gesture, or the detector sees no further events of it.
                        return true;
                    }

                    // Called only after the double-tap timeout has passed without a second tap, so
                    // onClick comes late by that timeout.
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        LOG.debug("%s: click", mName);
                        mListener.onClick(view);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        LOG.debug("%s: double click", mName);
                        mListener.onDoubleClick(view);
                        return true;
                    }

                    // Haptic feedback is given only when the listener reports that it handled the
                    // long press.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        LOG.debug("%s: long click", mName);
                        if (mListener.onLongClick(view)) {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                    }
                });
        // Since onDown claims every gesture, this listener consumes the touches, and the view's
        // own click and long-click handling never sees them.
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        // With the touches consumed above, these listeners are reached only through performClick
        // and performLongClick, as accessibility services use them.
        view.setOnClickListener(mListener::onClick);
        view.setOnLongClickListener(mListener::onLongClick);
    }
}
