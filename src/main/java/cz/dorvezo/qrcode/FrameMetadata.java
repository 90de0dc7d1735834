package cz.dorvezo.qrcode;

/**
 * Size and rotation of one camera preview frame. The rotation is in quarter turns (0 to 3), as
 * FirebaseVisionImageMetadata expects it.
 */
public class FrameMetadata {
	private final int mWidth;
	private final int mHeight;
	private final int mRotation;

	/**
	 * Stores the values as given; callers pass the rotation already in quarter turns, not degrees.
	 */
	public FrameMetadata(int width, int height, int rotation) {
		mWidth = width;
		mHeight = height;
		mRotation = rotation;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getRotation() {
		return mRotation;
	}
}
