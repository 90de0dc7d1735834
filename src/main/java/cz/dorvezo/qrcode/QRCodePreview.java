/*
 * Shows a camera preview in a single SurfaceView and starts the camera source only once a start
 * has been requested and the surface exists. start() stores the source and sets the request flag.
 * The surface callback and onLayout() each retry startIfReady(), so whichever of these happens
 * last starts the camera. onLayout() sizes the surface to the preview's aspect ratio, fitted
 * inside the container. release() drops the source and clears any pending request.
 */
package cz.dorvezo.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import cz.dorvezo.ali.AndroidUtil;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class QRCodePreview extends ViewGroup {

	private Context mContext;
	private SurfaceView mSurfaceView;
	private boolean mStartRequested;
	private boolean mSurfaceAvailable;
	private CameraSource mCameraSource;

	public QRCodePreview(Context context) {
		super(context);
		mContext = context;
		mStartRequested = false;
		mSurfaceAvailable = false;

		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(mSurfaceView);
	}

	public void start(CameraSource cameraSource) throws IOException {
		// Passing null stops the current source and then clears it, so no start is left pending.
		if (cameraSource == null)
			stop();

		mCameraSource = cameraSource;

		if (mCameraSource != null) {
			mStartRequested = true;
			startIfReady();
		}
	}

	public void stop() {
		if (mCameraSource != null)
			mCameraSource.stop();
	}

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
            mStartRequested = false;
        }
    }

    @SuppressLint("MissingPermission")
	private void startIfReady() throws IOException {
		if (mStartRequested && mSurfaceAvailable) {
			mCameraSource.start(mSurfaceView.getHolder());
			// The request is cleared only after start() returns, so a start that throws stays
			// pending and is retried on the next surface or layout event.
			mStartRequested = false;
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// 320x240 is used until the source reports a preview size.
		int width = 320;
		int height = 240;

		if (mCameraSource != null) {
			Size size = mCameraSource.getPreviewSize();
			if (size != null) {
				width = size.getWidth();
				height = size.getHeight();
			}
		}
		// Outside portrait the preview size is swapped.
		if (!isPortraitMode()) {
			int tmp = width;
			//noinspection SuspiciousNameCombination
			width = height;
			height = tmp;
		}

		int containerWidth = right - left;
		int containerHeight = bottom - top;
		int layoutWidth = containerWidth;
		// Fit to the container width.
		int layoutHeight = (int) ((float) containerWidth / height * width);

		// If the result is too tall, fit by height instead.
		if (layoutHeight > containerHeight) {
			layoutHeight = containerHeight;
			// Example: a 1920x1080 landscape container with a 640x480 preview swaps to 480x640,
			// and width fitting gives 1920/640*480 = 1440, which is taller than 1080, so the
			// result is 1440x1080; in a 1080x1920 portrait container it is 1080/480*640 = 1440,
			// giving 1080x1440.
			layoutWidth = (int) ((float) containerHeight / width * height);
		}

		// Every child is placed at the top-left corner with the same size; the constructor adds
		// only the surface view.
		for (int i = 0, n = getChildCount(); i < n; ++i)
			getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);

		try {
			// A layout pass may be the last missing condition, so the deferred start is retried
			// here.
			startIfReady();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isPortraitMode() {
		int orientation = AndroidUtil.
				getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Whichever arrives last, this callback or start(), actually starts the camera.
			mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes later start requests wait for a new surface.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        }
    }
}
