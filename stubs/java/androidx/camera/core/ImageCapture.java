// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): takePicture writes a plain grey JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes still pictures. With no camera device behind it, a picture is a plain grey image of the
 * configured aspect ratio; listeners are called on the main thread as CameraX does.
 */
public class ImageCapture extends UseCase {
    /** Width in pixels of the pictures taken; the height follows the aspect ratio. */
    private static final int PICTURE_WIDTH = 640;

    /** Trade-off between speed and quality. */
    public enum CaptureMode {
        MIN_LATENCY
    }

    /** Why a picture could not be taken. */
    public enum UseCaseError {
        UNKNOWN_ERROR,
        FILE_IO_ERROR
    }

    /** Hints for the saved picture. */
    public static final class Metadata {
        /** Whether the picture is mirrored left to right (front camera). */
        public boolean isReversedHorizontal;
    }

    /** Told when a picture has been saved or has failed. */
    public interface OnImageSavedListener {
        void onImageSaved(@NonNull File file);

        void onError(@NonNull UseCaseError useCaseError, @NonNull String message, @Nullable Throwable cause);
    }

    private final ImageCaptureConfig mConfig;
    private FlashMode mFlashMode;

    public ImageCapture(@NonNull ImageCaptureConfig config) {
        mConfig = config;
        mFlashMode = config.flashMode;
    }

    @NonNull
    public FlashMode getFlashMode() {
        return mFlashMode;
    }

    public void setFlashMode(@NonNull FlashMode flashMode) {
        mFlashMode = flashMode;
    }

    /** Takes a picture into file and then tells listener, on the main thread. */
    public void takePicture(@Nullable File file, @NonNull OnImageSavedListener listener, @NonNull Metadata metadata) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!CameraX.isBound(this)) {
            main.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        if (file == null) {
            main.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, "No output file", null));
            return;
        }
        int height = Math.max(1, PICTURE_WIDTH * mConfig.targetAspectRatio.getDenominator()
                / mConfig.targetAspectRatio.getNumerator());
        Bitmap picture = Bitmap.createBitmap(PICTURE_WIDTH, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("JPEG encoding failed");
            main.post(() -> listener.onImageSaved(file));
        } catch (IOException e) {
            main.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, "Failed to write " + file, e));
        } finally {
            picture.recycle();
        }
    }
}
