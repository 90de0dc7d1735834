/*
 * Lists media-store files that are not images or videos, lets the user filter them by name through
 * a search action, and returns the picked file to MediaActivity. getDocumentCursor builds the
 * query. updateList swaps the adapter's cursor and toggles the empty-state view. DocumentAdapter
 * fills each row with extension, name and size. onItemClicked reads the clicked row and finishes
 * with a GalleryItem. Search text changes are debounced by 300 ms on the shared AndroidUtil
 * handler.
 */
package cz.dorvezo.softphone.media.documents;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaBaseFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;

public class DocumentsFragment extends MediaBaseFragment {
	private static final Log LOG = new Log(DocumentsFragment.class);

	private ListView mListView;
	private TextView mNoDocumentView;
	private DocumentAdapter mDocumentAdapter;
	private SearchView mSearchView;
	ImageView mCloseView;
	/**
	 * These constants are unit steps used by getFileSize and getSizeString; DIVIDER is the factor
	 * between steps, and SIZES is used only for its length.
	 */
	public static final int SIZE_IN_KB = 0;
	public static final int SIZE_IN_MB = 1;
	public static final int SIZE_IN_GB = 2;
	public static final int SIZE_IN_TB = 3;
	public static final int DIVIDER = 1024;
	public static final int[] SIZES = new int[]{SIZE_IN_KB, SIZE_IN_MB, SIZE_IN_GB, SIZE_IN_TB};

