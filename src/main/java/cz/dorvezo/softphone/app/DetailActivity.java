/*
 * Abstract screen that shows one contact: a header with avatar and name above a list whose rows
 * come from the subclass's adapter. onCreate asks the subclass for a DetailInfo and closes with a
 * toast if it or its contact is missing. It then sets up the toolbar and menu, builds the header
 * and hands it to the adapter from createAdapter. DetailInfo and its two inner subclasses take the
 * name and avatar from either a Contact or a QuickDialItem, and getPhotoDrawable picks between a
 * full-size bitmap, a round avatar and the default avatar.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public abstract class DetailActivity extends SoftphoneActivity implements Toolbar.OnMenuItemClickListener {
		
	private static final Log LOG = new Log(DetailActivity.class);
	private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;

	public static final int MENU_EDIT = 0;
	public static final int MENU_DELETE = 1;
	public static final int MENU_ADD = 2;
	public static final int MENU_INVITE = 3;

	/**
	 * Request codes for activities started for a result; REQUEST_ADD is used when launching the
	 * insert-contact screen.
	 */
	public static final int REQUEST_EDIT = 1001;
	public static final int REQUEST_ADD = 1002;

	private Toolbar mToolbar;
	private LayoutInflater mInflater;
	private DetailInfo mDetailInfo;

	DetailActivityAdapter mAdapter;

	public DetailInfo getDetailInfo() {
		return mDetailInfo;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public DetailActivityAdapter getAdapter() {
		return mAdapter;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * Non-static inner class, so each instance belongs to an activity and can reach its resources
	 * and fields. Subclasses supply the display name and the avatar's presence, size and bitmap.
	 */
	public abstract class DetailInfo {
		private Contact mContact;

		public Contact getContact() {
			return mContact;
		}

		public DetailInfo(Contact contact) {
			mContact = contact;
		}
		public abstract boolean hasAvatar();

		public abstract String getDisplayName();

		public abstract Pair<Integer,Integer> getAvatarSize();

		public abstract Bitmap getAvatarBitmap();

		/**
		 * Falls back to the default avatar when there is no avatar or its size is unknown (null).
		 */
		public Drawable getPhotoDrawable() {
			Drawable d;

			if (hasAvatar()) {
				Pair<Integer,Integer> size = getAvatarSize();

				if (size != null) {
					Bitmap bitmap = getAvatarBitmap();

					// Only an image larger than both the screen width and the header height is
					// shown as a plain BitmapDrawable. With values of 1080 and 600, a 1440x900
					// image is shown full, while an 800x900 image becomes a round AvatarDrawable.
					if (size.first > AndroidUtil.getScreenWidth() && size.second > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)) {
						d = new BitmapDrawable(getResources(), bitmap);
					} else {
						d = AvatarDrawable.getDrawableFromBitmap(bitmap);
					}
				} else {
					d = getDefaultPhotoDrawable();
				}
			} else {
				d = getDefaultPhotoDrawable();
			}
			return d;
		}

		private Drawable getDefaultPhotoDrawable() {
			return DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
		}

	}

	public class QuickdialDetailInfo extends DetailInfo {
		private QuickDialItem mQuickDialItem;

		/**
		 * The super call wraps the quick-dial name and URI in a new Contact, so code that reads
		 * getContact also works for quick-dial entries.
		 */
		public QuickdialDetailInfo(QuickDialItem quickDialItem) {
			super(Contact.create(null, quickDialItem.getDisplayName(), quickDialItem.getUri()));
			mQuickDialItem = quickDialItem;
		}

		@Override
		public boolean hasAvatar() {
			// An avatar is assumed whenever a file id is set. getAvatarSize below still returns
			// null for an empty id, which leads to the default avatar.
			return mQuickDialItem.getFileId() != null;
		}

		@Override
		public String getDisplayName() {
			return mQuickDialItem.getDisplayName();
		}

		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			String fileId = mQuickDialItem.getFileId();

			if (TextUtils.isEmpty(fileId))
				return null;
			else
				return DrawableUtil.getImageSize(new File(fileId));
		}

		@Override
		public Bitmap getAvatarBitmap() {
			return QuickDialUtil.loadLargePhoto(AndroidUtil.getContext(), mQuickDialItem);
		}
	}

	public class ContactDetailInfo extends DetailInfo {

		public ContactDetailInfo(Contact contact) {
			super(contact);
		}

		@Override
		public boolean hasAvatar() {
			// Avatar presence depends on the large photo path; size and bitmap are looked up by
			// contact id with the flag true.
			return getContact().getLargePhotoPath() != null;
		}

		@Override
		public String getDisplayName() {
			return getContact().getDisplayName();
		}

		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			return DrawableUtil.getAvatarSize(
					getContact().getContactId(),
					true);
		}

		@Override
		public Bitmap getAvatarBitmap() {
			return DrawableUtil.getContactPhoto(getContact().getContactId(), true);
		}
	}

	protected abstract DetailActivityAdapter createAdapter();

	protected abstract DetailInfo loadDetailInfo();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_activity);

		mDetailInfo = loadDetailInfo();

		// Without a contact the screen has nothing to show, so it reports an invalid contact and
		// closes before any view setup.
		if (mDetailInfo == null || mDetailInfo.getContact() == null) {
			AndroidUtil.toast(true, R.string.contact_invalid);
			finish();
			return;
		}

		mInflater = LayoutInflater.from(this);

		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setOnMenuItemClickListener(this);
		setupNavigationIcon();
		initializeMenu();

		// The header is inflated without a parent and later handed to the adapter, which shows it
		// as the list's first row.
		LinearLayout header = (LinearLayout) (LayoutInflater.from(this)).inflate(R.layout.detail_activity_header,null,false);
		initializeHeader(header);

		RecyclerView recyclerView = findViewById(R.id.info_listview);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

		mAdapter = createAdapter();
		// The header must be set before the RecyclerView asks the adapter for its first row.
		mAdapter.setHeaderView(header);

		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setNestedScrollingEnabled(true);

		//update list menu items
		invalidateOptionsMenu();

	}

	protected void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void initializeHeader(ViewGroup header) {
		Drawable avatarDrawable = mDetailInfo.getPhotoDrawable();
		// A round AvatarDrawable gets the circle layout; a full BitmapDrawable gets the
		// rectangular layout, whose text is then turned white.
		int layoutId = avatarDrawable instanceof AvatarDrawable ? R.layout.detail_activity_header_avatar_circle : R.layout.detail_activity_header_avatar_rect;

		View headerEntry = mInflater.inflate(layoutId, null);

		ImageView avatar = headerEntry.findViewById(R.id.contact_avatar);
		TextView displayName = headerEntry.findViewById(R.id.contact_name);
		displayName.setText(getDetailInfo().getDisplayName());
		avatar.setImageDrawable(avatarDrawable);
		header.addView(headerEntry,0);

		if (!(avatarDrawable instanceof AvatarDrawable)) {
			// text color is set explicitly for elements on custom background
			setTextColorRecursively(headerEntry, Color.WHITE);
		}
	}

	protected void performCallAction(Contact.Entry entry, DialActionSet actionSet) {
		if (entry == null) {
			LOG.fail("Cannot perform action with null entry!");
		} else {
			Utils.performCallAction(entry.cUri, actionSet, "detail_activity", null);
		}
	}

	protected void setupNavigationIcon() {

		mToolbar.setNavigationIcon(BACK_ICON);
		mToolbar.setNavigationContentDescription(AndroidUtil.getString(R.string.lbl_close));
		mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);

		Utils.setupTooltipForCloseIcon(mToolbar);
	}

	protected void initializeMenu() {

		// The menu is rebuilt from empty, so calling this again does not duplicate items. The add
		// button appears only for a fake contact while the address book is enabled.
		mToolbar.getMenu().clear();
		if (mDetailInfo.getContact().isFake() && ContactFilterHandler.isAddressBookEnabled()) {
			MenuItem add = mToolbar.getMenu().add(Menu.NONE,MENU_ADD,Menu.NONE,"");
			add.setIcon(Theme.getDrawable("@contact_add"));
			add.setTitle(Theme.getString("@contact_add"));
			MenuItemCompat.setShowAsAction(add, MenuItem.SHOW_AS_ACTION_ALWAYS);
			ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Only MENU_ADD is handled here; other ids return false.
		switch(item.getItemId()) {
			case MENU_ADD:
				Intent intent = Utils.getIntentToInsertContact(mDetailInfo.getDisplayName());
				startActivityForResult(intent, REQUEST_ADD);
				return true;
		}
		return false;
	}

	private View.OnClickListener mToolNavigationOnClickListener = v -> onBackPressed();

	/**
	 * Walks the view tree depth-first and sets the color on every TextView, searching ViewGroups
	 * through their children.
	 */
	public void setTextColorRecursively(View v, @ColorInt int color)
	{
		if (v instanceof TextView) {
			if (v.getId() == R.id.contact_label) {
				// if we have background drawable, the [stroke] should have the same color
				GradientDrawable backgroundDrawable = (GradientDrawable) v.getBackground().getConstantState().newDrawable(AndroidUtil.getResources()).mutate();
				backgroundDrawable.setStroke(Units.dp(1.0f), color);
				v.setBackground(backgroundDrawable);
			}

			((TextView) v).setTextColor(color);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setTextColorRecursively(vg.getChildAt(i), color);
			}
		}
	}

	protected Contact getContact() {
		return getDetailInfo().getContact();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
