/*
 * Schedules camera frames so that at most one detection runs at a time and only the newest waiting
 * frame is kept. process() stores each frame as the latest one and starts detection only when
 * nothing is being processed. When a detection ends, in success or failure, processLatestImage()
 * moves the waiting frame into processing, or clears processing so the next process() call starts
 * again. Subclasses supply the detection task and the result handlers.
 */
package cz.dorvezo.qrcode;

import android.graphics.ImageFormat;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.nio.ByteBuffer;

public abstract class ScanningProcessorBase<T> implements ScanningProcessor {

	@GuardedBy("this")
	private ByteBuffer mLatestImage;
	@GuardedBy("this")
	private FrameMetadata mLatestImageMetaData;
	@GuardedBy("this")
	private ByteBuffer mProcessingImage;
	@GuardedBy("this")
	private FrameMetadata mProcessingMetaData;

	@Override
	public synchronized void process(
            ByteBuffer data, FrameMetadata frameMetadata) {
		// Overwriting drops any frame still waiting; if frames 2 and 3 arrive while frame 1 is
		// processed, frame 3 runs next and frame 2 never does.
		mLatestImage = data;
		mLatestImageMetaData = frameMetadata;
		if (mProcessingImage == null && mProcessingMetaData == null) {
			processLatestImage();
		}
	}

	private synchronized void processLatestImage() {
		mProcessingImage = mLatestImage;
		mProcessingMetaData = mLatestImageMetaData;
		mLatestImage = null;
		mLatestImageMetaData = null;
		// With no frame waiting, both processing fields end up null, which is the state that lets
		// process() start the next frame directly.
		if (mProcessingImage != null && mProcessingMetaData != null) {
			processImage(mProcessingImage, mProcessingMetaData);
		}
	}

	private void processImage(ByteBuffer data, FrameMetadata frameMetadata) {
		FirebaseVisionImage image =
                FirebaseVisionImage.fromByteBuffer(
                        data,
                        new FirebaseVisionImageMetadata.Builder()
                                .setFormat(ImageFormat.NV21)
                                .setWidth(frameMetadata.getWidth())
                                .setHeight(frameMetadata.getHeight())
                                .setRotation(frameMetadata.getRotation())
                                .build());

		detectInVisionImage(image);
	}

	@Override
    public void stop() { }

	private void detectInVisionImage(FirebaseVisionImage image) {
		detectInImage(image)
				.addOnSuccessListener(
						results -> {
							onSuccess(results);
							// After each result, successful or failed, the newest pending frame is
							// taken next.
							processLatestImage();
						})
				.addOnFailureListener(
						e -> {
							onFailure(e);
							processLatestImage();
						});
	}

	protected abstract Task<T> detectInImage(FirebaseVisionImage image);

	protected abstract void onSuccess(@NonNull T results);

	protected abstract void onFailure(@NonNull Exception e);
}
