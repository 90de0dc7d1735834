package cz.dorvezo.softphone.contact;

import cz.dorvezo.app.Activity;

/**
 * Picks the participants of a group chat; started by CreateManageGroupChatActivity with the
 * current list ("extra_participant_list") and answering with the new one.
 */
public class ContactPickerActivity extends Activity {
}
