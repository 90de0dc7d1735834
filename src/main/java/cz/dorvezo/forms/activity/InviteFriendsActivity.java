/*
 * Collects recipients and an invite message and sends invitations through the contacts service.
 * The screen can be opened with a preset number through startInviteActivity. onInviteButtonClicked
 * checks recipients, message and network, shows a non-cancelable progress dialog and starts the
 * invite; its callback runs processInvitation. That method hides the dialog and, depending on the
 * invitation mode, either shows a toast or hands the accepted invitees to the device SMS app with
 * the message as body, then finishes the screen. In "none" mode the message field is hidden, so
 * the text loaded from the theme is sent as is.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.AddressView;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.util.List;

public class InviteFriendsActivity extends SoftphoneActivity {

	/**
	 * Intent extra that holds one phone number to preselect as a recipient.
	 */
	public static final String PHONE_NUMBER = "phone_number";

	private AddressView mAddressView;
	private EditText mMessageTextView;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_layout);

		mAddressView = findViewById(R.id.addressView);
		mMessageTextView = findViewById(R.id.invite_message_text);

		mMessageTextView.setText(Theme.getString("@invite_message"));

		mAddressView.setOnBackClickListener(this::finish);
		mAddressView.setNextFocusDown(R.id.invite_message_text);
		// The number from the intent may be absent: the screen then starts with no recipient.
		String number = getIntent().getStringExtra(PHONE_NUMBER);
		if (number != null)
			mAddressView.addNumberToListRecipients(number, null);
		mAddressView.setAddressViewBackgroundColor(Theme.getColorInt("@toolbar_background"));

		// With the message field gone, focus moves from the address view to the address input
		// instead.
		if(SoftphoneGuiContext.instance().invitationMode.get().equals("none")) {
			mMessageTextView.setVisibility(View.GONE);
			mAddressView.setNextFocusDown(R.id.address_input);
		}

		// Created once and then shown or hidden for each send. hide() leaves it ready for a later
		// show().
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(Util.getFontSpannableString(getString(R.string.sending_invite)));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload the invite message from the theme, unless the user has written one
		if (TextUtils.isEmpty(mMessageTextView.getText()))
			mMessageTextView.setText(Theme.getString("@invite_message"));
	}

	public void onInviteButtonClicked(View w) {
		// Checks run in order: recipients, message, then connectivity. The first that fails shows
		// a long toast and nothing is sent.
		if(mAddressView.getRecipientsList().size() == 0)
			Toast.makeText(this,getString(R.string.add_invite_contacts),Toast.LENGTH_LONG).show();
		else if(TextUtils.isEmpty(mMessageTextView.getText())) {
			Toast.makeText(this, getString(R.string.enter_invite_message), Toast.LENGTH_LONG).show();
		} else if(Instance.Network.get() == Network.None) {
			Toast.makeText(this,getString(R.string.no_connectivity_message),Toast.LENGTH_LONG).show();
		} else {
			mProgressDialog.show();
			List<String> recipients = mAddressView.getRecipientsList();
			// The recipient list is copied into an array because invite takes a String[].
			String[] contactsArray  = new String[recipients.size()];
			recipients.toArray(contactsArray);
			Handle handle = Instance.Contacts.Smart.invite(contactsArray, mMessageTextView.getText().toString(), ((message, response) -> {
				processInvitation(message, response);
			}));
			// With a null handle the dialog is hidden at once so the screen is not left blocked.
			if (handle == null)
				mProgressDialog.hide();
		}
	}

	private void processInvitation(String status, Json.Array response) {
		mProgressDialog.hide();
		// Any mode other than "sms", including "none", only shows a confirmation toast.
		if (!SoftphoneGuiContext.instance().invitationMode.get().equals("sms")) {
			Toast.makeText(InviteFriendsActivity.this, getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
		} else {
			StringBuilder contacts = new StringBuilder();
			for (Json json : response) {
				Json.Dict entry = json.asDict();
				String entryStatus = entry.get("status").asString();
				// Only these three statuses count as accepted, and other entries are skipped.
				// Example: SENT for 111 and FAILED for 222 builds "111,", which is trimmed to
				// "111".
				if (entryStatus.equalsIgnoreCase("WAITING_FOR_SENDING") ||
						entryStatus.equalsIgnoreCase("SENT") ||
						entryStatus.equalsIgnoreCase("SENT_JUST_VIA_MOBILE")) {
					contacts.append(entry.get("invitee").asString());
					contacts.append(",");
				}
			}
			// Each invitee is followed by a comma, so a length above 1 means at least one was
			// added.
			if (contacts.length() > 1) {
				// Drops the trailing comma after the last invitee.
				contacts.delete(contacts.length() - 1, contacts.length());
				openSmsWindow(contacts.toString());
			}
		}
		// Runs in every branch, including when no SMS window was opened.
		finish();
	}

	private void openSmsWindow(String numbers)
	{
		if (!Utils.canSendSms())	{
			Toast.makeText(this, this.getString(R.string.device_donot_support_sms), Toast.LENGTH_LONG).show();
			return;
		}
		// An smsto: URI with comma-separated numbers addresses all recipients in one compose
		// screen.
		Uri uri = Uri.parse("smsto:" + numbers);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", mMessageTextView.getText().toString());
		startActivity(it);
	}

	/**
	 * Takes its context from AndroidUtil, so it can be called without an activity at hand.
	 */
	public static void startInviteActivity(String phoneNumber) {
		Context ctx = AndroidUtil.getContext();
		Intent intent = new Intent(ctx, InviteFriendsActivity.class);
		intent.putExtra(InviteFriendsActivity.PHONE_NUMBER, phoneNumber);
		ctx.startActivity(intent);
	}
}
