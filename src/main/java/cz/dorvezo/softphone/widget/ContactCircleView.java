/*
 * Renders a contact image as a circle on a private backing bitmap, which the view then shows as
 * its own image. The circle can carry a colored status dot at its upper corner and a smart-contact
 * badge at its lower corner, each punched out of the circle. setBitmap, setIconDrawable and
 * onSizeChanged all feed setup(). setup() waits until the view is constructed and has a nonzero
 * size, then builds the shader and backing canvas and computes the circle and badge geometry.
 * onDraw repaints the backing bitmap from that state before ImageView draws it, and setStatus only
 * recomputes badge placement because the badge radii and distance depend on the status.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Circular contact image with an optional status bubble and smart contact badge.
 */
public class ContactCircleView extends AppCompatImageView {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            Status.NONE,
            Status.AVAILABLE,
            Status.BUSY,
            Status.ERROR}
    )
    public @interface Status {
        int NONE = 0;
        int AVAILABLE = 1;
        int BUSY = 2;
        int ERROR = 3;
    }

    /**
     * One scratch rect shared by every instance; it is filled and used within a single badge draw,
     * so its contents never carry over between calls.
     */
    private static Rect sRect = new Rect();

    /**
     * Loaded lazily in setup() and then shared by all instances.
     */
    private static Bitmap sPhoneIcon;
    private static Bitmap sSmartIcon;

    /**
     * These ratios are taken against mBitmapRadius: the cutout and status radii, and how far out
     * along the diagonal the badge center sits. The IN_CALL values apply while the status is BUSY.
     */
    private static final float CUTOUT_RADIUS_RATIO = 0.3f;
    private static final float STATUS_RADIUS_RATIO = 0.2f;
    private static final float STATUS_DISTANCE_MULTIPLIER = 1.05f;
    /**
     * With a radius of 90, BUSY moves the badge center from 66 to 70 px off the circle center on
     * each axis and shrinks the stored cutout from 27 to 24 px.
     */
    private static final float CUTOUT_RADIUS_RATIO_IN_CALL = 0.27400002f;
    private static final float STATUS_DISTANCE_MULTIPLIER_IN_CALL = 1.1f;
    private static final float ICON_CIRCLE_SIZE_MULTIPLIER = 0.9f;

    private final RectF mDrawableRect = new RectF();

    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mHolePaint = new Paint();
    private final Paint mStatusPaint = new Paint();
    @Status
    private int mStatus = Status.NONE;

    /**
     * Source image set by setBitmap; it is drawn only through mBitmapShader, never directly.
     */
    private Bitmap mBitmap;
    private BitmapShader mBitmapShader;
    private int mBitmapRadius;
    private int mCircleCenterX;
    private int mCircleCenterY;

    private int mStatusRadius;
    private int mCutoutRadius;

    private int mStatusCenterX;
    private int mStatusCenterY;
    private int mStatusCenterBottomY;

    /**
     * mReady stays false until a constructor body runs. mSetupPending records a setup() call that
     * was skipped because the view wasn't ready or had no size yet.
     */
    private boolean mReady;
    private boolean mSetupPending;

    /**
     * Set by setBitmap and onSizeChanged so that the next setup() rebuilds the shader and backing
     * canvas; cleared at the end of a completed setup.
     */
    private boolean mBitmapUpdated;
    private boolean mIsSmartContact;

    /**
     * Target of all circle and badge painting; it is installed with setImageBitmap, so
     * super.onDraw displays it.
     */
    private Bitmap mBgBitmap;
    private Canvas mCanvas;

    public ContactCircleView(Context context) {
        super(context);
        mReady = true;
    }

    public ContactCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor sets mReady, so a setup requested during super() is deferred and replayed
     * here.
     */
    public ContactCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mReady = true;

        if (mSetupPending) {
            setup();
        }
    }

    /**
     * The flag is only read in onDraw, and this method doesn't invalidate, so the change shows on
     * the next redraw.
     */
    public void setSmartContact(boolean smartContact) {
        mIsSmartContact = smartContact;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        //Redraw on our bitmap instead of user's canvas
        if (mCanvas != null) {
            //Clear old drawing
            mBgBitmap.eraseColor(Color.TRANSPARENT);
            // The shader fills the disc with the source bitmap, so the image appears clipped to
            // the circle.
            mCanvas.drawCircle(mCircleCenterX,
                    mCircleCenterY,
                    mBitmapRadius,
                    mBitmapPaint);
            // Badges are drawn after the circle so that their CLEAR cutouts punch holes into it.
            if (mIsSmartContact) {
                drawSmartContact();
            }
            if (mStatus != Status.NONE) {
                drawStatus();
            }
        }
        //Draw our redrawing of user's canvas
        super.onDraw(canvas);
    }

    /**
     * Renders the drawable into a square bitmap of the quick-dial icon size and hands it to
     * setBitmap.
     */
    public void setIconDrawable(@NonNull Drawable drawable) {
        int iconSize = QuickDialUtil.getIconSize();
        setBitmap(AvatarDrawable.drawableToBitmap(drawable, iconSize, iconSize));
    }

    /**
     * Cut out a circle and draw the smart contact badge in the bottom corner of the icon
     */
    private void drawSmartContact() {
        // The drawn radii are 1.2 and 1.3 times the stored ones. With mBitmapRadius 90 that gives
        // a 32.4 px hole around a 23.4 px badge, leaving a transparent ring about 9 px wide.
        float cutoutRadius = mCutoutRadius * 1.2f;
        float statusRadius = mStatusRadius * 1.3f;

        //Begin composition of cutout and badge circle
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, cutoutRadius, mHolePaint);
        // mStatusPaint is shared with drawStatus, so its color is set right before each use.
        mStatusPaint.setColor(Theme.getColorInt("@contact_smart"));
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterBottomY, statusRadius, mStatusPaint);

        //Compute and draw badge icon position
        if (sSmartIcon != null) {
            // This is half the icon's side. With mBitmapRadius 90, 90/√2 ≈ 63.6 is cast to 63, and
            // 63/4 = 15, so the icon fills a 30 px square centered on the badge.
            int iconSize = (int) (mBitmapRadius/Math.sqrt(2.0))/4;
            sRect.set(mStatusCenterX - iconSize, mStatusCenterBottomY - iconSize, mStatusCenterX
                    + iconSize, mStatusCenterBottomY + iconSize);
            // A null source rect scales the whole icon into sRect.
            mCanvas.drawBitmap(sSmartIcon, null, sRect, null);
        }
    }

    /**
     * Cut out a circle, draw the status circle and, when busy, the telephone icon
     */
    private void drawStatus() {
        float cutoutRadius = mCutoutRadius * 1.2f;
        //Draw cutout circle
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, cutoutRadius, mHolePaint);
        // NONE never reaches here because onDraw skips drawStatus for it.
        mStatusPaint.setColor(getStatusColor());

        //Draw status circle
        float statusRadius = mStatusRadius * 1.3f;
        mCanvas.drawCircle(mStatusCenterX, mStatusCenterY, statusRadius, mStatusPaint);

        //Draw phone icon
        if (mStatus == Status.BUSY) {
            // Uses the same icon sizing as the smart badge.
            int iconSize = (int) (mBitmapRadius / Math.sqrt(2.0)) / 4;
            sRect.set(mStatusCenterX - iconSize, mStatusCenterY - iconSize, mStatusCenterX + iconSize, mStatusCenterY + iconSize);
            mCanvas.drawBitmap(sPhoneIcon, null, sRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This reruns the layout math for the new size and recreates the shader and the backing
        // bitmap at that size.
        mBitmapUpdated = true;
        setup();
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the previous image stays.
        if (bitmap != null) {
            mBitmap = bitmap;
            mBitmapUpdated = true;
            setup();
        }
    }

    private void setup() {
        // Without a finished constructor or a laid-out size there is nothing to size the geometry
        // from. The call is remembered for the three-argument constructor to replay, and
        // onSizeChanged calls setup again in any case.
        if (!mReady || getWidth() == 0 || getHeight() == 0) {
            mSetupPending = true;
            return;
        }

        // With no image there is nothing to draw, so the pending request is dropped.
        // mBitmapUpdated is left set, so a later setBitmap rebuilds everything anyway.
        if (mBitmap == null) {
            mSetupPending = false;
            return;
        }

        // For example, a 200 px wide view gives a center of 100 and an mBitmapRadius of
        // (int)(180/2) = 90.
        mCircleCenterX = getWidth() / 2;
        mCircleCenterY = getWidth() / 2;
        // The avatar circle fills 90% of the width, which leaves room for the badges outside it.
        mBitmapRadius = (int) ((getWidth() * ICON_CIRCLE_SIZE_MULTIPLIER) / 2.0f);


        // The shader and backing canvas are only rebuilt after setBitmap or a resize.
        if (mBitmapUpdated) {
            // CLAMP repeats the edge pixels, but the center-crop matrix set below makes the bitmap
            // cover the whole view, so those edges never show.
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setAntiAlias(true);
            mBitmapPaint.setShader(mBitmapShader);

            // Initialize cut out paint
            mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mHolePaint.setAntiAlias(true);

            //Recreate backing canvas
            if (mBgBitmap == null || mCanvas == null || mBgBitmap.getWidth() != getWidth() || mBgBitmap.getHeight() != getHeight()) {
                // ARGB_8888 keeps an alpha channel, which the erased background and transparent
                // cutouts need.
                mBgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBgBitmap);
                // This is only done when the backing bitmap is replaced, since the view already
                // displays the current one.
                setImageBitmap(mBgBitmap);
            }
        }

        // If the theme has no smart icon, the field stays null and the lookup is retried on every
        // setup; the badge is then drawn without an icon.
        if (sSmartIcon == null) {
            Drawable smartIcon = Theme.getDrawable("@contact_smart_icon");
            if (smartIcon != null) {
                sSmartIcon = AvatarDrawable.drawableToBitmap(smartIcon);
            }
        }
        if (sPhoneIcon == null) {
            sPhoneIcon = AvatarDrawable.drawableToBitmap(AndroidUtil.getDrawable(R.drawable.ic_phone_material_white));
        }

        // The shader is mapped onto the full view rect, so the crop is centered on the view and
        // not just on the circle.
        mDrawableRect.set(0, 0, getWidth(), getHeight());
        updateShaderMatrix();
        // Placement uses the mBitmapRadius computed above, so it must come after that step.
        updateStatusPlacement();
        invalidate();
        mSetupPending = false;
        mBitmapUpdated = false;
    }

    private float getBubbleDistanceMultiplier() {
        return mStatus == Status.BUSY ? STATUS_DISTANCE_MULTIPLIER_IN_CALL : STATUS_DISTANCE_MULTIPLIER;
    }

    private float getCutoutRadiusRatio() {
        return mStatus == Status.BUSY ? CUTOUT_RADIUS_RATIO_IN_CALL : CUTOUT_RADIUS_RATIO;
    }

    public void setStatus(@Status int status) {
        // mStatus is assigned first because updateStatusPlacement chooses its ratios from it.
        // Before setup has run, every position and radius comes out as 0.
        mStatus = status;
        updateStatusPlacement();
        invalidate();
    }

    private void updateStatusPlacement() {
        final float bubbleMultiplier = getBubbleDistanceMultiplier();
        final float cutoutRadiusRatio = getCutoutRadiusRatio();
        // The bubble sits on the 45° diagonal at bubbleMultiplier times the radius, mirrored
        // horizontally in RTL.
        mStatusCenterX = mCircleCenterX + (ViewUtil.API.isRtl() ? -1 : 1) * (int) ((mBitmapRadius * bubbleMultiplier) / Math.sqrt(2.0));
        mStatusCenterY =  mCircleCenterY - (int) ((mBitmapRadius * bubbleMultiplier) / Math.sqrt(2.0));
        // The smart badge uses the same distance mirrored below the center, so a BUSY status moves
        // it as well.
        mStatusCenterBottomY = mCircleCenterY + (int)((mBitmapRadius * bubbleMultiplier)/Math.sqrt(2.0));
        // With a radius of 90, the status radius is 18 and the cutout is 27, or (int)24.66 = 24
        // while BUSY.
        mStatusRadius = (int) (mBitmapRadius * STATUS_RADIUS_RATIO);
        mCutoutRadius = (int) (mBitmapRadius * cutoutRadiusRatio);
    }

    private void updateShaderMatrix() {
        if (mBitmap == null) return;

        final float dx;
        final float dy;
        float scale;
        mShaderMatrix.set(null);

        // This is a center-crop: the bitmap is scaled so it covers the whole rect on both axes,
        // and the overflowing axis is centered.
        if (mBitmap.getWidth() * mDrawableRect.height() > mDrawableRect.width() * mBitmap.getHeight()) {
            // Comparing cross products avoids dividing the aspect ratios. For example, a 100×50
            // bitmap in a 200×200 rect is the wider one, so scale = 200/50 = 4; the scaled width
            // of 400 overflows by 200, giving dx = −100.
            scale = mDrawableRect.height() / mBitmap.getHeight();
            dx = (mDrawableRect.width() - mBitmap.getWidth() * scale) * 0.5f;
            dy = 0;
        } else {
            scale = mDrawableRect.width() / mBitmap.getWidth();
            dx = 0;
            dy = (mDrawableRect.height() - mBitmap.getHeight() * scale) * 0.5f;
        }
        mShaderMatrix.setScale(scale, scale);
        // Translations are rounded to whole pixels by adding 0.5 before the int cast.
        mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    @ColorInt
    private int getStatusColor() {
        // NONE and any unlisted value fall through to transparent.
        switch (mStatus) {
            case Status.AVAILABLE:
                return Theme.getColorInt("@busy_lamp_available");
            case Status.BUSY:
                return Theme.getColorInt("@busy_lamp_busy");
            case Status.ERROR:
                return Theme.getColorInt("@busy_lamp_error");
            default:
                return Color.TRANSPARENT;
        }
    }
}
