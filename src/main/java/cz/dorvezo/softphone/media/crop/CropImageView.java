/*
 * Shows a bitmap turned by quarter turns and fitted into the view, with a crop frame kept as
 * fractions of the turned picture in mCrop. Call initialize first; until then drawing, touches and
 * getResult do nothing. Each draw rebuilds mMatrix and mImageRect in updateMatrix, and touch
 * handling relies on the mImageRect from the last draw. A touch down picks the edges or the inside
 * with findEdges, and each move passes its delta to drag as a fraction of the shown picture.
 * rotate turns the frame with the picture, so getResult can cut mCrop straight out of the turned
 * bitmap.
 */
package cz.dorvezo.softphone.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.Units;

/**
 * Shows a picture, turned by quarter turns, with a crop frame the user drags by its edges, corners
 * or inside. {@link #getResult()} cuts the framed part out of the turned picture.
 */
public class CropImageView extends View {
	/**
	 * Smallest frame width or height as a fraction of the turned picture; drag keeps the left edge
	 * at most right - 0.1, and the same for the other edges.
	 */
	private static final float MIN_CROP = 0.1f;
	private static final int MARGIN_DP = 16;
	private static final int TOUCH_SLOP_DP = 24;
	/**
	 * Bit flags combined in mDragEdges: a corner is two flags, such as LEFT | TOP = 3, while MOVE
	 * alone shifts the whole frame.
	 */
	private static final int LEFT = 1;
	private static final int TOP = 2;
	private static final int RIGHT = 4;
	private static final int BOTTOM = 8;
	private static final int MOVE = 16;

