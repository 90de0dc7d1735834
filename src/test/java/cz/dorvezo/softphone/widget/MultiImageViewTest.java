/*
 * Checks that a MultiImageView given an EventStream with two parties shows them as a single
 * BitmapDrawable that is 40 dp wide.
 */
package cz.dorvezo.softphone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.util.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiImageViewTest {
    @Test
    public void severalPartiesShowOneCombinedAvatar() {
        // The stream id is only a label here; what matters is the two parties added below.
        EventStream stream = new EventStream("chat:a1:group");
        stream.addStreamParty(new StreamParty("sip:alice@example.test"));
        stream.addStreamParty(new StreamParty("sip:bob@example.test"));
        MultiImageView view = new MultiImageView(RuntimeEnvironment.getApplication(), null);

        // The view receives the stream itself rather than a Drawable, and it builds the combined
        // avatar from the stream's parties.
        view.setImageDrawable(stream);

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        // The width is compared in pixels, so Units.dp converts the expected 40 dp for the test
        // device's density.
        assertEquals(Units.dp(40), ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
