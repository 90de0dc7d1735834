/*
 * Shows the media items of one gallery bucket in a four-column grid and returns the picked items
 * to the hosting MediaActivity. onCreateView reads the fragment argument and activity intent
 * extras, then fills an AlbumAdapter from the album cursor. Each tap runs onItemClicked, which
 * reads the row and either finishes at once in single-image mode or toggles the item in
 * mSelectedList. The OK menu item calls finish, which navigates up, hands one item to CropFragment
 * or returns one or all items. If a tapped file no longer exists on disk, the path is rescanned
 * and the cursor rebuilt.
 */
package cz.dorvezo.softphone.media.gallery;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaBaseFragment;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.util.LongSparseArray;

import java.io.File;

import lombok.NonNull;

/**
 * A fragment which shows all the images in specified folder of the gallery.
 * The folder is passed as the ARG_ALBUM fragment argument.
 */
public class AlbumFragment extends MediaBaseFragment
{
    public static final String ARG_ALBUM = "albumName";
    private static final Log LOG = new Log(AlbumFragment.class);
    
    private GridView mGridView;
    private AlbumAdapter mAdapter;
    /**
     * Selected items keyed by media-store id; bindView checks it so recycled grid cells show the
     * right overlay after scrolling.
     */
    private LongSparseArray<GalleryItem> mSelectedList;
    private String mBucketName;
    private boolean mSingleImage;
    private boolean mVideoEnabled;
    private boolean mCropAfter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Created before updateToolbar, which reads its size.
        mSelectedList = new LongSparseArray<>();

        // Must run before getAlbumCursor, because it sets mBucketName and mVideoEnabled used by
        // the query.
        handleArguments();

