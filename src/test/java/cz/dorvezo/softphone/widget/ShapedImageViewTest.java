/*
 * Checks that ShapedImageView draws its image under both the circle and rounded-rectangle shapes,
 * and that replacing or clearing the drawable changes what is shown. red and centre are
 * package-visible helpers that ContactCircleViewTest also uses. red gives a solid red source
 * bitmap; centre lays a view out at 100 by 100 px, draws it onto an off-screen bitmap and reads
 * the middle pixel.
 */
package cz.dorvezo.softphone.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapedImageViewTest {
    static Bitmap red() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** The colour shown at the centre of the 100 px square view. */
    static int centre(android.view.View view) {
        // Layout gives the view its 100 px size before drawing. The pixel at (50, 50) lies inside
        // either shape, so the clipped corners never affect the result.
        view.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(50, 50);
    }

    @Test
    public void circleSetInCodeShowsTheImage() {
        ShapedImageView view = new ShapedImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(red());
        // Here the shape is set after layout and after the image, so it must apply to a view that
        // is already sized.
        view.layout(0, 0, 100, 100);
        view.setShape(ShapedImageView.Shape.Circle);
        assertEquals(Color.RED, centre(view));
    }

    @Test
    public void roundedRectangleShowsItsNewDrawableOrNone() {
        ShapedImageView view = new ShapedImageView(RuntimeEnvironment.getApplication(), null);
        // Here the shape comes before the image, the opposite order from the circle test.
        view.setShape(ShapedImageView.Shape.RoundedRectangle);
        view.setImageBitmap(red());
        assertEquals(Color.RED, centre(view));

        // Replacing the drawable must replace what is drawn; the earlier red bitmap must not
        // linger.
        view.setImageDrawable(new ColorDrawable(Color.BLUE));
        assertEquals(Color.BLUE, centre(view));
        view.setImageDrawable(null);
        // With no drawable, nothing is painted, and the pixel keeps the fresh bitmap's transparent
        // value.
        assertEquals(Color.TRANSPARENT, centre(view));
    }
}
