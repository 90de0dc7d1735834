// Stand-in for the softphone SDK's attachment download status callback.
package cz.dorvezo.libsoftphone.callback;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.AttachmentStatusInfo;

/**
 * Receives whether a requested attachment download could start.
 */
public interface ContentStatusCallback {
    void onContentStatus(@NonNull AttachmentStatusInfo info);
}
