/*
 * Converts between MIME type strings, MediaStore media type ints and these enum values.
 * fromMimeType first checks for an exact "text/plain", then does substring checks in the order
 * image, video, audio. So "image/png" maps to IMAGE, and "text/html" maps to UNKNOWN.
 */
package cz.dorvezo.softphone.util;

import android.provider.MediaStore;

import cz.dorvezo.ali.Log;

public enum MediaType {
	UNKNOWN,
	VIDEO,
	IMAGE,
	AUDIO,
	TEXT,
	;

	private static final Log LOG = new Log(MediaType.class);
	private static final String MIME_TYPE_VIDEO = "video";
	private static final String MIME_TYPE_IMAGE = "image";
	private static final String MIME_TYPE_AUDIO = "audio";
	private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * This is the int used for TEXT in both directions, so TEXT round-trips through
	 * fromMediaStoreInt and toMediaStoreInt.
	 */
	private static final int MEDIA_TYPE_TEXT = 4;

	public static MediaType fromMimeType(String mimeType) {
		if (mimeType == null)
			return UNKNOWN;

		if (MIME_TYPE_TEXT_PLAIN.equals(mimeType)) {
			return TEXT;
		}

		if (mimeType.contains(MIME_TYPE_IMAGE)) return IMAGE;
		if (mimeType.contains(MIME_TYPE_VIDEO)) return VIDEO;
		if (mimeType.contains(MIME_TYPE_AUDIO)) return AUDIO;

		return UNKNOWN;
	}

	public static MediaType fromMediaStoreInt(int mediaType) {
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) return IMAGE;
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) return VIDEO;
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) return AUDIO;
		if (mediaType == MEDIA_TYPE_TEXT) return TEXT;
		return UNKNOWN;
	}

	public int toMediaStoreInt() {
		if (this == IMAGE) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		if (this == VIDEO) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		if (this == AUDIO) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		if (this == TEXT) return MEDIA_TYPE_TEXT;
		// Only UNKNOWN reaches this point, and it maps to 0.
		LOG.fail("Unknown media format to convert!");
		return 0;
	}
}
