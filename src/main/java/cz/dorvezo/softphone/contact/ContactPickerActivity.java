package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.AddressView;
import cz.dorvezo.softphone.message.data.Participant;

import java.util.ArrayList;

/**
 * Picks the participants of a group chat; started by CreateManageGroupChatActivity with the
 * current list ("extra_participant_list") and answering with the new one. Participants are typed
 * or picked from the contacts, as a message's recipients are.
 */
public class ContactPickerActivity extends Activity {
    public static final String EXTRA_PARTICIPANT_LIST = "extra_participant_list";

    private AddressView mAddressView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        mAddressView = findViewById(R.id.address_view);
        // Back ends without setResult, so the caller gets RESULT_CANCELED and keeps its list.
        mAddressView.setOnBackClickListener(this::finish);
        ArrayList<Participant> participants = getIntent().getParcelableArrayListExtra(EXTRA_PARTICIPANT_LIST);
        // A missing extra starts with no participants.
        for (Participant participant : participants != null ? participants : new ArrayList<Participant>()) {
            Contact contact = participant.getContact();
            // A participant whose number position lies outside its contact's phones is left out
            // rather than failing.
            if (participant.getNumberPosition() >= 0 && participant.getNumberPosition() < contact.getPhones().size()) {
                mAddressView.addNumberToListRecipients(contact.getPhones().get(participant.getNumberPosition()).uri, contact);
            }
        }
        findViewById(R.id.done_btn).setOnClickListener(v -> done());
    }

    private void done() {
        // Text still in the address field counts as typed participants.
        mAddressView.clearFocus();
        ArrayList<Participant> participants = new ArrayList<>();
        for (String address : mAddressView.getRecipientsList()) {
            // The address itself names the participant; the group matches it to a contact.
            participants.add(new Participant(Contact.create(null, address, address), 0));
        }
        // The result replaces the whole list, so participants removed in the view are absent from
        // it.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_PARTICIPANT_LIST, participants));
        finish();
    }
}
