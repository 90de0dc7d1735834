/*
 * Zooms and pans by keeping a single matrix that scales uniformly and translates. fit builds the
 * matrix that shows the whole image and records its scale, and each zoom value is the matrix's
 * current scale divided by that fitted scale. Pinch, double tap and the zoom setters go through
 * zoomBy, which keeps the zoom between the limits. Drags post a translation directly. Both then
 * end in applyMatrix, which corrects the translation so the image stays on screen.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view the user can zoom (pinch or double tap) between a minimum and maximum zoom and pan
 * while zoomed. Zoom 1 shows the whole image fitted into the view.
 */
public class CropableImageView extends AppCompatImageView {
    private static final float DOUBLE_TAP_ZOOM = 2f;

    /**
     * Holds the whole transform, fitted scale included; mValues is scratch space for reading its
     * scale back.
     */
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Scale at which the image just fits the view; stays 1 until fit has run with a drawable and a
     * size.
     */
    private float mBaseScale = 1f;
    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;

    public CropableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float zoom = getZoom();
                // With zoom limits 1 and 3, a double tap at zoom 1 targets min(3, 2) = 2; at any
                // zoom above 1 it goes back to 1.
                float target = zoom > mMinZoom ? mMinZoom : Math.min(mMaxZoom, mMinZoom * DOUBLE_TAP_ZOOM);
                zoomBy(target / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setMinZoom(float zoom) {
        mMinZoom = zoom;
        clampZoom();
    }

    public void setMaxZoom(float zoom) {
        mMaxZoom = zoom;
        clampZoom();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image is refitted, which drops any earlier zoom and pan.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed the gestures pan the image, so a pager around must not take them.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getZoom() > mMinZoom);
        }
        return true;
    }

    /** Shows the whole image centred, then applies the minimum zoom. */
    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // E.g. a 1000x500 image in a 500x500 view gets min(0.5, 1) = 0.5: it is drawn 500x250 and
        // moved down by 125 to centre it.
        mBaseScale = Math.min(getWidth() / width, getHeight() / height);
        mMatrix.setScale(mBaseScale, mBaseScale);
        mMatrix.postTranslate((getWidth() - width * mBaseScale) / 2f, (getHeight() - height * mBaseScale) / 2f);
        setImageMatrix(mMatrix);
        clampZoom();
    }

    private float getZoom() {
        mMatrix.getValues(mValues);
        // The matrix is only ever scaled uniformly and translated, so the X scale stands for both
        // axes.
        return mValues[Matrix.MSCALE_X] / mBaseScale;
    }

    private void clampZoom() {
        float zoom = getZoom();
        float clamped = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        if (clamped != zoom) {
            // Called after a limit changes; rescales about the view's centre, and applyMatrix then
            // fixes the position.
            zoomBy(clamped / zoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // Clamped here too, so a pinch past a limit stops at it instead of overshooting.
        float target = Math.max(mMinZoom, Math.min(mMaxZoom, zoom * factor));
        mMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image on screen: centred when smaller than the view, edge to edge when larger. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        // The bounds are the image's on-screen rectangle after the current transform, so the
        // corrections are computed from where it is actually drawn.
        mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // Centres the axis: a 250 long image at start 100 in a 500 view moves by 125 - 100 =
            // 25.
            return (size - length) / 2f - start;
        }
        // A larger image leaving a gap at the start is pulled back to 0.
        if (start > 0) {
            return -start;
        }
        // A gap at the end is closed: start -200, end 400 in a 500 view shifts by 100 to
        // -100..500.
        return end < size ? size - end : 0;
    }
}
