package cz.dorvezo.softphone.keypad;

import android.widget.FrameLayout;

import cz.dorvezo.contact.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class T9ContactListAdapterTest {
    @Test
    public void contactWithoutIdIsBoundWithoutFailing() {
        T9ContactListAdapter adapter = new T9ContactListAdapter();
        adapter.addAll(Collections.singletonList(Contact.create(null, "Jane", "+420123")));
        T9ContactListAdapter.DataViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);

        adapter.onBindViewHolder(holder, 0);
    }
}
