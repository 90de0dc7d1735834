// Stand-in for the softphone SDK's group chat properties: name, description and picture of a group chat.
package cz.dorvezo.libsoftphone.messaging;

import androidx.annotation.Nullable;

/**
 * Properties of a group chat; a null field is left as it is when updating a group.
 */
public class GroupChatProperties {
    @Nullable public String name;
    @Nullable public String description;
    @Nullable public GroupChatAvatar avatar;
}
