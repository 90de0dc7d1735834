/*
 * Lets the user crop and rotate one image and saves the result to a file. onCreateView resolves
 * the source and target file URIs from fragment arguments or the activity intent and wires the
 * buttons. onViewCreated then starts a background task that reads the image bounds, picks a
 * power-of-two sample size, decodes and applies EXIF rotation. doneLoadBitmap hands the bitmap to
 * the crop view and enables accept. accept saves the crop and finishes MediaActivity with a
 * GalleryItem, and load or save failures end the activity through cancel.
 */
package cz.dorvezo.softphone.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.TargetPathUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CropFragment extends Fragment {
	private static final Log LOG = new Log(CropFragment.class);
	public static final String ARG_PATH = "imagePath";

	private LoadBitmapTask mLoadBitmapTask = null;
	private Uri mSourceImageUri = null;
	private Uri mTargetImageUri = null;
	private CropImageView mCropImageView = null;
	private View mLoadingView;
	private View mAcceptView;
	/**
	 * Set to true only when the source path came from the activity intent instead of fragment
	 * arguments.
	 */
	private boolean mShortFlow = false;

	@Override
	public @Nullable
	View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		((MediaActivity) requireActivity()).hideSystemBars();

		// Both URIs are resolved before the views exist, so onViewCreated can start loading from
		// mSourceImageUri right away.
		mSourceImageUri = getSourcePathFromArgument();
		mTargetImageUri = getTargetPathFromArgument();

		View inflatedLayout = inflater.inflate(R.layout.fragment_crop, container, false);
		mCropImageView = inflatedLayout.findViewById(R.id.cropView);
		mLoadingView = inflatedLayout.findViewById(R.id.loading);
		mAcceptView = inflatedLayout.findViewById(R.id.crop_image_ok);


		inflatedLayout.findViewById(R.id.crop_reset).setOnClickListener(v -> {
			mCropImageView.reset();
		});

		inflatedLayout.findViewById(R.id.crop_rotate_left).setOnClickListener(v -> {
			mCropImageView.rotate(-90);
		});

		inflatedLayout.findViewById(R.id.crop_rotate_right).setOnClickListener(v -> {
			mCropImageView.rotate(90);
		});

		inflatedLayout.findViewById(R.id.crop_image_ok).setOnClickListener(v -> accept());
		inflatedLayout.findViewById(R.id.crop_image_cancel).setOnClickListener(v -> cancel());

		return inflatedLayout;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loading starts here rather than in onCreateView's caller because startLoadBitmap touches
		// mAcceptView and mLoadingView, which are only set once the layout is inflated.
		startLoadBitmap(mSourceImageUri);
	}

	private Uri getTargetPathFromArgument() {
		// If the intent carries EXTRA_RESULT_PATH, the output file is derived from it; otherwise
		// the default camera target for images is used.
		String imagePath = requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_RESULT_PATH);

		if (imagePath != null) {
			return Uri.fromFile(TargetPathUtil.getTargetFileFromPath(imagePath, MediaType.IMAGE));
		} else {
			return Uri.fromFile(TargetPathUtil.getDefaultCameraTargetFile(MediaType.IMAGE));
		}
	}

	private Uri getSourcePathFromArgument() {
		String imagePath = null;
		// Without fragment arguments the path comes from the activity intent and mShortFlow is
		// set. With arguments, a missing ARG_PATH throws IllegalArgumentException.
		if (getArguments() == null) {
			imagePath = requireActivity().getIntent().getStringExtra(MediaActivity.EXTRA_IMAGE_PATH);
			if (imagePath == null) {
				LOG.fail("Invalid usage of CropFragment. Image path argument needed!");
			}
			mShortFlow = true;
		} else {
			imagePath = getArguments().getString(ARG_PATH);
			if (imagePath == null) {
				throw new IllegalArgumentException("Invalid use of CropFragment. ARG_PATH argument needed!");
			}
		}

		return Uri.fromFile(new File(imagePath));
	}

	@Override
	public void onDestroy() {
		if (mLoadBitmapTask != null) {
			// After cancel(false) a running decode may still finish, but AsyncTask then skips
			// onPostExecute, so doneLoadBitmap never touches views of a destroyed fragment.
			mLoadBitmapTask.cancel(false);
		}
		super.onDestroy();
	}

	private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
		/**
		 * These fields are initialised when the task is constructed on the UI thread in
		 * startLoadBitmap, so the background thread never calls getContext itself.
		 */
		int mBitmapSize = AndroidUtil.getScreenHeight();
		Context mContext = getContext();
		Rect mOriginalBounds = new Rect();
		int mOrientation = 0;

		@Override
		protected Bitmap doInBackground(Uri... uris) {
			// Passing false constrains the longer side of the image to the screen height.
			Bitmap bitmap = loadConstrainedBitmap(uris[0], mContext, mBitmapSize, mOriginalBounds, false);
			// Orientation is applied in loadConstrainedBitmap
			mOrientation = 0;
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread, where it is safe to update the loading and accept views.
			doneLoadBitmap(bitmap, new RectF(mOriginalBounds), mOrientation);
		}
	}

	private void accept() {
		Bitmap bitmap = mCropImageView.getResult();
		// A null result from the crop view ends the activity as a cancel, without saving.
		if (bitmap == null) {
			((MediaActivity) requireActivity()).cancelActivity();
			return;
		}

		File targetFile = new File(mTargetImageUri.getPath());
		LOG.info("accept: Saving cropped bitmap to: " + targetFile.getAbsolutePath());

		// If the save fails, the user sees a toast and the activity is cancelled instead of
		// returning a result.
		if (FileUtil.savePhoto(bitmap, targetFile)) {
			GalleryItem item = GalleryItem.createGalleryItem(targetFile, 0, MediaType.IMAGE);
			((MediaActivity) requireActivity()).finishWithResult(item);
		} else {
			AndroidUtil.toast(false, R.string.cannot_load_image);
			cancel();
		}
	}

	private void cancel() {
		((MediaActivity) requireActivity()).cancelActivity();
	}

	private void doneLoadBitmap(Bitmap bitmap, RectF originalBounds, int orientation) {
		// The spinner is hidden in both branches, so a failed load does not leave it showing.
		mLoadingView.setVisibility(View.GONE);

		// A zero-sized bitmap counts as a failed load, just like null.
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			AndroidUtil.toast(false, R.string.cannot_load_image);
			cancel();
		} else {
			mCropImageView.initialize(bitmap, orientation);
			mAcceptView.setEnabled(true);
		}
	}

	private static Bitmap loadConstrainedBitmap(Uri uri, Context context, int maxSize, Rect outBounds, boolean shorter) {
		if (maxSize <= 0 || uri == null || context == null) {
			throw new IllegalArgumentException("Bad argument to getScaledBitmap");
		}

		Rect bounds = loadBitmapBounds(context, uri);

		if (outBounds != null) {
			outBounds.set(bounds);
		}

		final int srcWidth = bounds.width();
		final int srcHeight = bounds.height();

		// BitmapFactory reports -1 for the width and height when it cannot read the header, so an
		// unreadable image ends here with null.
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}

		int size;
		if (shorter) {
			size = Math.min(srcWidth, srcHeight);
		} else {
			size = Math.max(srcWidth, srcHeight);
		}

		int sample = 1;

		// Halves until the side fits, keeping sample a power of two as BitmapFactory expects.
		while (size > maxSize) {
			size >>>= 1;
			sample <<= 1;
		}

		// This rejects samples that would shrink the shorter side to nothing. For example, 8000x1
		// with maxSize 1920 ends at sample 8, and 1/8 is 0, so it returns null.
		if (sample <= 0 || Math.min(srcWidth, srcHeight) / sample <= 0) {
			return null;
		}

		return loadDownsampledBitmap(context, uri, sample);

	}

		/**
		 * Any exception here, including failure to open the stream or parse EXIF, gives null,
		 * which doneLoadBitmap treats as a load failure.
		 */
		private static Bitmap loadDownsampledBitmap(Context context, Uri source, int sampleSize) {

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				options.inSampleSize = sampleSize;
				// The EXIF data is read from its own stream because decoding the bitmap opens a
				// second stream from the resolver; the constructor reads it all, so it is closed then.
				ExifInterface exif;
				try (InputStream imageStream = context.getContentResolver().openInputStream(source)) {
					exif = new ExifInterface(imageStream);
				}
				Bitmap bitmap = loadBitmap(context, source, options);
				// The orientation defaults to 0 when the image has no EXIF orientation tag.
				return MediaUtils.rotateBitmap(bitmap, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			} catch (Exception e) {
				return null;
			}
		}

	private static Bitmap loadBitmap(Context context, Uri uri, BitmapFactory.Options options) {
		if (uri == null || context == null) {
			throw new IllegalArgumentException("bad argument to loadBitmap");
		}

		try {
			InputStream stream = context.getContentResolver().openInputStream(uri);
			try {
				// The stream is closed in finally whether or not decoding succeeds. Only
				// IOException is caught, and it is logged and turned into null.
				return BitmapFactory.decodeStream(stream, null, options);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to load bitmap <%s>: %s", uri, e);
			return null;
		}
	}

	private static Rect loadBitmapBounds(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		loadBitmap(context, uri, options);
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}

	private void startLoadBitmap(Uri imageUri) {
		if (imageUri != null) {
			// Accept stays disabled until doneLoadBitmap has a usable bitmap to enable it for.
			mAcceptView.setEnabled(false);
			mLoadingView.setVisibility(View.VISIBLE);
			// The task is kept so onDestroy can cancel it.
			mLoadBitmapTask = new LoadBitmapTask();
			mLoadBitmapTask.execute(imageUri);
		} else {
			AndroidUtil.toast(false, R.string.cannot_load_image);
			cancel();
		}
	}
}
