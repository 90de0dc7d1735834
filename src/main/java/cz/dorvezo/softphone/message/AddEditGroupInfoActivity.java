package cz.dorvezo.softphone.message;

import cz.dorvezo.softphone.app.SoftphoneActivity;

/**
 * Edits one text of a group chat (its name or description); started by CreateManageGroupChatActivity
 * with "extra_info_type", "extra_info" and "LABEL".
 */
public class AddEditGroupInfoActivity extends SoftphoneActivity {
}
