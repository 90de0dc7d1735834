/*
 * Base for the picker fragments. It queries the MediaStore files table for albums (buckets) and
 * items, and loads their thumbnails off the main thread. A thumbnail request is served straight
 * from the preview cache when it can be; otherwise an ImageBitmapFetcher is queued on a
 * three-thread pool. The fetcher builds a PreviewItem, puts it in the cache and posts a message to
 * a single static handler, which reads the cache again and fills the view holder only if the
 * holder still shows that id. The handler keeps only a weak reference to a fragment, set in
 * onCreate and onResume. onDestroy unregisters the cache flush, closes the cursor and shuts the
 * pool down.
 */
package cz.dorvezo.softphone.media;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.gallery.GalleryPreview;
import cz.dorvezo.softphone.message.data.PreviewItem;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.SoftLruCache;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

/**
 * This is a base Fragment for the media picker screens.
 */
public class MediaBaseFragment extends Fragment implements Application.OnFlushCache
{
	private static final Log LOG = new Log(MediaBaseFragment.class);

	/**
	 * Suffix for a selection string. Combined with the parentheses the provider puts around a
	 * selection, it produces a GROUP BY on the first projected column, which with
	 * GALLERY_PROJECTION gives one row per bucket name.
	 */
	public static final String BUCKET_SELECTION = ") GROUP BY 1,(1";
	/**
	 * Newest first, so the first row of getAlbumCursor is the item that getPreviewItem uses as the
	 * album cover.
	 */
	public static final String BUCKET_SORT_ORDER = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";

	public static final String WHERE_BUCKET_NAME = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME + "=?";

	public static final String MIME_TYPE_NOT_NULL = MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL";
	public static final String MIME_TYPE_NULL = MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL";
	public static final String MIME_TYPE_NOT_LIKE = MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?";
	/**
	 * These selections compare MEDIA_TYPE as a number; FILE_SELECTION keeps every row that is
	 * neither an image nor a video.
	 */
	public static final String IMAGE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + '=' + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	public static final String VIDEO_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + '=' + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	public static final String FILE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
			+ " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "!=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

	public static final String[] GALLERY_PROJECTION =
			{
					MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, // simple column
					MediaStore.Files.FileColumns.BUCKET_ID,           // used for grouping
					MediaStore.Files.FileColumns._ID                  // used for thumbnail
			};

	/**
	 * getPreviewItem looks up columns by position in this array (0 for id, 1 for media type, 4 for
	 * orientation), so reordering it changes what it reads.
	 */
	public static final String[] BUCKET_PROJECTION =
			{
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.MIME_TYPE,
					MediaStore.Files.FileColumns.ORIENTATION

			};

	public static final String[] FILE_PROJECTION =
			{
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.TITLE,
					MediaStore.Files.FileColumns.MIME_TYPE
			};

	/**
	 * These sizes are computed once when the class loads, so a later change in screen width does
	 * not update them. For example, a 10 px margin on a 1080 px screen gives a gallery tile of
	 * (1080-10)/2 = 535 px and an album tile of (1080-30)/4 = 262 px.
	 */
	protected static int GALLERY_MARGIN = Units.dp(4.0f);
	/**
	 * Two tiles per row.
	 */
	public static final int GALLERY_ITEM_DIM = (AndroidUtil.getScreenWidth() - GALLERY_MARGIN) / 2;
	/**
	 * Four tiles per row with three margins.
	 */
	public static final int ALBUM_ITEM_DIM = (AndroidUtil.getScreenWidth() - (GALLERY_MARGIN * 3)) / 4;

	private static final int PREFETCH_SIZE = 10;
	protected Cursor mCursor;
	private static final int FETCH_IMAGE_BITMAP_MSG = 1;

	/**
	 * Previews keyed by item id or bucket name, holding up to 20 entries. Fetchers write to it and
	 * the handler reads it while holding a lock on this object.
	 */
	private final SoftLruCache<String, PreviewItem> mGalleryItemCache = new SoftLruCache<>(PREFETCH_SIZE * 2);

	/**
	 * mId is the item the holder shows now. The handler compares it with the fetched id so that a
	 * reused holder does not get a stale thumbnail. mOrientation matters only in album mode,
	 * because bucket mode reads the orientation from the cursor.
	 */
	public class ViewHolder
	{
		public GalleryPreview mPreview;
		public String mId;
		public boolean mIsCorrupted;
		public int mOrientation;
	}