	@Nullable private Bitmap mBitmap;
	private int mInitialRotation;
	/**
	 * Clockwise turn in degrees, kept at 0, 90, 180 or 270 by normalize.
	 */
	private int mRotation;
	/** The frame within the turned picture, as fractions of its width and height. */
	private final RectF mCrop = new RectF(0, 0, 1, 1);
	/** The turned picture on screen. */
	private final RectF mImageRect = new RectF();
	/**
	 * Maps bitmap pixels to the screen; rebuilt by updateMatrix on every draw.
	 */
	private final Matrix mMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mDimPaint = new Paint();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Flags chosen on touch down, or 0 when no drag is going on.
	 */
	private int mDragEdges;
	/**
	 * Position of the previous touch event, so each move applies only the distance since then.
	 */
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mDimPaint.setColor(0x99000000);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(Units.dp(2));
	}

	/**
	 * Shows the picture turned clockwise by the orientation (degrees), framed whole.
	 */
	public void initialize(@NonNull Bitmap bitmap, int orientation) {
		mBitmap = bitmap;
		mInitialRotation = normalize(orientation);
		reset();
	}

	/**
	 * Back to the initial orientation with the whole picture framed.
	 */
	public void reset() {
		mRotation = mInitialRotation;
		mCrop.set(0, 0, 1, 1);
		invalidate();
	}

	/**
	 * Turns the picture, and the frame with it, by a multiple of 90 degrees (positive clockwise).
	 */
	public void rotate(int degrees) {
		// normalize keeps turns between 0 and 3, so -90 becomes 270 and gives three clockwise
		// quarter turns.
		int turns = normalize(degrees) / 90;
		for (int i = 0; i < turns; i++) {
			// A clockwise quarter turn moves the point (x, y) to (1 - y, x).
			mCrop.set(1 - mCrop.bottom, mCrop.left, 1 - mCrop.top, mCrop.right);
		}
		// Example: the left half (0, 0, 0.5, 1) after one turn is (0, 0, 1, 0.5), the top half.
		mRotation = normalize(mRotation + degrees);
		invalidate();
	}

	/**
	 * @return the framed part of the turned picture, or null without a picture
	 */
	@Nullable
	public Bitmap getResult() {
		if (mBitmap == null) {
			return null;
		}
		Matrix rotation = new Matrix();
		rotation.postRotate(mRotation);
		Bitmap turned = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), rotation, true);
		int width = turned.getWidth();
		int height = turned.getHeight();
		// right is clamped to at least left + 1, and bottom to top + 1, so the cut is at least one
		// pixel and inside the bitmap; a 1000 px wide picture with a frame from 0.25 to 0.75 gives
		// x 250 to 750.
		int left = clamp(Math.round(mCrop.left * width), 0, width - 1);
		int top = clamp(Math.round(mCrop.top * height), 0, height - 1);
		int right = clamp(Math.round(mCrop.right * width), left + 1, width);
		int bottom = clamp(Math.round(mCrop.bottom * height), top + 1, height);
		return Bitmap.createBitmap(turned, left, top, right - left, bottom - top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// updateMatrix fails when the view is too small to fit the picture inside the margins.
		if (mBitmap == null || !updateMatrix()) {
			return;
		}
		canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
		RectF frame = getFrame();
		// The strips above and below span the picture's width; the side strips span only the
		// frame's height, so the four never overlap.
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, frame.top, mDimPaint);
		canvas.drawRect(mImageRect.left, frame.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
		canvas.drawRect(mImageRect.left, frame.top, frame.left, frame.bottom, mDimPaint);
		canvas.drawRect(frame.right, frame.top, mImageRect.right, frame.bottom, mDimPaint);
		canvas.drawRect(frame, mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mImageRect stays empty until the first draw, so touches before it are ignored.
		if (mBitmap == null || mImageRect.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDragEdges = findEdges(event.getX(), event.getY());
				mLastX = event.getX();
				mLastY = event.getY();
				// A touch away from the frame is not taken, so the rest of that gesture goes
				// elsewhere.
				return mDragEdges != 0;
			case MotionEvent.ACTION_MOVE:
				// Example: 50 px across a picture shown 500 px wide moves the frame by 0.1.
				drag((event.getX() - mLastX) / mImageRect.width(), (event.getY() - mLastY) / mImageRect.height());
				mLastX = event.getX();
				mLastY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragEdges = 0;
				return true;
			default:
				return false;
		}
	}

	/** Fits the turned picture into the view, inside a margin left for grabbing the frame. */
	private boolean updateMatrix() {
		float margin = Units.dp(MARGIN_DP);
		RectF turned = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.setRotate(mRotation);
		mMatrix.mapRect(turned);
		// Rotating swaps width and height at 90 and 270 degrees. Example: margin 40 px, view 1080
		// x 1920, turned picture 4000 x 3000 gives min(0.25, 0.613) = 0.25, which shows it at 1000
		// x 750.
		float available = Math.min((getWidth() - 2 * margin) / turned.width(), (getHeight() - 2 * margin) / turned.height());
		if (available <= 0) {
			return false;
		}
		// Rotating about the origin leaves the picture at negative coordinates, so its top-left
		// corner is moved to 0,0 before scaling.
		mMatrix.postTranslate(-turned.left, -turned.top);
		mMatrix.postScale(available, available);
		// Centres the picture: for the example above, x = 40 and y = 585.
		float x = (getWidth() - turned.width() * available) / 2f;
		float y = (getHeight() - turned.height() * available) / 2f;
		mMatrix.postTranslate(x, y);
		mImageRect.set(x, y, x + turned.width() * available, y + turned.height() * available);
		return true;
	}

	@NonNull
	private RectF getFrame() {
		return new RectF(mImageRect.left + mCrop.left * mImageRect.width(), mImageRect.top + mCrop.top * mImageRect.height(),
				mImageRect.left + mCrop.right * mImageRect.width(), mImageRect.top + mCrop.bottom * mImageRect.height());
	}

	private int findEdges(float x, float y) {
		RectF frame = getFrame();
		float slop = Units.dp(TOUCH_SLOP_DP);
		// Touches farther than the slop outside the frame start no drag.
		if (x < frame.left - slop || x > frame.right + slop || y < frame.top - slop || y > frame.bottom + slop) {
			return 0;
		}
		int edges = 0;
		// The else branches prefer left over right and top over bottom when the frame is narrower
		// than twice the slop; a touch inside but away from every edge becomes MOVE.
		if (Math.abs(x - frame.left) < slop) edges |= LEFT;
		else if (Math.abs(x - frame.right) < slop) edges |= RIGHT;
		if (Math.abs(y - frame.top) < slop) edges |= TOP;
		else if (Math.abs(y - frame.bottom) < slop) edges |= BOTTOM;
		return edges != 0 ? edges : MOVE;
	}

	private void drag(float dx, float dy) {
		if (mDragEdges == MOVE) {
			// The delta is limited so the frame keeps its size and stays inside 0..1: with left at
			// 0.05, a dx of -0.1 becomes -0.05.
			dx = Math.max(-mCrop.left, Math.min(1 - mCrop.right, dx));
			dy = Math.max(-mCrop.top, Math.min(1 - mCrop.bottom, dy));
			mCrop.offset(dx, dy);
			return;
		}
		// findEdges never sets both LEFT and RIGHT, nor both TOP and BOTTOM, so each edge is
		// clamped against an opposite edge that does not move in the same step.
		if ((mDragEdges & LEFT) != 0) mCrop.left = clamp(mCrop.left + dx, 0, mCrop.right - MIN_CROP);
		if ((mDragEdges & RIGHT) != 0) mCrop.right = clamp(mCrop.right + dx, mCrop.left + MIN_CROP, 1);
		if ((mDragEdges & TOP) != 0) mCrop.top = clamp(mCrop.top + dy, 0, mCrop.bottom - MIN_CROP);
		if ((mDragEdges & BOTTOM) != 0) mCrop.bottom = clamp(mCrop.bottom + dy, mCrop.top + MIN_CROP, 1);
	}

	private static int normalize(int degrees) {
		// Truncates toward zero to whole quarter turns, then wraps into 0..270: -90 gives 270, 450
		// gives 90 and 100 gives 90.
		return ((degrees / 90) % 4 + 4) % 4 * 90;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
