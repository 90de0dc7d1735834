package cz.dorvezo.qrcode;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

/**
 * Receives camera frames for detection. Implementations may drop frames that arrive during a
 * detection.
 */
public interface ScanningProcessor {

	/** Processes the latest camera frame contained in the given byte buffer */
	void process(ByteBuffer data, FrameMetadata frameMetadata) throws FirebaseMLException;

	/**
	 * Releases detection resources. The base implementation does nothing.
	 */
	void stop();
}