        View root = inflater.inflate(R.layout.gallery, container, false);
        createActionBar(root);
        setToolbarTitle(requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_TITLE));
        updateToolbar();

        mGridView = root.findViewById(R.id.gallery);
        // Passes true when video is disabled, so the query filter follows the EXTRA_ENABLE_VIDEO
        // intent extra.
        mCursor = getAlbumCursor(mBucketName, !mVideoEnabled);
        mAdapter = new AlbumAdapter(getContext(), mCursor);
        mGridView.setNumColumns(4);
        mGridView.setAdapter(mAdapter);
        // The lambda reads the mCursor field on each click, so it sees the cursor that
        // changeCursor installs later.
        mGridView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(view, mCursor, position));

        return root;
    }

    private void handleArguments() {
        // mBucketName is assigned inside the condition; a missing bundle or a missing ARG_ALBUM
        // string both throw.
        if(getArguments() == null || (mBucketName = getArguments().getString(ARG_ALBUM)) == null) {
            throw new IllegalArgumentException("Invalid use of AlbumFragment. ARG_ALBUM argument needed!");
        }

        mSingleImage = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_SINGLE_IMAGE, false);
        mVideoEnabled = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_ENABLE_VIDEO, true);
        mCropAfter = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_CROP_AFTER, false);
        // Cropping takes one image, so crop mode forces single-image selection rather than failing
        // later in finish.
        if(mCropAfter && !mSingleImage) {
            LOG.fail("MediaActivity does not support cropping of multiple images!");
            mSingleImage = true;
        }
    }

    private void updateToolbar()
    {
        showToolbarMenu(!mSelectedList.isEmpty());
        // For example, with three items selected the title is the count_selected string formatted
        // with 3 and the OK menu is shown.
        setToolbarTitle(mSelectedList.isEmpty() ? getString(R.string.tap_photo) : getString(R.string.count_selected, mSelectedList.size()));
    }

    private void finish() {
        if(mSelectedList.size() == 0) { // OK button was pressed without selecting any items.
            finishAsCancel();
            return;
        }

        // Copies the selected values into an array in the order the LongSparseArray iterates them.
        GalleryItem images[] = new GalleryItem[mSelectedList.size()];
        int i = 0;
        for (GalleryItem image : mSelectedList) {
            images[i++] = image;
        }

        if (mCropAfter) {
            if(!mSingleImage) {
                LOG.error("We do not support more than one image for cropping!");
            }
            // Only the first selected image is passed on to the crop screen.
            finishAsCrop(images[0]);
            return;
        }

        // The cast assumes the fragment is hosted by MediaActivity; any other host throws
        // ClassCastException.
        MediaActivity activity = (MediaActivity) requireActivity();
        if(mSingleImage) {
            activity.finishWithResult(images[0]);
            return;
        }
        activity.finishWithResult(images);
    }

    private void finishAsCrop(GalleryItem image)
    {
        // Crop single image
        ActionAlbumToCrop action = new ActionAlbumToCrop(image.getPath());
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(action);
    }

    @Override
    protected void finishAsCancel()
    {
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp();
    }

    @Override
    @MainThread
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item == null)
        {
            throw new NullPointerException("item");
        }

        if(item.getItemId() == R.id.menu_ok)
        {
            finish();
            return true;
        }

        if(item.getItemId() == R.id.home_btn)
        {
            finishAsCancel();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onItemClicked(View itemView, Cursor cursor, int position)
    {
        // Columns are read by BUCKET_PROJECTION position: 0 id, 1 media type, 2 path, 3 name, 4
        // orientation.
        cursor.moveToPosition(position);
        String path = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[2]));
        String name = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[3]));
        int orientation = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[4]));
        long id = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
        int mediaType = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));
        cursor.moveToPosition(0); // Reset the cursor position

        // A stale media-store row: its cached entry is dropped and the path rescanned, so the
        // rebuilt cursor no longer holds the missing file.
        if (!new File(path).exists()) {
            removeCacheForId(String.valueOf(id));
            // The scan-completion callback comes on the scanner's thread, so changeCursor is posted
            // to the main one, where the grid reads the cursor.
            MediaScannerConnection.scanFile(getContext(), new String[]{path}, null,
                (scannedPath, uri) -> AndroidUtil.handler.post(() -> changeCursor(scannedPath, uri)));
            Toast.makeText(getContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        GalleryItem image = new GalleryItem(mBucketName, path, id, MediaType.fromMediaStoreInt(mediaType), name);
        image.setOrientation(orientation);

        // In single-image mode one tap selects the item and finishes straight away, with no
        // toggling.
        if(mSingleImage) {
            mSelectedList.put(id, image);
            finish();
            return;
        }

        // The ViewHolder was attached as the tag in AlbumAdapter.newView.
        ViewHolder holder = (ViewHolder) itemView.getTag();

        if (holder.mIsCorrupted) {
            Toast.makeText(getContext(), R.string.file_corrupted_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // A second tap on a selected item deselects it, and the overlay follows the new state.
        if (mSelectedList.containsKey(id)) {
            mSelectedList.remove(id);
            holder.mPreview.setOverlay(false);
        } else {
            mSelectedList.put(id, image);
            holder.mPreview.setOverlay(true);
        }

        updateToolbar();
    }

    /**
     * Closes the current cursor, runs the album query again with the same filters and swaps the
     * result into the adapter so the grid redraws.
     */
    private void changeCursor(String path, Uri uri)
    {
        closeCursor();
        mCursor = getAlbumCursor(mBucketName, !mVideoEnabled);
        mAdapter.changeCursor(mCursor);
        mAdapter.notifyDataSetChanged();
    }

    private class AlbumAdapter extends CursorAdapter
    {
        AlbumAdapter(Context context, Cursor c)
        {
            // Flags 0 register no automatic requery, so the grid only changes when changeCursor is
            // called.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            ViewHolder holder = new ViewHolder();
            View view = getLayoutInflater().inflate(R.layout.gallery_album_item, null);
            holder.mPreview = view.findViewById(R.id.gallery_preview);
            holder.mPreview.setContainerDimensions(ALBUM_ITEM_DIM);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            Long id = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
            // Restores the selection overlay from mSelectedList, as the view may have been used
            // for another row before.
            holder.mPreview.setOverlay(mSelectedList.containsKey(id));

            MediaType type = MediaType.fromMediaStoreInt(cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1])));
            int orientation = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[4]));

            holder.mPreview.setMediaType(type == MediaType.VIDEO);
            holder.mId = id.toString();
            holder.mOrientation = orientation;

            // Requests the thumbnail for this media id; the holder carries the id and orientation
            // set just above.
            sendFetchImageBitmapMessage(holder, id.toString(), type, true);
        }
    }

    /**
     * Navigation action to CropFragment that puts the image path under CropFragment.ARG_PATH;
     * getArguments builds a new Bundle on each call.
     */
    class ActionAlbumToCrop implements NavDirections
    {
        private final String path;

        ActionAlbumToCrop(String path)
        {
            this.path = path;
        }

        @Override
        public int getActionId()
        {
            return R.id.action_album_to_crop;
        }

        @Override
        @NonNull
        public Bundle getArguments()
        {
            Bundle result = new Bundle();
            result.putString(CropFragment.ARG_PATH, path);
            return result;
        }
    }
}
