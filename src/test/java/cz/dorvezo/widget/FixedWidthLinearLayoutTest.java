/*
 * Checks that FixedWidthLinearLayout on a wide screen measures to its percentage share of the
 * screen width, or to maxWidthSize when that is smaller.
 */
package cz.dorvezo.widget;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FixedWidthLinearLayoutTest {
    private static int measuredWidth(FixedWidthLinearLayout layout) {
        // An exact width of 5000 px is far wider than an 800 dp screen, so any smaller measured
        // width comes from the layout's own cap.
        layout.measure(MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return layout.getMeasuredWidth();
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreenCapsTheWidthAtItsShareOrTheSmallerMaxWidthSize() {
        // The expected width is the screen's 800 dp times MAX_WIDTH_PERCENTAGE, converted to
        // pixels by Units.dp.
        assertEquals(Units.dp(800 * FixedWidthLinearLayout.MAX_WIDTH_PERCENTAGE),
                measuredWidth(new FixedWidthLinearLayout(RuntimeEnvironment.getApplication(), null)));
        // A maxWidthSize of 100px is smaller than the percentage share, so it becomes the width.
        assertEquals(100, measuredWidth(new FixedWidthLinearLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxWidthSize, "100px").build())));
    }
}