	@Override
	public @Nullable
	View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View inflatedLayout = inflater.inflate(R.layout.fragment_documents, container, false);
		createActionBar(inflatedLayout);
		setToolbarTitle(requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_TITLE));

		mListView = inflatedLayout.findViewById(R.id.document_list);
		mNoDocumentView = inflatedLayout.findViewById(R.id.no_documents);


		// A null name gives the unfiltered list.
		Cursor cursor = getDocumentCursor(null);
		refreshViews(cursor == null || cursor.getCount() == 0);

		mDocumentAdapter = new DocumentAdapter(getContext(), cursor);

		mListView.setAdapter(mDocumentAdapter);

		mListView.setOnItemClickListener((parent, itemView, position, id) -> onItemClicked(itemView, position));
		return inflatedLayout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.document_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) searchItem.getActionView();

		final int white = AndroidUtil.getColor(R.color.white_color);
		EditText editText = mSearchView.findViewById(R.id.search_src_text);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		editText.setTextColor(white);
		editText.setHintTextColor(white);
		editText.setHint(AndroidUtil.getString(R.string.doc_search_hint));
		mCloseView = mSearchView.findViewById(R.id.search_close_btn);
		ImageView searchButton = mSearchView.findViewById(R.id.search_button);
		// The clear button stays hidden until the query has text, and onQueryTextChange toggles
		// it.
		mCloseView.setVisibility(View.GONE);
		CheatSheet.setup(searchButton, AndroidUtil.getString(R.string.search_hint));
		CheatSheet.setup(mCloseView, AndroidUtil.getString(R.string.lbl_close));
		// Integer.MAX_VALUE lets the expanded search field take the whole toolbar width.
		mSearchView.setMaxWidth(Integer.MAX_VALUE);
		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit does nothing extra, because every text change already schedules a list
				// update.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (newText.length() == 0) {
					mCloseView.setVisibility(View.GONE);
				} else {
					mCloseView.setVisibility(View.VISIBLE);
				}
				// Debounce list updates while the user is typing; a picked document closes the
				// screen (and clears the search) before the update is due.
				AndroidUtil.handler.removeCallbacksAndMessages(this);
				// Removing callbacks keyed by this listener restarts the 300 ms wait on each
				// keystroke, so typing "abc" quickly runs a single update with "abc". The isAdded
				// check skips an update that falls due after the fragment is detached.
				AndroidUtil.handler.postAtTime(() -> {
					if (isAdded()) updateList(newText);
				}, this, SystemClock.uptimeMillis() + 300);
				return true;
			}
		};

		mSearchView.setOnSearchClickListener(v -> mCloseView.setVisibility(View.GONE));
		// onSearchViewClose returns false, so SearchView also runs its own close handling.
		mSearchView.setOnCloseListener(this::onSearchViewClose);
		mSearchView.setOnQueryTextListener(textChangeListener);
	}

	@Override
	@MainThread
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home first collapses an open search; only when search is iconified does it cancel the
		// activity.
		if (item.getItemId() == android.R.id.home) {
			if (!mSearchView.isIconified()) {
				onSearchViewClose();
			} else {
				finishAsCancel();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean onSearchViewClose() {
		updateList(null);
		mCloseView.setVisibility(View.GONE);
		mSearchView.onActionViewCollapsed();
		return false;
	}

	public void updateList(String name) {
		Cursor cursor = getDocumentCursor(name);
		refreshViews(cursor == null || cursor.getCount() == 0);
		// CursorAdapter.changeCursor closes the previous cursor, so old query results are not
		// leaked.
		mDocumentAdapter.changeCursor(cursor);
	}

	private Cursor getDocumentCursor(String name) {
		// SQL gives AND higher precedence than OR, so the parenthesised group accepts rows with a
		// MIME type that passes both exclusions, or rows with no MIME type whose path passes the
		// three path tests.
		String selection = FILE_SELECTION
				+ (TextUtils.isEmpty(name) ? "" : (" AND " + FILE_PROJECTION[3]
				+ " LIKE ?"))
				+ " AND (" + MIME_TYPE_NOT_NULL + " AND " + MIME_TYPE_NOT_LIKE + " AND " + MIME_TYPE_NOT_LIKE
				+ " OR " + MIME_TYPE_NULL + " AND "
				+ FILE_PROJECTION[2] +" NOT LIKE ? AND " + FILE_PROJECTION[2] + " NOT LIKE ? AND "
				+ FILE_PROJECTION[2] + " LIKE ?)";

		// Arguments bind in placeholder order: the optional name pattern, image% and video% for
		// the MIME exclusions, then %data%, %/.% and %.% for the path tests. A % or _ typed in the
		// search acts as a LIKE wildcard.
		String[] wildCard = TextUtils.isEmpty(name)
				? new String[]{"image%", "video%", "%data%","%/.%", "%.%"}
				: new String[]{"%" + name + "%", "image%", "video%", "%data%","%/.%", "%.%"};
		// Newest files come first.
		String sortedOrder = "datetaken DESC";
		return getMediaCursor(FILE_PROJECTION, selection, wildCard,
				sortedOrder);
	}

	public void refreshViews(boolean isEmpty) {
		mNoDocumentView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	class DocumentAdapter extends CursorAdapter {

		public DocumentAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.document_item, null);
			viewHolder.mView = view.findViewById(R.id.ext_container);
			viewHolder.mExtView = view.findViewById(R.id.ext_view);
			viewHolder.mNameView = view.findViewById(R.id.name_view);
			viewHolder.mSizeView = view.findViewById(R.id.size_view);
			Drawable drawable = AndroidUtil.getDrawable(R.drawable.attachment_file);
			DrawableUtil.setDrawableColor(drawable, AndroidUtil.getColor(R.color.insert_file_color));
			viewHolder.mView.setBackground(drawable);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			String fullPath = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));
			String ext = MediaUtils.getFileExtension(fullPath);
			String fileName = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[3]));
			// The extension from the path is appended to the displayed name, and its first
			// character is dropped for the badge. For example, name "report" with extension ".pdf"
			// shows "report.pdf" and the badge "PDF".
			fileName = TextUtils.isEmpty(ext)? fileName : (fileName + ext);
			ext = Utils.toUpperCase(ext.length() >0 ? ext.substring(1) : ext);
			viewHolder.mExtView.setText(ext);
			viewHolder.mNameView.setText(fileName);
			File file = new File(fullPath);
			// The byte count is truncated to whole KB before formatting, so files under 1024 bytes
			// show as 0 KB.
			long fileSize = file.length() / DIVIDER;
			viewHolder.mSizeView.setText(getFileSize(fileSize, SIZE_IN_KB));
		}

		class ViewHolder {
			View mView;
			TextView mExtView;
			TextView mNameView;
			TextView mSizeView;
		}
	}

	private void onItemClicked(View v, int pos) {
		Cursor cursor = mDocumentAdapter.getCursor();
		// Row positions match cursor positions, so the clicked row is read straight from the
		// adapter's current cursor.
		cursor.moveToPosition(pos);
		String path = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));
		String mime = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[4]));
		long id = cursor.getLong(cursor.getColumnIndex(FILE_PROJECTION[0]));
		int mediaType = cursor.getInt(cursor.getColumnIndex(FILE_PROJECTION[1]));

		File file = new File(path);
		// Directories are rejected with a toast and do not finish the activity.
		if (file.isDirectory()) {
			Toast.makeText(getContext(), R.string.lbl_not_valid_file,
					Toast.LENGTH_SHORT).show();
		} else {
			// Report Ogg files as audio
			if ("application/ogg".equals(mime)) {
				mime = "audio/ogg";
			}
			// Closing the search also reloads the unfiltered list through updateList(null).
			onSearchViewClose();
			((MediaActivity) requireActivity()).finishWithResult(new GalleryItem("", path, id, MediaType.fromMediaStoreInt(mediaType), mime));
		}
	}

	/**
	 * Steps up one unit per division by 1024 and stops at TB.
	 */
	private String getFileSize(float size, int type) {
		// Example: 3,000,000 KB becomes about 2929.7 MB, still 1024 or more, so it becomes about
		// 2.86 GB at type 2.
		if (size < DIVIDER) {
			return getSizeString(size, type >= SIZES.length ? SIZES.length - 1 : type);
		} else {
			return getFileSize(size / DIVIDER, type + 1);
		}
	}

	private String getSizeString(float size, int type) {
		switch (type) {
			case SIZE_IN_KB:
				return AndroidUtil.getString(R.string.size_in_kb, size);
			case SIZE_IN_MB:
				return AndroidUtil.getString(R.string.size_in_mb, size);
			case SIZE_IN_GB:
				return AndroidUtil.getString(R.string.size_in_gb, size);
			// Any type past GB, including a clamped one, is shown as TB.
			default:
				return AndroidUtil.getString(R.string.size_in_tb, size);
		}
	}
}
