/*
 * Draws an image in one of three ways: as a plain ImageView, as a circle, or as a rounded
 * rectangle, the last two by painting a BitmapShader scaled to cover the view. The bitmap image
 * setters keep their own bitmap, optionally a copy with a colored band across its lower part.
 * setup then rebuilds the shader, paint and scale matrix from that bitmap and the current view
 * size, and onSizeChanged and setShape rerun it too. onDraw only reads the prepared paint, so
 * setup must have run since the last change of image, shape or size. Setup requests made before
 * mReady is set are recorded in mSetupPending and replayed by the three-argument constructor.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.gui.softphone.R;

/**
 * A representation of a Bitmap where you can change the shape
 */
public class ShapedImageView extends AppCompatImageView {

    /**
     * The shape to be drawn
     */
    public enum Shape {
        /**
         * Order matters: the shape XML attribute is an index into values(), so 0 is Circle, 1
         * Rectangle and 2 RoundedRectangle.
         */
        Circle,
        Rectangle,
        RoundedRectangle
    }

    private Bitmap mBitmap;
    private BitmapShader mBitmapShader;
    private int mBitmapWidth;
    private int mBitmapHeight;
    /**
     * Half of the shorter view side, computed in setup; for a 100x60 view it is 30.
     */
    private float mDrawableRadius;
    /**
     * Corner radius for RoundedRectangle, read from the shapeRadius attribute in pixels; stays 0,
     * giving square corners, with the one-argument constructor.
     */
    private float mRadius;
    /**
     * When non-null, image setters paint a band of this color over the bottom of a copied bitmap;
     * set through setAvatar.
     */
    private Integer mColor;

    /**
     * Set when setup is asked for before mReady; cleared by every setup that completes or returns
     * early after mReady.
     */
    private boolean mSetupPending;
    private boolean mReady;

    private final RectF mDrawableRect = new RectF();
    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();

    private final RectF mRoundedRectangle = new RectF();

    /**
     * The field defaults to Rectangle, but a view inflated from XML takes the attribute's default
     * index 0, which is Circle.
     */
    private Shape mShape = Shape.Rectangle;

    public Shape getShape() {
        return mShape;
    }

    public void setShape(Shape shape) {
        mShape = shape;
        setup();
    }

    public ShapedImageView(Context context) {
        super(context);
        mReady = true;
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShapedImageView);
        // An attribute value outside 0..2 indexes past values() and throws
        // ArrayIndexOutOfBoundsException.
        setShape(Shape.values()[a.getInt(R.styleable.ShapedImageView_shape, 0)]);
        mRadius = a.getDimension(R.styleable.ShapedImageView_shapeRadius, 0);
        a.recycle();
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mReady is set before any setImage call so setup can run; until then non-rectangle shapes
        // only record a pending setup.
        mReady = true;
        Drawable drawable = getDrawable();
        if (drawable != null && (drawable instanceof BitmapDrawable)) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            setImageBitmap(b);
        }
        if (mSetupPending) {
            setup();
        }

        // Shape is read after the initial bitmap is processed, so at that point setup saw the
        // default Rectangle and did nothing; setShape runs it again with the real shape.
        init(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rectangle, and any shape without a bitmap, draws through the normal ImageView path; the
        // other shapes paint the scaled bitmap shader prepared by setup.
        switch (mBitmap != null ? mShape : Shape.Rectangle) {
            case Rectangle:
                super.onDraw(canvas);
                break;
            case RoundedRectangle:
                // The rounded rectangle fills the whole view; the shader matrix positions the
                // bitmap inside it.
                mRoundedRectangle.set(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(mRoundedRectangle, mRadius, mRadius, mBitmapPaint);
                break;
            default:
                if (getDrawable() != null) {
                    // Integer division puts the center on whole pixels, e.g. a 101-pixel-wide view
                    // centers at 50.
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, mDrawableRadius, mBitmapPaint);
                }
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Shader scale and circle radius depend on width and height, so a resize must rebuild
        // them.
        setup();
    }

    /**
     * The color is stored before the bitmap is set so setImageBitmap applies the band; passing a
     * null color means this and later images are used unchanged.
     */
    public void setAvatar(Bitmap bitmap, Integer color) {
        mColor = color;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap clears the shown image through super but leaves mBitmap and the shader as
        // they were.
        if (bm != null) {
            if (mColor != null) {
                // The copy is mutable so the band can be drawn without altering the caller's
                // bitmap. With ratio 0.757 and a 100-pixel-high bitmap, the band covers rows 75.7
                // to 100 across the full width.
                mBitmap = bm.copy(bm.getConfig(), true);
                Canvas canvas = new Canvas(mBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(mColor);
                final double ratio = 0.757;
                canvas.drawRect(0, (float) (mBitmap.getHeight() * ratio), mBitmap.getWidth(), mBitmap.getHeight(), paint);
            } else {
                mBitmap = bm;
            }
            setup();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Only bitmap drawables feed the shader; other drawables, and none, draw themselves.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            mBitmap = null;
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Same band painting as setImageBitmap, applied to drawables set directly or from XML.
        if (mColor != null) {
            mBitmap = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(mBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mColor);
            final double ratio = 0.757;
            canvas.drawRect(0, (float) (mBitmap.getHeight() * ratio), mBitmap.getWidth(), mBitmap.getHeight(), paint);
        } else {
            mBitmap = bitmap;
        }
        setup();
    }

    private void setup() {
        // Rectangle draws through ImageView, so no shader is built.
        if (mShape == Shape.Rectangle) {
            mSetupPending = false;
            return;
        }
        if (!mReady) {
            mSetupPending = true;
            return;
        }

        if (mBitmap == null) {
            mSetupPending = false;
            return;
        }

        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setShader(mBitmapShader);

        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();

        // Uses the current size; before layout this is 0x0, and onSizeChanged reruns setup once a
        // real size is known.
        mDrawableRect.set(0, 0, getWidth(), getHeight());

        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);

        updateShaderMatrix();
        invalidate();

        mSetupPending = false;
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        // Reset so the scale and translation do not stack on the previous setup's values.
        mShaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled to the
        // view height and centered horizontally; otherwise it is scaled to the width and centered
        // vertically, so the bitmap covers the view. Example: a 400x200 bitmap in a 100x100 view
        // gives scale 0.5 and dx -50, which becomes -49 after adding 0.5 and casting to int.
        if (mBitmapWidth * mDrawableRect.height() > mDrawableRect.width() * mBitmapHeight) {
            scale = mDrawableRect.height() / (float) mBitmapHeight;
            dx = (mDrawableRect.width() - mBitmapWidth * scale) * 0.5f;
        } else {
            scale = mDrawableRect.width() / (float) mBitmapWidth;
            dy = (mDrawableRect.height() - mBitmapHeight * scale) * 0.5f;
        }

        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

}
