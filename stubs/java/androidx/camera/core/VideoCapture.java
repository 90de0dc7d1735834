// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): a recording is a plain file saved on stop.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records video. With no camera device behind it, a recording is an empty file written when the
 * recording stops; listeners are called on the main thread as CameraX does.
 */
public class VideoCapture extends UseCase {
    /** Why a recording failed. */
    public enum UseCaseError {
        UNKNOWN_ERROR,
        MUXER_ERROR
    }

    /** Hints for the saved recording. */
    public static final class Metadata {
    }

    /** Told when a recording has been saved or has failed. */
    public interface OnVideoSavedListener {
        void onVideoSaved(@NonNull File file);

        void onError(@NonNull UseCaseError useCaseError, @NonNull String message, @Nullable Throwable cause);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private File mFile;
    private OnVideoSavedListener mListener;

    public VideoCapture(@NonNull VideoCaptureConfig config) {
    }

    /** Starts recording into file; {@link #stopRecording()} saves it. */
    public void startRecording(@Nullable File file, @NonNull OnVideoSavedListener listener, @NonNull Metadata metadata) {
        String error = !CameraX.isBound(this) ? "Not bound to a camera"
                : mFile != null ? "A recording is in progress"
                : file == null ? "No output file" : null;
        if (error != null) {
            mMain.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, error, null));
            return;
        }
        mFile = file;
        mListener = listener;
    }

    /** Stops the recording and saves its file; does nothing when not recording. */
    public void stopRecording() {
        File file = mFile;
        OnVideoSavedListener listener = mListener;
        if (file == null)
            return;
        mFile = null;
        mListener = null;
        try {
            new FileOutputStream(file).close();
            mMain.post(() -> listener.onVideoSaved(file));
        } catch (IOException e) {
            mMain.post(() -> listener.onError(UseCaseError.MUXER_ERROR, "Failed to write " + file, e));
        }
    }
}
