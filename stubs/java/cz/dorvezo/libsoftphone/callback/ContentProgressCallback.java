// Stand-in for the softphone SDK's attachment transfer progress callback.
package cz.dorvezo.libsoftphone.callback;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentProgressInfo;

/**
 * Receives the progress of attachment uploads and downloads.
 */
public interface ContentProgressCallback {
    void onContentProgress(@NonNull AttachmentProgressInfo info);
}
