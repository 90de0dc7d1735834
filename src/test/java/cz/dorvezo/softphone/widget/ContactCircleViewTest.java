/*
 * Checks that a ContactCircleView built in code, with no XML attributes, draws a bitmap given to
 * setBitmap. It borrows the red-bitmap and centre-pixel helpers of ShapedImageViewTest.
 */
package cz.dorvezo.softphone.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactCircleViewTest {
    @Test
    public void viewBuiltInCodeShowsItsAvatar() {
        ContactCircleView view = new ContactCircleView(RuntimeEnvironment.getApplication());
        view.setBitmap(ShapedImageViewTest.red());
        assertEquals(Color.RED, ShapedImageViewTest.centre(view));
    }
}
