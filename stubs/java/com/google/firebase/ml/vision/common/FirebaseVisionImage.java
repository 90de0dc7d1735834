// Stand-in for Firebase ML Vision (firebase-ml-vision, not served by any registry): a camera frame to detect in.
package com.google.firebase.ml.vision.common;

import android.graphics.ImageFormat;

import androidx.annotation.NonNull;

import com.google.firebase.ml.common.FirebaseMLException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;

/** An image for the detectors. */
public class FirebaseVisionImage {
    private final byte[] mData;
    private final FirebaseVisionImageMetadata mMetadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        mData = data;
        mMetadata = metadata;
    }

    /** An image from a frame's bytes; they are copied, as camera buffers are reused. */
    @NonNull
    public static FirebaseVisionImage fromByteBuffer(@NonNull ByteBuffer data, @NonNull FirebaseVisionImageMetadata metadata) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return new FirebaseVisionImage(bytes, metadata);
    }

    /**
     * The image's brightness plane for ZXing: the Y plane that opens an NV21 frame.
     *
     * @throws FirebaseMLException when the format is not NV21 or the bytes are fewer than the size says
     */
    @NonNull
    public LuminanceSource toLuminanceSource() throws FirebaseMLException {
        int width = mMetadata.width;
        int height = mMetadata.height;
        if (mMetadata.format != ImageFormat.NV21)
            throw new FirebaseMLException("Unsupported image format " + mMetadata.format);
        if (width <= 0 || height <= 0 || (long) width * height > mData.length)
            throw new FirebaseMLException("Image of " + mData.length + " bytes is not " + width + "x" + height);
        return new PlanarYUVLuminanceSource(mData, width, height, 0, 0, width, height, false);
    }
}
