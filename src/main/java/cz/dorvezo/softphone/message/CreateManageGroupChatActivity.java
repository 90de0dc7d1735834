/*
 * Runs one screen that either composes a new group chat or shows and manages an existing one,
 * chosen by whether the intent carries a stream key. The screen's rows live in mItems as GroupItem
 * entries, and ParticipantAdapter draws each one by its view type from a single shared layout.
 * Participants come back from ContactPickerActivity, and name or description edits come back from
 * AddEditGroupInfoActivity, both through onActivityResult by request code. Changes to an existing
 * group go through asynchronous Instance.GroupManagement calls that show the progress dialog, and
 * their callbacks rebuild the rows. A picked avatar (the inherited mPhoto) is written to app
 * storage first and sent as a file path.
 */
package cz.dorvezo.softphone.message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.messaging.GroupChatAvatar;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.softphone.app.AvatarManipActivity;
import cz.dorvezo.softphone.contact.ContactPickerActivity;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

public class CreateManageGroupChatActivity extends AvatarManipActivity
{
	/**
	 * Intent extra with the key of the group's event stream; when it is missing or empty the
	 * screen composes a new group instead.
	 */
	public static final String EXTRA_STREAM_KEY = "extra_stream_key";
	/**
	 * Result extra set to true by finishActivity after the user has left or deleted the group.
	 */
	public static final String EXTRA_LEAVE_GROUP = "extra_leave_group";
	public static final int REQUEST_CODE_ADD_PARTICIPANTS = 1001;
	public static final int REQUEST_CODE_EDIT_GROUP_NAME = 1002;
	public static final int REQUEST_CODE_EDIT_GROUP_DESCRIPTION = 1003;
	private ImageView mGroupChatPhoto;
	private FloatingActionButton mAddButton;
	private RecyclerView mParticipantsListView;
	/**
	 * Picker selection while composing; each participant GroupItem stores an index into this list.
	 * It is also handed back to the picker as the current selection.
	 */
	private ArrayList<Participant> mParticipantList;
	/**
	 * Rows shown by the adapter. Composing keeps the name row at index 0 and the count row at
	 * index 1. An existing group keeps the description at 0, the count at 1, then participants,
	 * then one leave or delete row.
	 */
	private List<GroupItem> mItems;
	private ParticipantAdapter mParticipantAdapter;
	private String mStreamKey;
	private EventStream mEventStream;
	private CollapsingToolbarLayout mCollapsingToolbarLayout;
	private Toolbar mToolbar;
	private ImageView mChatAvatarView;
	/**
	 * Photo file written by saveNewPhotoIfAny that has not been sent yet; deletePhotoPath removes
	 * it once the server accepts the change.
	 */
	private File mNewPhotoPath;
	private ProgressDialog mProgressDialog;
	private int mCardViewMarginTop;
	/**
	 * Item id of the only context menu action, which removes the member on the pressed row.
	 */
	private static final int GROUP_MEMBER_DELETE = 0;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling here keeps a shown dialog, hidden or not, from outliving its window.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group_chat);
		mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
		mToolbar = findViewById(R.id.toolbar);
		mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
		mParticipantsListView = findViewById(R.id.participant_list);
		mGroupChatPhoto = findViewById(R.id.group_chat_photo);
		mAddButton = findViewById(R.id.add_button);
		mChatAvatarView = findViewById(R.id.group_chat_photo);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.please_wait));
		mProgressDialog.setIndeterminate(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		mParticipantsListView.setLayoutManager(layoutManager);
		mParticipantAdapter = new ParticipantAdapter();
		mParticipantsListView.setAdapter(mParticipantAdapter);
		mCardViewMarginTop = AndroidUtil.getDimension(R.dimen.group_card_view_margin_top);

		// An empty or missing key means composing mode; the same test is repeated in
		// onCreateOptionsMenu.
		boolean newGroup = TextUtils.isEmpty(mStreamKey);
		Integer themeColor = Theme.getColor("@toolbar_background_color");
		mCollapsingToolbarLayout.setContentScrimColor(themeColor);
		mCollapsingToolbarLayout.setBackgroundColor(themeColor);
		mGroupChatPhoto.setBackgroundColor(themeColor);

		if(!newGroup) {
			// If the stream cannot be loaded the activity finishes and returns at once, because
			// the code below calls methods on mEventStream for existing groups.
			mEventStream = EventStream.load(mStreamKey);
			if (mEventStream != null) {
				updateParticipantsList();
				updateListView();
			} else {
				finish();
				return;
			}
		} else {
			clearItemList();
			// A new group starts with only the name row.
			mItems.add(new GroupItem(null, null, GroupItem.GROUP_NAME));
			updateListView();
		}
		// The title becomes the default new-group text, and the name field's watcher later
		// replaces it with the typed name.
		String screenName = newGroup ? getString(R.string.new_group) : MessageUtil.getChatName(mEventStream);
		mCollapsingToolbarLayout.setTitle(screenName);

		// isAdmin is always true while composing, so the add button shows then; for an existing
		// group it shows only when the user's own party is an admin.
		if(isAdmin()) {
			mAddButton.show();
		} else {
			mAddButton.hide();
		}

		if(!newGroup) {
			// An existing avatar file is decoded straight into the header image; a photo picked
			// later replaces it in onCreateAvatarSuccess.
			String avatarPath = mEventStream.getAvatarPath();
			if (!TextUtils.isEmpty(avatarPath)) {
				Bitmap photo = BitmapFactory.decodeFile(avatarPath);
				mChatAvatarView.setImageBitmap(photo);
			}
		}

		mChatAvatarView.setOnClickListener(view -> createAvatarPhoto());
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		Objects.requireNonNull(menu, "menu");
		getMenuInflater().inflate(R.menu.new_group_chat_menu, menu);
		// Done appears only while composing; add and edit appear only for an existing group whose
		// user is an admin.
		boolean newGroup = TextUtils.isEmpty(mStreamKey);
		MenuItem item = menu.findItem(R.id.action_done);
		item.setVisible(newGroup);
		item = menu.findItem(R.id.action_add);
		item.setVisible(!newGroup && isAdmin());
		item = menu.findItem(R.id.action_edit);
		item.setVisible(!newGroup && isAdmin());
		ViewUtil.API.applyFontToMenu(menu, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		Objects.requireNonNull(item, "item");
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_done) {
			// Nothing happens unless the list is showing at least one row.
			int count = mParticipantsListView.getChildCount();
			if(count >= 1) {
				String name = getTypedGroupName();
				// More than one row means at least the count row follows the name row, which
				// onActivityResult adds only after participants were picked.
				if (mItems != null && mItems.size() > 1) {
					mProgressDialog.show();
					// The photo is saved before getAvatarPath reads mNewPhotoPath. With no stream
					// loaded, the avatar is this new file or nothing.
					mNewPhotoPath = saveNewPhotoIfAny();
					File avatarPath = getAvatarPath();
					String accountId = Instance.Registration.getDefaultAccountId();
					GroupChatProperties properties = new GroupChatProperties();
					updateAvatarProperties(properties, avatarPath);
					ArrayList<StreamParty> participantList = new ArrayList<>();
					// Only participant rows become members, so the name and count rows are
					// skipped.
					for (GroupItem groupItem : mItems) {
						if (groupItem.getViewType() == GroupItem.PARTICIPANT) {
							participantList.add(groupItem.getStreamParty());
						}
					}
					// The name may be null when nothing was typed or the field still showed the
					// default title.
					properties.name = name;
					GroupChatMetadata groupChatMetadata = new GroupChatMetadata();
					groupChatMetadata.members = participantList;
					groupChatMetadata.properties = properties;
					// The result arrives in onCreateGroupChatResult, which hides the dialog shown
					// above.
					Instance.GroupManagement.createGroupChat(accountId, groupChatMetadata,
							this::onCreateGroupChatResult);
				} else {
					Toast.makeText(this, R.string.group_please_add_participants, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.action_edit) {
			// Edits the current name. startEditInfoActivity does nothing for non-admins, and the
			// result returns under REQUEST_CODE_EDIT_GROUP_NAME.
			startEditInfoActivity(mEventStream.getAttribute("name"),
					R.string.group_name_header, GroupItem.GROUP_NAME, REQUEST_CODE_EDIT_GROUP_NAME);
		} else if (id == R.id.action_add) {
			this.onAddParticipantsClicked(null);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id holds the row's adapter position, stored there by onCreateContextMenu when
		// it built the menu.
		int position = item.getGroupId();
		switch (item.getItemId()) {
			case GROUP_MEMBER_DELETE:
				// While composing, removal is local only: the row, its picker entry and the count
				// all change in memory.
				if (mEventStream == null) {
					GroupItem groupItem = mItems.remove(position);
					int removedPosition = groupItem.getParticipantPosition();
					mParticipantList.remove(removedPosition);
					// keep the remaining items pointing at the right entries of the shortened list
					for (GroupItem other : mItems) {
						if (other.getViewType() == GroupItem.PARTICIPANT && other.getParticipantPosition() > removedPosition) {
							other.setParticipantPosition(other.getParticipantPosition() - 1);
						}
					}
					// Rows beyond name and count mean participants remain, so the count is
					// refreshed. For example, name, count and two participants become name, count
					// and one participant (three rows), and the count reads 1. Removing the last
					// participant leaves two rows, so the count row at index 1 is dropped.
					if(mItems.size() > 2) {
						int participantCount = 0;
						for (GroupItem row : mItems){
							if(row.getViewType() == GroupItem.PARTICIPANT){
								participantCount++;
							}
						}
						mItems.get(1).setViewText(AndroidUtil.getString(R.string.participants_count, participantCount));
					} else {
						mItems.remove(1);
					}
					mParticipantAdapter.notifyDataSetChanged();
				} else {
					// For an existing group the participant position is the stream party index,
					// and removeMember rebuilds the rows once the server confirms.
					removeMember(mItems.get(position).getParticipantPosition(), false);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onAddParticipantsClicked(View view) {
		Intent intent = new Intent(this, ContactPickerActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.group_add_participants));
		intent.putExtra("extra_add_participants", true);
		intent.putParcelableArrayListExtra(ContactPickerActivity.EXTRA_PARTICIPANT_LIST, mParticipantList);
		startActivityForResult(intent, REQUEST_CODE_ADD_PARTICIPANTS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results from either picker or editor are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_ADD_PARTICIPANTS) {
				String accountId = Instance.Registration.getDefaultAccountId();
				mParticipantList = new ArrayList<>();
				// The whole selection is replaced with the picker's list, not merged into the old
				// one.
				mParticipantList.addAll(intent.getParcelableArrayListExtra(ContactPickerActivity.EXTRA_PARTICIPANT_LIST));
				if(mEventStream == null) {
					// The composing list is rebuilt from scratch each time, keeping the typed name
					// unless it is still the default title; the name is read before the list goes.
					String name = getTypedGroupName();
					clearItemList();
					mItems.add(new GroupItem(null, getString(R.string.new_group).equals(name) ?
							null : name, GroupItem.GROUP_NAME));
					// The count uses the full picker list, including entries skipped below for
					// having no chosen number.
					mItems.add(new GroupItem(null, AndroidUtil.getString(R.string.participants_count, mParticipantList.size()), GroupItem.MEMBER_COUNT));
					for(int i = 0; i < mParticipantList.size(); i++){
						Participant participant = mParticipantList.get(i);
						// A negative number position means no number was chosen, so no row is
						// added. The index i is still stored, so rows keep pointing at the right
						// picker entries.
						if (participant.getNumberPosition() >= 0) {
							StreamParty streamParty = getStreamParty(participant.getContact(), participant.getNumberPosition(), accountId);
							GroupItem item = new GroupItem(streamParty, null, GroupItem.PARTICIPANT);
							item.setParticipantPosition(i);
							mItems.add(item);
						}
					}
					updateListView();
				} else if(mParticipantList.size() > 0) {
					mProgressDialog.show();
					StreamParty[] streamParties = new StreamParty[mParticipantList.size()];
					for (int i = 0; i < mParticipantList.size(); i++) {
						Participant participant = mParticipantList.get(i);
						if (participant.getNumberPosition() >= 0) {
							// Array slot i matches picker entry i.
							streamParties[i] = getStreamParty(participant.getContact(), participant.getNumberPosition(), accountId);
						}
					}
					Instance.GroupManagement.addMembers(accountId, mEventStream, streamParties, added -> {
						mProgressDialog.hide();
						if(added){
							updateParticipantsList();
							updateListView();
						}
					});
				}
			} else if (requestCode == REQUEST_CODE_EDIT_GROUP_NAME) {
				// An empty result is dropped, so the name cannot be cleared this way. The current
				// description is sent unchanged with the new name.
				if(intent == null || TextUtils.isEmpty(intent.getStringExtra(AddEditGroupInfoActivity.EXTRA_INFO))) {
					return;
				}
				updateGroupProperties(intent.getStringExtra(AddEditGroupInfoActivity.EXTRA_INFO),
						mEventStream.getAttribute("description"));
			} else if (requestCode == REQUEST_CODE_EDIT_GROUP_DESCRIPTION) {
				// Same for the description: an empty result is dropped, and the current name is
				// sent unchanged.
				if(intent == null || TextUtils.isEmpty(intent.getStringExtra(AddEditGroupInfoActivity.EXTRA_INFO))){
					return;
				}
				updateGroupProperties(mEventStream.getAttribute("name"),
						intent.getStringExtra(AddEditGroupInfoActivity.EXTRA_INFO));
			}
		}
	}

	/**
	 * Reads the name typed into the name row, item 0 while a group is being composed, wherever the
	 * list is scrolled. Returns null when there is no name row or nothing was typed.
	 */
	private String getTypedGroupName(){
		String name = null;
		// Any first row other than the name row, as for an existing group, yields null.
		if(mItems != null && mItems.size() > 0 && mItems.get(0).getViewType() == GroupItem.GROUP_NAME) {
			name = mItems.get(0).getViewText();
		}
		return name;
	}

	/**
	 * Rebuilds every row for an existing group from the event stream, so it runs after each
	 * confirmed change to the members.
	 */
	private void updateParticipantsList() {
		clearItemList();
		int participantCount = mEventStream.getStreamPartyCount();
		mItems.add(new GroupItem(null, getGroupDescription(), GroupItem.GROUP_DESC));
		mItems.add(new GroupItem(null, AndroidUtil.getString(R.string.participants_count, participantCount), GroupItem.MEMBER_COUNT));
		for(int i = 0; i < participantCount; i++){
			StreamParty streamParty = mEventStream.getStreamParty(i);
			GroupItem item = new GroupItem(streamParty, null, GroupItem.PARTICIPANT);
			item.setParticipantPosition(i);
			mItems.add(item);
		}
		// A found own party means the user can leave the group; without one the last row offers to
		// delete it.
		int streamPartyPosition = getMyStreamPartyIndex();
		mItems.add(new GroupItem(null, null, streamPartyPosition >= 0 ? GroupItem.LEAVE_GROUP : GroupItem.DELETE_GROUP));
	}

	/**
	 * Creates the list on first use and afterwards clears it, so the adapter, which reads mItems,
	 * keeps seeing the same list object.
	 */
	private void clearItemList() {
		if(mItems == null) {
			mItems = new ArrayList<>();
		} else {
			mItems.clear();
		}
	}

	private void updateListView() {
		int size = mItems.size();
		// An empty row list hides the list view entirely.
		mParticipantsListView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
		mParticipantAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the inherited mPhoto into the group photos folder under app files as JPEG at quality
	 * 95. The file name is built from the current time in hex. Returns null when no photo was
	 * picked.
	 */
	private File saveNewPhotoIfAny() {
		File file = null;
		if (mPhoto != null) {
			File dirs = new File(AndroidUtil.getContext().getFilesDir().getAbsolutePath(), AndroidUtil.getString(R.string.file_group_photos));
			file = new File(dirs, getString(R.string.captured_image_name, Long.toHexString(System.currentTimeMillis())));
			try {
				dirs.mkdirs();
				try (FileOutputStream stream = new FileOutputStream(file)) {
					mPhoto.compress(Bitmap.CompressFormat.JPEG, 95, stream);
				}
			} catch (IOException error) {
			}
		}
		return file;
	}

	private void deletePhotoPath() {
		if(mNewPhotoPath != null && mNewPhotoPath.exists()){
			mNewPhotoPath.delete();
		}
		mNewPhotoPath = null;
	}

	private File getAvatarPath() {
		// A newly saved photo wins. Without one, the stream's current avatar file is reused, so
		// property updates keep the existing avatar. Otherwise the result is null.
		String currentAvatar = mEventStream != null ? mEventStream.getAvatarPath() : null;
		return mNewPhotoPath == null && !TextUtils.isEmpty(currentAvatar) ?
				new File(currentAvatar) : mNewPhotoPath;
	}

	/**
	 * With a null path the properties carry no avatar; otherwise the path, MIME type and checksum
	 * all describe the same file.
	 */
	private void updateAvatarProperties(GroupChatProperties properties, File avatarPath) {
		if(avatarPath == null){
			return;
		}
		GroupChatAvatar avatar = new GroupChatAvatar();
		avatar.path = avatarPath.getAbsolutePath();
		avatar.contentType = MediaUtils.getMimeType(avatarPath);
		avatar.checksum = Utils.getAvatarChecksum(avatarPath.getAbsolutePath());
		properties.avatar = avatar;
	}

	/**
	 * Sends both fields each time, so callers pass the current value of the one that is not
	 * changing. The avatar goes along whenever one exists.
	 */
	private void updateGroupProperties(String groupName, String description) {
		mProgressDialog.show();
		mNewPhotoPath = saveNewPhotoIfAny();
		File avatarPath = getAvatarPath();
		String accountId = Instance.Registration.getDefaultAccountId();
		GroupChatProperties properties = new GroupChatProperties();
		updateAvatarProperties(properties, avatarPath);
		properties.name = groupName;
		properties.description = description;
		Instance.GroupManagement.updateGroupChat(accountId, mEventStream, properties, updated -> {
			mProgressDialog.hide();
			if(updated) {
				// The sent photo copy is deleted only on success, so a failed update leaves it on
				// disk until the next attempt.
				deletePhotoPath();
				mCollapsingToolbarLayout.setTitle(mEventStream.getAttribute("name"));
				// Row 0 of an existing group is the description row, so this shows the description
				// as now stored on the stream.
				mItems.get(0).setViewText(getGroupDescription());
				mParticipantAdapter.notifyDataSetChanged();
			}
		});
	}

	private String getGroupDescription() {
		// With no stream or no description, the prompt text inviting the user to add one is shown
		// instead.
		return mEventStream == null || TextUtils.isEmpty(mEventStream.getAttribute("description")) ?
				getString(R.string.group_add_desc) :
				mEventStream.getAttribute("description");
	}

	/**
	 * Callback for createGroupChat. On success it opens the new chat by its stream key and closes
	 * this screen; on failure it stays so the user can retry.
	 */
	private void onCreateGroupChatResult(boolean status, String streamKey) {
		mProgressDialog.hide();
		if(status){
			deletePhotoPath();
			Intent chatDetailIntent = new Intent(this, MessageDetailActivity.class);
			chatDetailIntent.putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, streamKey);
			startActivity(chatDetailIntent);
			finish();
		} else {
			Toast.makeText(this, R.string.unable_to_create_group, Toast.LENGTH_LONG).show();
		}
	}

	private void startEditInfoActivity(String value, int nameResId, int infoType, int requestCode){
		// Non-admins get no editor; the description row's click handler reaches here too.
		if(!isAdmin()){
			return;
		}
		Intent intent = new Intent(this, AddEditGroupInfoActivity.class);
		intent.putExtra("extra_info_type", infoType);
		intent.putExtra(AddEditGroupInfoActivity.EXTRA_INFO, value);
		// The label is passed as the decimal string of the string resource id.
		intent.putExtra("LABEL", String.valueOf(nameResId));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reports to the caller that the group was left or deleted, then closes the screen.
	 */
	private void finishActivity()
	{
		Intent resultData = new Intent();
		resultData.putExtra(EXTRA_LEAVE_GROUP, true);
		setResult(RESULT_OK, resultData);
		finish();
	}

	/**
	 * Removes the stream party at position. With finish true, as when leaving, the screen closes
	 * on success; otherwise the rows are rebuilt. A failed removal only hides the dialog.
	 */
	private void removeMember(int position, boolean finish){
		mProgressDialog.show();
		Instance.GroupManagement.removeMembers(Instance.Registration.getDefaultAccountId(), mEventStream,
				new int[]{position}, updated -> {
			mProgressDialog.hide();
			if(updated){
				if(finish){
					finishActivity();
				} else {
					updateParticipantsList();
					updateListView();
				}
			}
		});
	}

	/**
	 * Returns the index of the first party whose isMe attribute is non-empty, or -1 when there is
	 * none or no stream is loaded.
	 */
	private int getMyStreamPartyIndex()
	{
		if (mEventStream != null) {
			for (int i = 0; i < mEventStream.getStreamPartyCount(); i++) {
				StreamParty streamParty = mEventStream.getStreamParty(i);
				String isMe = streamParty.getAttribute("isMe");
				if (!TextUtils.isEmpty(isMe)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * True while composing. For an existing group it is true only when a party has a non-empty
	 * isMe attribute and MessageUtil reports it as an admin.
	 */
	private boolean isAdmin()
	{
		if (mEventStream == null) {
			return true;
		}
		for (int i = 0; i < mEventStream.getStreamPartyCount(); i++) {
			StreamParty streamParty = mEventStream.getStreamParty(i);
			String isMe = streamParty.getAttribute("isMe");
			boolean adminOfGroup = MessageUtil.isAdminOfGroup(streamParty);
			if (!TextUtils.isEmpty(isMe) && adminOfGroup) {
				return true;
			}
		}
		return false;
	}

	private StreamParty getStreamParty(Contact contact, int pos, String accountId)
	{
		// A fake contact supplies its display name as the URI; otherwise pos selects one of the
		// contact's phone entries.
		String uri = contact.isFake() ? contact.getDisplayName() : contact.getPhones().get(pos).uri;
		StreamParty party = new StreamParty(uri);
		party.match(accountId);
		return party;
	}

	public void onLeaveGroupClicked(View view) {
		// The own index is read when the button is tapped and captured by the OK handler below.
		int streamPartyPosition = getMyStreamPartyIndex();
		int id = streamPartyPosition >= 0 ? R.string.group_leave_desc : R.string.group_del_desc;
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.group_leave_msg)
				.setMessage(id)
				.setPositiveButton(R.string.ok, (dialog, button) -> {
					// A member leaves by removing its own party on the server. Without an own
					// party the stream is removed locally, and the caller is told the same way.
					if(streamPartyPosition >= 0){
						removeMember(streamPartyPosition, true);
					}  else {
						Instance.Events.remove(mEventStream);
						finishActivity();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		ViewUtil.setDialogShowListener(alert);
		alert.show();
	}

	@Override
	protected void onCreateAvatarSuccess()
	{
		// A missing or recycled bitmap is ignored.
		if (mPhoto == null || mPhoto.isRecycled()) {
			return;
		}
		mChatAvatarView.setImageBitmap(mPhoto);
		// An existing group gets the new avatar at once, keeping its name and description. While
		// composing, mPhoto is only held until Done saves and sends it.
		if(mEventStream != null) {
			updateGroupProperties(mEventStream.getAttribute("name"),
					mEventStream.getAttribute("description"));

		}
	}

	@Override
	protected void onCreateAvatarCancelled()
	{

	}

	/**
	 * One row of the screen. The view type picks which part of the shared layout shows, and the
	 * text holds the name, description or count.
	 */
	public class GroupItem
	{
		public static final int GROUP_NAME = 0;
		public static final int GROUP_DESC = 1;
		public static final int MEMBER_COUNT = 2;
		public static final int PARTICIPANT = 3;
		public static final int LEAVE_GROUP = 4;
		public static final int DELETE_GROUP = 5;

		private StreamParty mStreamParty;
		private String mViewText;
		private int mViewType;
		/**
		 * Index into mParticipantList while composing, or into the stream's parties for an
		 * existing group; onContextItemSelected relies on it to find what to remove.
		 */
		private int mParticipantPosition;

		public StreamParty getStreamParty()
		{
			return mStreamParty;
		}

		public String getViewText()
		{
			return mViewText;
		}

		public void setViewText(String viewText)
		{
			this.mViewText = viewText;
		}

		public int getViewType()
		{
			return mViewType;
		}

		public int getParticipantPosition()
		{
			return mParticipantPosition;
		}

		public void setParticipantPosition(int participantPosition)
		{
			this.mParticipantPosition = participantPosition;
		}

		public GroupItem(StreamParty streamParty, String viewText, int viewType)
		{
			this.mStreamParty = streamParty;
			this.mViewText = viewText;
			this.mViewType = viewType;
		}
	}

	public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ViewHolder> {

		/**
		 * One holder is used for every row type; adjustViews hides all parts except the one for
		 * the row's type.
		 */
		class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

			private ImageView mIconView;
			private TextView mNameView;
			private TextView mNumberView;
			private TextView mAdminView;
			private TextView mCountView;
			private TextView mDescriptionView;
			private EditText mGroupNameView;
			private TextView mLeaveGroupView;
			private CardView mCardView;
			private View mGroupNameContainer;
			private View mParticipantView;

			public ViewHolder(View itemView) {
				super(itemView);
				mIconView = itemView.findViewById(R.id.icon_view);
				mNameView = itemView.findViewById(R.id.name_view);
				mNumberView = itemView.findViewById(R.id.number_view);
				mAdminView = itemView.findViewById(R.id.admin_view);
				mCountView = itemView.findViewById(R.id.participant_count);
				mDescriptionView = itemView.findViewById(R.id.group_desc);
				mGroupNameView = itemView.findViewById(R.id.group_name);
				mLeaveGroupView = itemView.findViewById(R.id.leave_group);
				mCardView = itemView.findViewById(R.id.card_view);
				mGroupNameContainer = itemView.findViewById(R.id.name_container);
				mParticipantView = itemView.findViewById(R.id.participant_view);
				itemView.setOnCreateContextMenuListener(this);
			}

			private void adjustViews(int viewType){
				mGroupNameContainer.setVisibility(viewType == GroupItem.GROUP_NAME ? View.VISIBLE : View.GONE);
				mParticipantView.setVisibility(viewType == GroupItem.PARTICIPANT ? View.VISIBLE : View.GONE);
				mCountView.setVisibility(viewType == GroupItem.MEMBER_COUNT ? View.VISIBLE : View.GONE);
				mDescriptionView.setVisibility(viewType == GroupItem.GROUP_DESC ? View.VISIBLE : View.GONE);
				mLeaveGroupView.setVisibility(viewType == GroupItem.LEAVE_GROUP || viewType == GroupItem.DELETE_GROUP ? View.VISIBLE : View.GONE);
				// Count, leave and delete rows get a top margin that separates their card from the
				// rows above, and all other rows get none. The margin is reset on every bind
				// because holders are reused across types.
				int marginTop = viewType == GroupItem.LEAVE_GROUP  || viewType == GroupItem.MEMBER_COUNT ||
						viewType == GroupItem.DELETE_GROUP ? mCardViewMarginTop : 0;
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mCardView.getLayoutParams();
				params.topMargin = marginTop;
				mCardView.setLayoutParams(params);
			}

			public void setUpLeaveView(GroupItem groupItem){
				int resId = groupItem.getViewType() == GroupItem.LEAVE_GROUP ? R.string.leave_group : R.string.del_group;
				mLeaveGroupView.setText(resId);
				// The same handler serves both leave and delete, and onLeaveGroupClicked decides
				// which one applies.
				mLeaveGroupView.setOnClickListener(view -> onLeaveGroupClicked(view));
			}
			
			public void setUpCountView(GroupItem groupItem){
				mCountView.setText(groupItem.getViewText());
				Integer themeColor = Theme.getColor("@toolbar_background_color");
				mCountView.setTextColor(themeColor);
			}
			
			public void setUpDescriptionView(GroupItem groupItem){
				mDescriptionView.setText(groupItem.getViewText());
				mDescriptionView.setOnClickListener(view -> {
					startEditInfoActivity(mEventStream.getAttribute("description"),
							R.string.group_desc_header, GroupItem.GROUP_DESC, REQUEST_CODE_EDIT_GROUP_DESCRIPTION);
				});
			}
			
			public void setUpGroupNameView(GroupItem groupItem){
				String name = groupItem.getViewText();
				mGroupNameView.setText(groupItem.getViewText());
				if(!TextUtils.isEmpty(name)){
					// Puts the cursor after the bound name so typing continues at its end.
					mGroupNameView.setSelection(name.length());
				}
				mGroupNameView.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{
						// The row's item keeps the typed name. The toolbar title follows it and
						// falls back to the default when the field is empty.
						groupItem.setViewText(charSequence.toString());
						mCollapsingToolbarLayout.setTitle(TextUtils.isEmpty(charSequence) ?
								getString(R.string.new_group) : charSequence);
					}

					@Override
					public void afterTextChanged(Editable editable)
					{

					}
				});

			}
			
			public void setUpParticipantView(GroupItem groupItem){
				StreamParty streamParty = groupItem.getStreamParty();
				// A contact is built from the party's fields so the row gets a display name and
				// avatar drawable.
				Contact contact = Contact.create(streamParty.contactId, streamParty.displayName,
						streamParty.genericUri);
				mNameView.setText(contact.getDisplayName());
				mNumberView.setText(streamParty.getCurrentTransportUri());
				mIconView.setImageDrawable(DrawableUtil.getContactDrawable(contact));
				// The admin label shows only on parties that MessageUtil reports as admins.
				mAdminView.setVisibility(MessageUtil.isAdminOfGroup(streamParty) ? View.VISIBLE : View.GONE);
			}
			
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View view,
					ContextMenu.ContextMenuInfo contextMenuInfo)
			{
				int itemPosition = getAdapterPosition();
				// Non-admins get no menu. The position check guards against a holder bound to a
				// row that no longer exists.
				if(!isAdmin() || itemPosition >= mItems.size()){
					return;
				}
				GroupItem groupItem = mItems.get(itemPosition);
				StreamParty streamParty = groupItem.getStreamParty();
				boolean participant = groupItem.getViewType() == GroupItem.PARTICIPANT;
				// While composing, every participant row can be removed. For an existing group the
				// user's own row gets no remove entry, because leaving goes through the leave row.
				if((mEventStream == null && participant) ||
						(participant && TextUtils.isEmpty(streamParty.getAttribute("isMe")))) {
					// The adapter position is stored as the item's group id so
					// onContextItemSelected can find the row again.
					contextMenu.add(itemPosition, GROUP_MEMBER_DELETE, 0,
							getString(R.string.remove_member, streamParty.displayName));
					// The item is routed through mOnMenuItemClickListener, which calls
					// onContextItemSelected directly.
					contextMenu.getItem(0).setOnMenuItemClickListener(mOnMenuItemClickListener);
				}
			}

		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row type inflates the same layout; onBindViewHolder chooses the visible part.
			View view = getLayoutInflater().inflate(R.layout.participants_view, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			GroupItem groupItem = mItems.get(position);
			int viewType = groupItem.getViewType();
			holder.adjustViews(viewType);
			switch(viewType) {
				case GroupItem.GROUP_NAME:
					holder.setUpGroupNameView(groupItem);
					break;
				case GroupItem.GROUP_DESC:
					holder.setUpDescriptionView(groupItem);
					break;
				case GroupItem.MEMBER_COUNT:
					holder.setUpCountView(groupItem);
					break;
				case GroupItem.PARTICIPANT:
					holder.setUpParticipantView(groupItem);
					break;
				case GroupItem.DELETE_GROUP:
				case GroupItem.LEAVE_GROUP:
					holder.setUpLeaveView(groupItem);
					break;
			}
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}

	/**
	 * Forwards the menu item to onContextItemSelected and always reports the click as handled.
	 */
	MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
		onContextItemSelected(item);
		return true;
	};
}
