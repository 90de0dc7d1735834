package cz.dorvezo.softphone.media;

import android.graphics.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

/**
 * Builds the camera preview use case for a TextureView and keeps the view's picture upright: the
 * camera delivers frames in the sensor's orientation, so the view turns them back by the display's
 * rotation whenever its layout changes.
 */
public final class AutoFitPreviewBuilder
{
	// One shared listener, so building again for the same view does not add another.
	private static final View.OnLayoutChangeListener TRANSFORM_UPDATER =
			(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateTransform((TextureView) v);

	private AutoFitPreviewBuilder()
	{
	}

	/**
	 * @return the preview use case of the configuration, shown in the view
	 */
	@NonNull
	public static Preview build(@NonNull PreviewConfig config, @NonNull TextureView view)
	{
		Preview preview = new Preview(config);
		// Removing before adding keeps the shared listener on the view only once, however often
		// build is called.
		view.removeOnLayoutChangeListener(TRANSFORM_UPDATER);
		view.addOnLayoutChangeListener(TRANSFORM_UPDATER);
		// A view that is already laid out gets no new layout change, so the transform is applied
		// now.
		updateTransform(view);
		return preview;
	}

	private static void updateTransform(@NonNull TextureView view)
	{
		Display display = view.getDisplay();
		// A view not attached to a window has no display. Its transform waits for the next layout
		// change.
		if (display == null)
		{
			return;
		}
		Matrix matrix = new Matrix();
		// Turns the picture back about the view's centre. For example, ROTATION_90 gives -90
		// degrees.
		matrix.postRotate(-rotationDegrees(display.getRotation()), view.getWidth() / 2f, view.getHeight() / 2f);
		view.setTransform(matrix);
	}

	private static int rotationDegrees(int rotation)
	{
		switch (rotation)
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			// ROTATION_0, and any other value, means no turn.
			default:
				return 0;
		}
	}
}
