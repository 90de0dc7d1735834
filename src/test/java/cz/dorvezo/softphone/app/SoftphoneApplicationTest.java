/*
 * Checks that changes to two settings reach a registered listener only when the value changes and
 * are stored in each setting's own shared preferences file.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneApplicationTest {
    /**
     * Preferences file of the given name on the running application, in private mode.
     */
    private static SharedPreferences preferences(String name) {
        return SoftphoneApplication.instance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void settingChangesReachTheListenersOnce() {
        Instance.library = null;
        Application.start();
        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        List<String> heard = new ArrayList<>();
        // One listener, registered on two keys, records the name of each key it hears about.
        context.register(key -> heard.add(key.getName()), context.rebootStart, context.enableTaskerSupport);

        context.rebootStart.set(true);
        context.rebootStart.set(true);
        context.enableTaskerSupport.set(true);
        context.enableTaskerSupport.set(false);

        // Four sets give three calls: the second true on rebootStart changes nothing and is not
        // reported, while true then false on enableTaskerSupport are both reported.
        assertEquals(3, heard.size());
        // Each read uses the default opposite to the expected value, so a key that was never
        // written fails the assert.
        assertTrue(preferences("BOOT_RECEIVER_PREFERENCES").getBoolean("rebootStart", false));
        assertFalse(preferences("TASKER_SUPPORT_PREFERENCES").getBoolean("enableTaskerSupport", true));
    }
}
