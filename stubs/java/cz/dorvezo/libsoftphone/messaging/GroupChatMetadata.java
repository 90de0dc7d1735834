// Stand-in for the softphone SDK's group chat metadata: what a new group chat is created with.
package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.ArrayList;
import java.util.List;

/**
 * Members and properties of a group chat to create.
 */
public class GroupChatMetadata {
    /** The invited members, without the creator. */
    @NonNull public List<StreamParty> members = new ArrayList<>();
    @Nullable public GroupChatProperties properties;
}
