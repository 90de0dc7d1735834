/*
 * Lists the gallery's buckets (folders) in a grid and opens AlbumFragment for the one tapped.
 * onCreateView reads EXTRA_ENABLE_VIDEO, which selects an image-only or image-and-video query,
 * then createCursor runs that query over GALLERY_PROJECTION in BUCKET_SORT_ORDER and binds the
 * result to a GalleryAdapter. A tap reads the bucket name from the tapped row and navigates with
 * ActionGalleryToAlbum, which passes the name as AlbumFragment.ARG_ALBUM.
 */
package cz.dorvezo.softphone.media.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaBaseFragment;
import cz.dorvezo.softphone.util.MediaType;

/**
 * A fragment which shows all the folders, which are saved in the gallery on the phone
 */
public class GalleryFragment extends MediaBaseFragment
{
    private static final String ONLY_IMAGE_SELECTION = IMAGE_SELECTION + BUCKET_SELECTION;
    /**
     * Both selections are built by plain string concatenation: the image clause, optionally OR the
     * video clause, then BUCKET_SELECTION appended.
     */
    private static final String BOTH_SELECTION = IMAGE_SELECTION + " OR " + VIDEO_SELECTION + BUCKET_SELECTION;

    private CursorAdapter mAdapter;
    private boolean mVideoEnabled;
    private GridView mGridView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.gallery, container, false);
        createActionBar(root);

        // Must be set before createCursor, which picks the selection from it; the default true
        // includes videos.
        mVideoEnabled = requireActivity().getIntent().getBooleanExtra(MediaActivity.EXTRA_ENABLE_VIDEO, true);

        setToolbarTitle(requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_TITLE));
        mGridView = root.findViewById(R.id.gallery);
        // Must follow findViewById, because createCursor sets the adapter on mGridView.
        createCursor();
        // The lambda reads the mCursor field when clicked, so it always uses the cursor from the
        // latest createCursor call.
        mGridView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(mCursor, position));

        return root;
    }

    private void onItemClicked(Cursor cursor, int position)
    {
        cursor.moveToPosition(position);
        // Column 0 of GALLERY_PROJECTION holds the bucket name, which becomes the album to open.
        String albumName = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));
        cursor.moveToPosition(0); // Reset the cursor position

        transitionToAlbum(albumName);
    }

    private void transitionToAlbum(String bucketName)
    {
        // Navigate to the selected album
        ActionGalleryToAlbum actionGalleryToAlbum = new ActionGalleryToAlbum(bucketName);
        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(actionGalleryToAlbum);
    }

    private void createCursor()
    {
        // Any earlier cursor is closed before mCursor is replaced.
        closeCursor();
        mCursor = getMediaCursor(GALLERY_PROJECTION, mVideoEnabled ? BOTH_SELECTION : ONLY_IMAGE_SELECTION, null, BUCKET_SORT_ORDER);
        mAdapter = new GalleryAdapter(getContext(), mCursor);

        mGridView.setAdapter(mAdapter);
    }

    /**
     * Adapter for the gallery gridview
     */
    public class GalleryAdapter extends CursorAdapter
    {
        public GalleryAdapter(Context context, Cursor cursor)
        {
            // Flags 0: no automatic requery is registered on the cursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            ViewHolder holder = new ViewHolder();
            View view = getLayoutInflater().inflate(R.layout.gallery_item, null);
            holder.mPreview = view.findViewById(R.id.gallery_preview);
            holder.mPreview.setContainerDimensions(GALLERY_ITEM_DIM);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            String bucket_name = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));

            holder.mPreview.setNameText(bucket_name);
            // Here the holder id is the bucket name, not a media id as in AlbumFragment.
            holder.mId = bucket_name;

            // Bucket thumbnails are requested with MediaType.UNKNOWN and false, unlike the
            // per-item requests in AlbumFragment.
            sendFetchImageBitmapMessage(holder, bucket_name, MediaType.UNKNOWN, false);
        }
    }

    /**
     * Navigation action to AlbumFragment carrying the bucket name.
     */
    class ActionGalleryToAlbum implements NavDirections
    {
        private final String album;

        ActionGalleryToAlbum(String album)
        {
            this.album = album;
        }

        @Override
        public int getActionId()
        {
            return R.id.action_gallery_to_album;
        }

        @Override
        @NonNull
        public Bundle getArguments()
        {
            Bundle result = new Bundle();
            // AlbumFragment.handleArguments reads this key and throws if it is missing.
            result.putString(AlbumFragment.ARG_ALBUM, album);
            return result;
        }
    }

}
