/*
 * Supplies the rows of a contact detail list. The constructor flattens a Contact into ordered
 * typed entries (phones, emails, URLs, nickname, company, birthday, address, notes) and loads two
 * dial-action lists, the second for smart contacts. Binding splits into URI rows (phone, email,
 * URL), which are clickable and carry action buttons, and plain text rows. Each holder's gesture
 * detector maps single tap, double tap and long press to a DialActionSet and routes it to
 * performAction, which dials, composes mail or opens a web page.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder> {

	/**
	 * Stored in ContactEntry.type; the divider logic compares adjacent types, so entries of one
	 * type must stay next to each other in mEntries.
	 */
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_URL = 3;
	public static final int TYPE_COMPANY = 4;
	public static final int TYPE_ADDRESS = 5;
	public static final int TYPE_BIRTHDAY = 6;
	public static final int TYPE_NOTES = 7;
	public static final int TYPE_NICK_NAME = 8;

	/**
	 * Display order of rows; filled only in the constructor.
	 */
	private List<ContactEntry> mEntries;
	private Contact mContactData;
	private ArrayList<DialAction> mItemDialActions;
	/**
	 * Used instead of mItemDialActions for phone rows whose number is found among smart contacts.
	 */
	private ArrayList<DialAction> mSmartItemDialActions;
	private int mColorCode;

	public ContactDetailAdapter(Context context, Contact contact){
		super(context);
		mContactData = contact;

		mEntries = new ArrayList<>();

		mColorCode = Theme.getColor("@contact_detail_number_color");

		// For phones, data holds cUri (used for lookups and actions) while uri is the text shown
		// in the row.
		for (Contact.Entry phone : contact.getPhones()){
			mEntries.add(new ContactEntry(TYPE_PHONE, phone.cUri, phone.label, phone.uri));
		}

		for(Contact.Entry email : contact.getEmails()) {
			mEntries.add(new ContactEntry(TYPE_EMAIL, email.cUri, email.label));
		}

		//internet addresses
		for(Contact.Entry url : contact.getUrls()) {
			mEntries.add(new ContactEntry(TYPE_URL, url.cUri, url.label));
		}

		//other...
		List<String> companyList = new ArrayList<>();
		// Holds at most the single nickname, but goes through the same join as the company list.
		List<String> nickNameList = new ArrayList<>(2);

		String company = mContactData.getCompany();
		String jobTitle = mContactData.getJobTitle();
		String nickName = mContactData.getNickName();
		String department = mContactData.getDepartment();

		// The company is skipped when it equals the display name, so it is not repeated under the
		// heading.
		if (!TextUtils.isEmpty(company) && !TextUtils.equals(company, mContactData.getDisplayName())) {
			companyList.add(company);
		}

		if (!TextUtils.isEmpty(jobTitle)) {
			companyList.add(jobTitle);
		}

		if (!TextUtils.isEmpty(department)) {
			companyList.add(department);
		}

		if (!TextUtils.isEmpty(mContactData.getNickName())) {
			nickNameList.add(mContactData.getNickName());
		}

		if (!nickNameList.isEmpty()) {
			// Several values share one row, one per line; a job title and a department become a
			// single company row showing both, separated by a newline.
			String joinedString = TextUtils.join("\n", nickNameList);
			mEntries.add(new ContactEntry(TYPE_NICK_NAME, joinedString, null));
		}

		if (!companyList.isEmpty()) {
			String joinedString = TextUtils.join("\n", companyList);
			mEntries.add(new ContactEntry(TYPE_COMPANY, joinedString, null));
		}

		if(!TextUtils.isEmpty(mContactData.getBirthday()))
			mEntries.add(new ContactEntry(TYPE_BIRTHDAY, mContactData.getBirthday(), null));

		if(!TextUtils.isEmpty(mContactData.getAddress()))
			mEntries.add(new ContactEntry(TYPE_ADDRESS, mContactData.getAddress(), null));

		if(!TextUtils.isEmpty(mContactData.getNotes()))
			mEntries.add(new ContactEntry(TYPE_NOTES, mContactData.getNotes(), null));

		// Loaded once here, so changes to the configured actions after construction do not reach
		// this adapter.
		mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
		mSmartItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
	}

	@Override
	public EntryHolder onCreateEntryViewHolder(ViewGroup parent) {
		View v = mInflater.inflate(R.layout.contact_detail_row, parent, false);
		return new EntryHolder(v);
	}

	@Override
	protected void onBindEntryViewHolder(EntryHolder holder, int position) {
		ContactEntry data = mEntries.get(position);
		holder.entry = data;

		// Views are recycled, so each bind path sets clickability, flag visibility and actions
		// visibility again for its own row type; the number colour starts from the layout's.
		holder.phoneNumber.setTextColor(holder.itemView.getContext().getColor(R.color.contact_detail_number_color));
		if(isUriType(data))
			bindUriHolder(data, holder);
		else
			bindMiscHolder(data, holder);

		// A bottom divider is shown only when the next row's type differs. The last row never gets
		// one.
		boolean lastTypeGroup = position < mEntries.size() - 1 &&
				mEntries.get(position + 1).type != data.type;

		// For types [PHONE, PHONE, EMAIL], row 0 gets a top divider, row 1 a bottom divider, and
		// row 2 a top divider with no bottom one because it is last.
		boolean firstTypeGroup = position == 0 || mEntries.get(position - 1).type != data.type;
		holder.topDivider.setVisibility(firstTypeGroup ? View.VISIBLE : View.GONE);
		holder.bottomDivider.setVisibility(lastTypeGroup ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getEntriesCount() {
		return mEntries.size();
	}

	private void bindMiscHolder(ContactEntry data, EntryHolder holder) {
		// Plain rows show raw data, hide actions, keep the flag's space and ignore taps; the
		// heading comes from the type below.
		holder.phoneNumber.setText(data.data);
		holder.actionsView.setVisibility(View.GONE);
		holder.flagView.setVisibility(View.INVISIBLE);
		holder.itemView.setClickable(false);

		switch (data.type) {
			case TYPE_COMPANY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_company));
				break;
			case TYPE_ADDRESS:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_address));
				break;
			case TYPE_BIRTHDAY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_birthday));
				break;
			case TYPE_NOTES:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_notes));
				break;
			case TYPE_NICK_NAME:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_nick_name));
				break;
		}
	}

	private void bindUriHolder(ContactEntry data, EntryHolder holder) {
		// Phone, email and URL rows are clickable, so the holder's gesture detector can act on
		// them.
		holder.itemView.setClickable(true);
		String uri = data.data;
		switch (data.type) {
			case TYPE_PHONE:
				// Shows the display uri while lookups, actions and the flag use cUri held in data.
				holder.phoneNumber.setText(data.uri);
				holder.phoneLabel.setText(data.label);

				// A smart match overrides the default number colour set in onBindEntryViewHolder.
				boolean isSmartContact = Instance.Contacts.Smart.find(uri) != null;
				if(isSmartContact) {

					holder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
				}

				// Counts the contact's phones, not rows. A contact with one phone shows no action
				// buttons on it and relies on taps alone.
				if(mContactData.getPhones().size() < 2){
					holder.actionsView.setVisibility(View.GONE);
				}
				else{
					Utils.addActionViews(holder.actionsView, uri, isSmartContact, isSmartContact ? mSmartItemDialActions : mItemDialActions, mInflater, R.layout.contact_detail_list_action, isSmartContact ? Theme.getColorInt("@contact_smart") : mColorCode, "contact_detail_list");
				}

				// The flag comes from the resolved country code; with no drawable, the flag
				// becomes INVISIBLE so the row keeps its alignment.
				ResolvedPeerAddress destination = new ResolvedPeerAddress(uri);
				final Drawable flagDrawable = Utils.getSmartContactDrawable(destination.getCountryOlympicCode());

				if (flagDrawable != null) {
					holder.flagView.setImageDrawable(flagDrawable);
					holder.flagView.setVisibility(View.VISIBLE);
				} else {
					holder.flagView.setVisibility(View.INVISIBLE);
				}

				break;
			case TYPE_EMAIL:
				holder.phoneNumber.setText(uri);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.email));
				holder.flagView.setVisibility(View.INVISIBLE);
				addSingleActionView(holder.actionsView, R.drawable.ic_email_white_24px, v -> sendEmail(uri));
				break;
			case TYPE_URL:
				holder.phoneNumber.setText(uri);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.cd_website));
				holder.flagView.setVisibility(View.INVISIBLE);
				addSingleActionView(holder.actionsView, R.drawable.web, v -> openUrl(uri));
				break;
		}
	}

	/**
	 * Reuses the first child of a recycled actions layout, inflating one only when the layout is
	 * empty, and hides the others. A row that held three phone actions keeps child 0 as the single
	 * icon, with children 1 and 2 set to GONE.
	 */
	private void addSingleActionView(LinearLayout actionsView, @DrawableRes int iconResource, View.OnClickListener listener) {
		if (actionsView.getChildCount() == 0) {
			mInflater.inflate(R.layout.contact_detail_list_action, actionsView);
		}
		actionsView.setVisibility(View.VISIBLE);

		ImageView iconView = (ImageView) actionsView.getChildAt(0);
		iconView.setVisibility(View.VISIBLE);

		Drawable originalIcon = AndroidUtil.getDrawable(iconResource);
		iconView.setImageDrawable(originalIcon);
		DrawableUtil.setDrawableColor(originalIcon, mColorCode);
		iconView.setOnClickListener(listener);
		for (int i = 1; i < actionsView.getChildCount(); i++) {
			actionsView.getChildAt(i).setVisibility(View.GONE);
		}
	}

	/**
	 * A holder not yet bound has a null entry, and then nothing happens. Plain types fall through
	 * the switch untouched, and phones dial their cUri.
	 */
	private void performAction(ContactEntry data, DialActionSet set) {
		if(data == null)
			return;

		switch (data.type) {
			case TYPE_PHONE:
				Utils.performCallAction(data.data, set, "contact_detail", null);
				break;
			case TYPE_EMAIL:
				sendEmail(data.data);
				break;
			case TYPE_URL:
				openUrl(data.data);
				break;
		}
	}

	/**
	 * Wraps one DialAction into a set and skips non-URI entries before handing off to
	 * performAction.
	 */
	private void performCallActionForNumber(DialAction dialAction, ContactEntry data){
		if((data == null) || (!isUriType(data)))
			return;

		performAction(data, DialActionSet.dialActionSetForDialAction(dialAction));
	}

	private void sendEmail(String uri){
		if (uri == null) {
			return;
		}

		// SENDTO with a bare mailto: limits handlers to mail apps; the address travels in
		// EXTRA_EMAIL. If no app resolves, nothing starts.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {uri});

		Context context = AndroidUtil.getContext();
		if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(emailIntent);
		}
	}

	public void openUrl(String uri) {
		if (uri == null) {
			return;
		}

		if (uri.indexOf(':') < 0)
			uri = "http://" + uri;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		Context context = AndroidUtil.getContext();
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Decides both the bind path and whether performCallActionForNumber acts; unknown types count
	 * as plain.
	 */
	private boolean isUriType(ContactEntry data) {
		switch (data.type) {
			case TYPE_URL:
			case TYPE_PHONE:
			case TYPE_EMAIL:
				return true;

			case TYPE_BIRTHDAY:
			case TYPE_COMPANY:
			case TYPE_ADDRESS:
			case TYPE_NOTES:
			case TYPE_NICK_NAME:
			default:
				return false;
		}
	}

	/**
	 * Plain rows are built with the three-argument constructor, which sets uri to an empty string;
	 * only phone rows carry a real uri.
	 */
	public static class ContactEntry {
		public int type;
		public String data;
		private String label;
		private String uri;
		public ContactEntry(int type, String data, String label, String uri) {
			this.type = type;
			this.data = data;
			this.label = label;
			this.uri = uri;
		}

		public ContactEntry(int type, String data, String label) {
			this.type = type;
			this.data = data;
			this.label = label;
			this.uri = "";
		}
	}

	public class EntryHolder extends RecyclerView.ViewHolder {
		TextView phoneNumber;
		TextView phoneLabel;
		ImageView flagView;
		View topDivider;
		View bottomDivider;
		LinearLayout actionsView;
		/**
		 * Replaced on every bind so the gesture callbacks act on the row currently shown, not the
		 * one the holder was created for.
		 */
		ContactEntry entry;
		public EntryHolder(final View itemView) {
			super(itemView);
			phoneNumber = itemView.findViewById(R.id.txt_phone);
			phoneLabel = itemView.findViewById(R.id.txt_label);
			flagView = itemView.findViewById(R.id.flag);
			topDivider = itemView.findViewById(R.id.top_divider);
			bottomDivider = itemView.findViewById(R.id.bottom_divider);
			actionsView = itemView.findViewById(R.id.contact_actions);

			// Created once per holder and attached to the item view. Each gesture reads the
			// current entry and picks the matching DialActionSet; a long press always reports
			// itself as handled.
			new GestureDetector("Contact detail", new GestureDetector.GestureListener() {
				@Override
				public void onClick(View caller) {
					performAction(entry, DialActionSet.dialActionSetForSingleTap());
				}

				@Override
				public void onDoubleClick(View caller) {
					performAction(entry, DialActionSet.dialActionSetForDoubleTap());
				}

				@Override
				public boolean onLongClick(View caller) {
					performAction(entry, DialActionSet.dialActionSetForLongPress());
					return true;
				}
			}).setToView(itemView);
		}
	}

}