	/**
	 * This handler is strongly referenced (since we handle messages posted by the ImageBitmapFetcher)
	 * so it will never get GC'ed. It has a weak reference to the Fragment which created it.
	 * Each time the Fragment is resumed, we update its reference
	 */
	private static FetchImageBitmapHandler sHandler;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// One handler is shared process-wide; this call points it at the fragment being created.
		sHandler = FetchImageBitmapHandler.instance(this);
		Application.onFlushCache.add(this);
	}

	/**
	 * update the static reference to the fragment
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Nothing changes when the handler has no reference or already points here. Otherwise
		// another fragment took the handler later, and this one takes it back.
		if (sHandler.mFragment == null || sHandler.mFragment.get() == this){
			return;
		}
		sHandler.setFragment(new WeakReference<>(this));
	}

	protected void createActionBar(View fragment)
	{
		mToolbar = fragment.findViewById(R.id.toolbar);

		((AppCompatActivity) requireActivity()).setSupportActionBar(mToolbar);
		// Enabling the options menu makes onCreateOptionsMenu run. getSupportActionBar throws if
		// the activity has no action bar.
		setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.gallery_menu, menu);

		// The done item's visibility comes from mShowToolbarMenu; showToolbarMenu invalidates the
		// menu so this method runs again.
		mMenuDone = menu.findItem(R.id.menu_ok);
		mMenuDone.setTitle(getMenuTitle());
		mMenuDone.setVisible(mShowToolbarMenu);

		ViewUtil.API.applyFontToMenu(menu, false);
	}

	@MainThread
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		if (item == null)
		{
			throw new NullPointerException("item");
		}

		// Up cancels the whole activity instead of going back one screen.
		if (item.getItemId() == android.R.id.home)
		{
			finishAsCancel();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Application.onFlushCache.remove(this);
		// Subclasses assign mCursor; closing it here ties its lifetime to the fragment.
		closeCursor();

		// The pool is created lazily, so it is still null if no thumbnail was ever fetched.
		if (mImageBitmapFetchThreadPool != null){
			Utils.shutdownThreadPool(mImageBitmapFetchThreadPool);
		}
	}

	protected void closeCursor()
	{
		if (mCursor == null || mCursor.isClosed())
		{
			return;
		}

		mCursor.close();
	}

	private static class MessageData
	{
		ViewHolder mHolder;
		String mId;
	}

	private ExecutorService mImageBitmapFetchThreadPool;
	private MenuItem mMenuDone;
	private boolean mShowToolbarMenu;
	private Toolbar mToolbar;

	/**
	 * With albumMode set, itemId must be a numeric MediaStore _ID. Otherwise it is a bucket name,
	 * and the newest item in that bucket supplies the thumbnail. A cache hit fills the holder at
	 * once on the caller's thread.
	 */
	protected void sendFetchImageBitmapMessage(ViewHolder holder, String itemId, MediaType mediaType, boolean albumMode)
	{
		PreviewItem item = mGalleryItemCache.get(itemId);
		if (item != null && item.getBitmap() != null)
		{
			updateHolder(holder, item);
		}
		else
		{
			// Locking on the fragment means only one pool is ever created, even when requests
			// race.
			synchronized (this)
			{
				if(mImageBitmapFetchThreadPool == null)
				{
					mImageBitmapFetchThreadPool = Executors.newFixedThreadPool(3);
				}

				mImageBitmapFetchThreadPool.execute(new ImageBitmapFetcher(holder, itemId, mediaType, albumMode));
			}
		}
	}

	private void updateHolder(ViewHolder holder, PreviewItem item)
	{
		holder.mPreview.setThumbnailView(item.getBitmap());
		holder.mPreview.setCountText(String.valueOf(item.getCount()));
		holder.mIsCorrupted = item.isCorrupted();
	}

	private class ImageBitmapFetcher implements Runnable
	{
		@NonNull
		private ViewHolder mViewHolder;
		@NonNull
		private String mId;
		private MediaType mMediaType;
		private boolean mIsAlbum;

		public ImageBitmapFetcher( @NonNull ViewHolder viewHolder, @NonNull String id, MediaType type, boolean isAlbum)
		{
			if (viewHolder == null) {
				throw new NullPointerException("viewHolder");
			}
			if (id == null) {
				throw new NullPointerException("id");
			}

			mViewHolder = viewHolder;
			mId = id;
			mMediaType = type;
			mIsAlbum = isAlbum;
		}

		/**
		 * Returns early if the fragment is not visible. The interrupt checks before and after the
		 * slow lookup let a pool that is shutting down stop this work, and interrupted() also
		 * clears the flag.
		 */
		@Override
		public void run()
		{
			// stop execution, Fragment is dead
			if (!isVisible()) {
				return;
			}

			// user cancelled fetching
			if (Thread.interrupted()){
				return;
			}

			// there is no bitmap, abort
			PreviewItem item = getPreviewItem(mId, mMediaType, mIsAlbum, mViewHolder.mOrientation);
			// getPreviewItem falls back to an error icon, so this return happens only if that icon
			// is null as well.
			if (item.getBitmap() == null)
			{
				return;
			}

			synchronized (mGalleryItemCache)
			{
				// A preview is stored only with a non-null bitmap, so a cache entry always has
				// something to show.
				mGalleryItemCache.put(mId, item);
			}

			// user cancelled fetching
			if (Thread.interrupted()){
				return;
			}

			// send a message to handler
			MessageData data = new MessageData();
			// Only the holder and id travel in the message. The handler reads the cache again, so
			// nothing is drawn if the entry was flushed or evicted in the meantime.
			data.mHolder = mViewHolder;
			data.mId = mId;

			Message message = new Message();
			message.what = FETCH_IMAGE_BITMAP_MSG;
			message.obj = data;
			// The handler looks the id up in the cache of whichever fragment it points to at
			// delivery time.
			sHandler.sendMessage(message);
		}
	}

	@Override
	public void onFlushCache()
	{
		mGalleryItemCache.clear(false);
	}

	/**
	 * In bucket mode (isAlbum false), the bucket's images and videos are queried and the first,
	 * newest row becomes the cover. The count is the number of rows, and that row's media type and
	 * orientation replace the arguments. For example, a bucket with 12 images and 3 videos whose
	 * newest item is a video gives count 15 and type VIDEO. In album mode the count stays 0.
	 */
	private PreviewItem getPreviewItem(String id, MediaType type, boolean isAlbum, int orientation)
	{
		long itemId;
		int dimension;
		int count = 0;
		boolean corrupted = true;

		if (!isAlbum)
		{
			// Expects the bucket to have at least one row; the column reads come right after
			// moveToFirst.
			Cursor bucketCursor = getAlbumCursor(id, false);
			bucketCursor.moveToFirst();
			count = bucketCursor.getCount();
			int idColumn = bucketCursor.getColumnIndex(BUCKET_PROJECTION[0]);
			itemId = bucketCursor.getLong(idColumn);
			int mediaTypeIndex = bucketCursor.getColumnIndex(BUCKET_PROJECTION[1]);
			type = MediaType.fromMediaStoreInt(bucketCursor.getInt(mediaTypeIndex));
			int orientationIndex = bucketCursor.getColumnIndex(BUCKET_PROJECTION[4]);
			orientation = bucketCursor.getInt(orientationIndex);
			dimension = GALLERY_ITEM_DIM;
			bucketCursor.close();
		}
		else
		{
			// The id has to parse as a long; a non-numeric id throws NumberFormatException.
			itemId = Long.parseLong(id);
			dimension = ALBUM_ITEM_DIM;
		}

		// Any non-image type, including a video or a plain file, gets the video error icon.
		final boolean isImageType = type == MediaType.IMAGE;

		Bitmap bitmap = MediaUtils.getThumbnail(itemId, type, dimension);

		bitmap = MediaUtils.rotate(bitmap, orientation);
		if (bitmap == null)
		{
			// corrupted stays true only on this path, where no thumbnail could be made.
			bitmap = MediaUtils.getErrorIcon(isImageType ? R.drawable.attachment_gallery : R.drawable.ic_gallery_vid, dimension);
		}
		else
		{
			corrupted = false;
		}

		return new PreviewItem(bitmap, count, corrupted);
	}

	protected Cursor getAlbumCursor(String bucketName, boolean imagesOnly)
	{
		// For example, when imagesOnly is false the result is (media_type=1 AND
		// bucket_display_name=?) OR (media_type=3 AND bucket_display_name=?).
		String selection = "(" + IMAGE_SELECTION + " AND " + WHERE_BUCKET_NAME + ")";
		String[] selectionArgs = new String[] {bucketName};
		if (!imagesOnly)
		{
			selection += " OR (" + VIDEO_SELECTION + " AND " + WHERE_BUCKET_NAME + ")";
			// Each ? placeholder takes its own argument, so the bucket name is passed twice.
			selectionArgs = new String[] { bucketName, bucketName };
		}

		return getMediaCursor(BUCKET_PROJECTION, selection, selectionArgs, BUCKET_SORT_ORDER);
	}

	protected Cursor getMediaCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Queries the files table of the "external" volume. The caller owns the returned cursor
		// and must close it.
		return requireActivity().getContentResolver().query(
				MediaStore.Files.getContentUri("external"),
				projection,
				selection,
				selectionArgs,
				sortOrder
		);
	}

	protected void setToolbarTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	@NotNull
	protected ActionBar getSupportActionBar()
	{
		// Throws rather than returning null, so callers can chain calls on the result.
		ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		if(actionBar == null)
		{
			throw new RuntimeException("SupportActionBar was null!");
		}
		return actionBar;
	}

	protected void showToolbarMenu(boolean show)
	{
		mShowToolbarMenu = show;
		// Invalidating the menu rebuilds it, so onCreateOptionsMenu applies the new visibility.
		requireActivity().invalidateOptionsMenu();
	}

	protected void finishAsCancel()
	{
		// The cast requires this fragment to be hosted by MediaActivity.
		MediaActivity activity = (MediaActivity) requireActivity();
		activity.cancelActivity();
	}

	/**
	 * Subclasses override this to relabel the done item.
	 */
	protected int getMenuTitle(){
		return R.string.ok;
	}

	/**
	 * Static handler that delivers fetched previews to the fragment it weakly references.
	 */
	private static class FetchImageBitmapHandler extends Handler
	{
		/**
		 * Created on the first call to instance and shared by every MediaBaseFragment.
		 */
		private static FetchImageBitmapHandler sInstance;


		private WeakReference<MediaBaseFragment> mFragment;

		public void setFragment(WeakReference<MediaBaseFragment> fragment)
		{
			mFragment = fragment;
		}

		@NonNull
		public static FetchImageBitmapHandler instance(@NonNull MediaBaseFragment fragment)
		{
			if (fragment == null) {
				throw new NullPointerException("fragment");
			}

			if (sInstance == null){
				sInstance = new FetchImageBitmapHandler();
			}
			sInstance.setFragment(new WeakReference<>(fragment));
			return sInstance;
		}

		@Override
		public void handleMessage(@NonNull Message message)
		{
			if (message == null) {
				throw new NullPointerException("message");
			}

			// instance() sets mFragment before any fetch can be queued, so only the referenced
			// fragment can be missing here.
			MediaBaseFragment fragment = mFragment.get();
			if (fragment == null){
				return;
			}

			// stop execution, Fragment is dead
			if (!fragment.isVisible()) {
				// Results that arrive while the fragment is hidden are dropped, but the cache
				// entry stays, so a later request finds it there.
				return;
			}

			if (message.what == FETCH_IMAGE_BITMAP_MSG)
			{
				MessageData data = (MessageData) message.obj;
				ViewHolder holder = data.mHolder;
				String id = data.mId;

				if (holder == null || id == null)
				{
					return;
				}

				synchronized (fragment.mGalleryItemCache)
				{
					PreviewItem item = fragment.mGalleryItemCache.get(id);
					if (item == null)
					{
						return;
					}

					// if the holder still represents the same item we retrieved we set it
					// otherwise we skip setting it on an invalid view
					if (holder.mId.equals(id))
					{
						// The holder is filled on the handler's thread, which is the thread that
						// first called instance.
						fragment.updateHolder(holder, item);
					}
				}
			}
		}
	}

	protected void removeCacheForId(String id)
	{
		// Makes the next request for this id fetch a fresh preview.
		mGalleryItemCache.remove(id);
	}
}
