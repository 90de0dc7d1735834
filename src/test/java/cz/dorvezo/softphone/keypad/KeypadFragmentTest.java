/*
 * Robolectric test of the keypad's contact suggestions. After a demo sign-in it types digits into
 * the keypad number field and reads the t9_contacts RecyclerView. It checks which contacts match
 * by name letters or by number, that picking a row fills the field with its number, and that an
 * unmatched query hides the list. It also checks that setContactQuery("") notifies observers while
 * the adapter is empty. row lays the list out before reading a child, because a RecyclerView has
 * no child views until it is laid out.
 */
package cz.dorvezo.softphone.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {
    /**
     * Measures and lays the list out in a 1000 by 1000 box so rows get bound as child views;
     * position indexes those children, so only rows that fit can be read.
     */
    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.contact_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.contact_phone)).getText();
    }

    @Test
    public void digitsShowMatchingContactsAndPickingOneFillsTheNumber() {
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("demo");
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView number = home.findViewById(R.id.keypad_number);
        RecyclerView t9 = home.findViewById(R.id.t9_contacts);

        // "227" spells "Car" (Carol Clark) on the keypad; "333" is in Alice's (two numbers) and Carol's
        number.setText("227");
        assertEquals(View.VISIBLE, t9.getVisibility());
        assertEquals(1, t9.getAdapter().getItemCount());
        assertEquals("Carol Clark +420333444555", row(t9, 0));
        number.setText("333");
        assertEquals(3, t9.getAdapter().getItemCount());
        assertEquals("Alice Adams +420111222333", row(t9, 0));

        // Clicking the first row copies its number into the field; 4444, which matches nothing,
        // then sets the list to GONE.
        t9.getChildAt(0).performClick();
        assertEquals("+420111222333", number.getText().toString());
        number.setText("4444");
        assertEquals(View.GONE, t9.getVisibility());

        // an emptied query clears the rows shown
        number.setText("333");
        // The observer records whether the adapter is empty at the moment onChanged fires. It is
        // registered after "333" has filled the list, so only the clearing call is seen.
        boolean[] cleared = {false};
        t9.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                cleared[0] = t9.getAdapter().getItemCount() == 0;
            }
        });
        ((T9ContactListAdapter) t9.getAdapter()).setContactQuery("");
        assertTrue(cleared[0]);
    }
}
