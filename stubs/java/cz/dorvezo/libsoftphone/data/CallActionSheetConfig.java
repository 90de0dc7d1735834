// Stand-in for the softphone SDK's call action sheet setup: which action buttons a call's sheet shows.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The action buttons offered for one call, in display order.
 */
public class CallActionSheetConfig {
    /** Event id of the call the sheet belongs to. */
    public final long callEventId;
    /** Ids of the action button items to show. */
    @NonNull public final List<String> actionButtonIds;

    public CallActionSheetConfig(long callEventId, @NonNull String... actionButtonIds) {
        this.callEventId = callEventId;
        this.actionButtonIds = Collections.unmodifiableList(Arrays.asList(actionButtonIds.clone()));
    }
}
