package cz.dorvezo.softphone.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.AttachmentConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image and video helpers for attachments and the media picker: thumbnails, rotation, compression
 * and file naming.
 */
public class MediaUtils {
	private static final Log LOG = new Log(MediaUtils.class);

	/**
	 * Told about each image of a message as ProcessMediaFilesTask compresses it, on the main
	 * thread.
	 */
	public interface OnProcessMediaFilesListener {
		void onMediaFileProcess(File file, Integer attachmentIndex);

		void onMediaFileProcessed(File file, Integer attachmentIndex);

		void onMediaFileProcessError(File file, Integer attachmentIndex);

		void onAllMediaFilesProcessed(MessageEvent event);
	}

	/**
	 * Scales the image down to maxResolution on its longer side, turns it upright and saves it
	 * back as JPEG, lowering the quality until it takes at most maxFileSize bytes. A limit of 0 or
	 * less is no limit.
	 */
	public static void compressImageFile(@NonNull File file, int maxFileSize, int maxResolution) throws IOException {
		// The first pass reads only the size and allocates no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// A file that is not an image leaves the size unset, and the file is left untouched.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + file);
		}
		int longer = Math.max(options.outWidth, options.outHeight);
		options = new BitmapFactory.Options();
		// Sampling is coarse and never goes below maxResolution. For example, a longer side of
		// 3000 with a limit of 1000 gives sample 2, so it decodes at 1500.
		options.inSampleSize = maxResolution > 0 ? sampleSize(longer, maxResolution) : 1;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + file);
		}
		// Exact scaling after sampling: 1500x1125 at a limit of 1000 gives a scale of 0.667, so
		// 1000x750.
		if (maxResolution > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxResolution) {
			float scale = (float) maxResolution / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		// Rotating after scaling turns fewer pixels. The orientation is read before the file is
		// overwritten below.
		bitmap = rotateBitmap(bitmap, new ExifInterface(file.getAbsolutePath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality falls from 90 to 10 in steps of 10, so at most 9 passes. If the image is still
		// too large at 10, it is saved anyway.
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (maxFileSize > 0 && out.size() > maxFileSize && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The file is overwritten only after every step succeeded, so an exception earlier keeps
		// the original.
		try (OutputStream fileOut = new FileOutputStream(file)) {
			out.writeTo(fileOut);
		}
	}

	/**
	 * Returns a new file name with the date and time, e.g. "IMG_20200111_093000.jpg".
	 */
	@NonNull
	public static String generateFileName(@NonNull MediaType type) {
		// Locale.US keeps ASCII digits. Names resolve to seconds, so two files made in the same
		// second get the same name.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return type == MediaType.VIDEO ? "VID_" + time + ".mp4" : "IMG_" + time + ".jpg";
	}

	/**
	 * Returns a square thumbnail of the attachment's image or video file, or null when there is
	 * none.
	 */
	@Nullable
	public static Bitmap generateLocalThumb(@NonNull EventAttachment attachment) {
		File content = attachment.getContent();
		if (content == null || !content.exists()) {
			return null;
		}
		int size = AttachmentConstant.THUMB_SIZE;
		String contentType = attachment.getContentType();
		Bitmap source;
		if (contentType != null && contentType.startsWith("video/")) {
			source = ThumbnailUtils.createVideoThumbnail(content.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			// Images are decoded just large enough that the square crop below has full pixels.
			source = decodeSampled(content, size);
		}
		// extractThumbnail scales and crops the centre to size x size.
		return source == null ? null : ThumbnailUtils.extractThumbnail(source, size, size);
	}

	/**
	 * Decodes the image behind the URI, scaled down to the screen size; null when it cannot.
	 */
	@Nullable
	public static Bitmap getBitmap(@NonNull Uri uri) {
		ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
		// The longer screen side limits both sides.
		int maxSize = Math.max(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight());
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass uses up the stream, so the image is opened again for the real
			// decode.
			try (InputStream in = open(resolver, uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = sampleSize(Math.max(options.outWidth, options.outHeight), maxSize);
			options.inJustDecodeBounds = false;
			try (InputStream in = open(resolver, uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException | SecurityException e) {
			LOG.error("Cannot read image %s: %s", uri, e);
			return null;
		}
	}

	/**
	 * Returns the drawable centred on a transparent square of the given size.
	 */
	@NonNull
	public static Bitmap getErrorIcon(int drawableRes, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Drawable icon = AndroidUtil.getDrawable(drawableRes);
		if (icon != null) {
			// A drawable with no intrinsic size (-1) fills the square. For example, size 100 with
			// a 48 px icon gives bounds 26..74.
			int width = Math.min(size, icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size);
			int height = Math.min(size, icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size);
			icon.setBounds((size - width) / 2, (size - height) / 2, (size + width) / 2, (size + height) / 2);
			icon.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/**
	 * Returns the extension of the path with its dot (".pdf"), or "" when it has none.
	 */
	@NonNull
	public static String getFileExtension(@Nullable String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		// A dot before the last slash is in a directory name: "/a.b/file" gives "". A name ending
		// in a dot gives ".".
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
	}

	/**
	 * Returns the MIME type that the file's extension stands for, "application/octet-stream" when
	 * it is not known.
	 */
	@NonNull
	public static String getMimeType(@NonNull File file) {
		String extension = getFileExtension(file.getName());
		String type = extension.isEmpty() ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.ROOT));
		return type == null ? "application/octet-stream" : type;
	}

	/**
	 * Decodes the preview of a not yet downloaded attachment when the message carries it inline
	 * (a data: URI) or as a local file; null otherwise.
	 *
	 * @param scale the preview is scale thumbnail sizes wide
	 */
	@Nullable
	public static Bitmap getNetworkThumbPreview(@Nullable String uri, int scale) {
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		Bitmap bitmap = null;
		if (uri.startsWith("data:")) {
			int comma = uri.indexOf(',');
			try {
				// The payload after the first comma is read as base64. Bad base64 leaves bitmap
				// null.
				byte[] data = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (IllegalArgumentException e) {
				LOG.warning("Invalid inline thumbnail: %s", e);
			}
		} else if (uri.startsWith("file:") || uri.startsWith("/")) {
			// Uri.parse gives the same path for "file:/x" and "/x".
			bitmap = BitmapFactory.decodeFile(Uri.parse(uri).getPath());
		}
		// For example, scale 2 gives a preview twice the thumbnail size.
		int size = AttachmentConstant.THUMB_SIZE * scale;
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
	}

	/**
	 * Returns the media store's thumbnail of an image or video, at most dimension pixels on its
	 * longer side; null when there is none.
	 */
	@SuppressWarnings("deprecation")
	@Nullable
	public static Bitmap getThumbnail(long mediaId, @NonNull MediaType type, int dimension) {
		ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
		Bitmap bitmap = type == MediaType.VIDEO
				? MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null)
				: MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
		// Thumbnails are only scaled down, never up, and a small one is returned as it is.
		if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= dimension) {
			return bitmap;
		}
		float scale = (float) dimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * Whether the incoming attachment's content has arrived.
	 */
	public static boolean isDownloaded(@NonNull EventAttachment attachment) {
		File content = attachment.getContent();
		// An empty file counts as not yet arrived.
		return content != null && content.isFile() && content.length() > 0;
	}

	/**
	 * Whether attachments of that content type are played as audio.
	 */
	public static boolean isSupportedAudioFile(@Nullable String contentType) {
		return contentType != null && contentType.startsWith("audio/");
	}

	/**
	 * Returns the bitmap turned clockwise by the degrees; null stays null.
	 */
	@Nullable
	public static Bitmap rotate(@Nullable Bitmap bitmap, int degrees) {
		// Multiples of 360, negative ones too, return the same instance without a copy.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Returns the bitmap turned and mirrored as its EXIF orientation says, so it shows upright.
	 */
	@Nullable
	public static Bitmap rotateBitmap(@Nullable Bitmap bitmap, int exifOrientation) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Mirrored cases rotate first and then mirror (postScale). Swapping the order turns the
		// image the other way.
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				// ORIENTATION_NORMAL, undefined and unknown values return the same instance.
				return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Returns a document thumbnail: the file icon with the file's extension written over it.
	 *
	 * @param paint        reused to draw the text
	 * @param bounds       reused to measure the text
	 * @param scale        the thumbnail is scale thumbnail sizes wide
	 * @param marginBottom space left free under the icon
	 */
	@NonNull
	public static Drawable getDocumentDrawable(@NonNull String path, @NonNull Paint paint, @NonNull Rect bounds, int scale, int marginBottom) {
		int size = AttachmentConstant.THUMB_SIZE * scale;
		// The icon square leaves marginBottom free and sits at the top, centred horizontally.
		Bitmap bitmap = getErrorIcon(R.drawable.attachment_file, size - marginBottom);
		Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, 0, null);
		String extension = getFileExtension(path);
		if (!extension.isEmpty()) {
			String text = extension.substring(1).toUpperCase(Locale.getDefault());
			paint.setAntiAlias(true);
			paint.setColor(AndroidUtil.getColor(R.color.insert_file_color));
			paint.setTextSize(AndroidUtil.getDimension(R.dimen.attachment_doc_ext_size));
			paint.getTextBounds(text, 0, text.length(), bounds);
			// The text is centred on the icon area. For example, size 100, margin 20 and text
			// height 10 give x centred and y = 45.
			canvas.drawText(text, (size - bounds.width()) / 2f, (size - marginBottom + bounds.height()) / 2f, paint);
		}
		return new BitmapDrawable(AndroidUtil.getResources(), thumb);
	}

	private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
		// A URI without a scheme is taken as a plain file path.
		InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		return in;
	}

	@Nullable
	private static Bitmap decodeSampled(@NonNull File file, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// The shorter side sets the sample, so both sides stay at least size for the square crop.
		// For example, 4000x3000 at 100 gives 16, which decodes 250x187.
		options.inSampleSize = sampleSize(Math.min(options.outWidth, options.outHeight), size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Returns the largest power of two that keeps length at least target after dividing.
	 */
	private static int sampleSize(int length, int target) {
		int sample = 1;
		while (target > 0 && length / (sample * 2) >= target) {
			sample *= 2;
		}
		return sample;
	}
}
