package cz.dorvezo.softphone.util;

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

	private static final int MEDIA_TYPE_TEXT = 4;

	/**
	 * Null gives UNKNOWN. Only exact "text/plain" is TEXT; other types match by substring, image
	 * checked before video and audio.
	 */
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

	/**
	 * Inverse of toMediaStoreInt: 1 image, 2 audio, 3 video, MEDIA_TYPE_TEXT text, anything else
	 * UNKNOWN.
	 */
	public static MediaType fromMediaStoreInt(int mediaType) {
		if (mediaType == 1) return IMAGE;
		if (mediaType == 3) return VIDEO;
		if (mediaType == 2) return AUDIO;
		if (mediaType == MEDIA_TYPE_TEXT) return TEXT;
		return UNKNOWN;
	}

	public int toMediaStoreInt() {
		if (this == IMAGE) return 1;
		if (this == VIDEO) return 3;
		if (this == AUDIO) return 2;
		if (this == TEXT) return MEDIA_TYPE_TEXT;
		// UNKNOWN has no number; fail is logged and 0 returned.
		LOG.fail("Unknown media format to convert!");
		return 0;
	}
}
