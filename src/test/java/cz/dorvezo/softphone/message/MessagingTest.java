/*
 * Robolectric tests that drive the messaging screens: the conversation list on the home screen's
 * messages tab, the chat screen, creating and managing group chats, attachment download, upload
 * and viewing, camera and gallery picking, and the media viewer. Before each test, setUp
 * provisions account a1 from inline XML and starts the application. Incoming traffic is simulated
 * with SipNetwork.message, whose returned event gives the stream key that chat activities receive
 * in the "streamKey" extra. Activities started for a result are built by hand from the captured
 * intent. Their result is then fed back with receiveResult, and the main looper is idled or
 * advanced after each step that posts work.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.google.common.util.concurrent.MoreExecutors;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.contact.ContactPickerActivity;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.media.MediaStoreProvider;
import cz.dorvezo.softphone.message.data.RCItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Before
    public void setUp() {
        // photos are compressed and cropped by AsyncTasks
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        // This runs work the start posted, so each test begins with the account ready.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a fresh row view for the position, with no view to reuse, and reads the
     * text of the view with the given id. A view of another type fails the cast.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void messagesTabListsConversationsNewestFirstAndOpensOne() {
        // Bob's conversation exists before the home screen is built, and Carol's arrives after it.
        SipNetwork.message("a1", "sip:bob@example.test", "hi");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "messages")).setup().get();
        ListView list = home.findViewById(R.id.conversation_list);
        // The list must pick up this later conversation by itself, because the adapter is never
        // reset by the test.
        SipNetwork.message("a1", "sip:carol@example.test", "yo");

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("yo", text(list, 0, R.id.message_text));
        // A new message to Bob moves his conversation back to the top. Its key is kept so it can
        // be compared with the intent that opening the row sends.
        String key = SipNetwork.message("a1", "sip:bob@example.test", "again").getStreamKey();
        assertEquals("again", text(list, 0, R.id.message_text));

        // Row 0 is now Bob's, so clicking its item must start the chat screen for his stream.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(key, opened.getStringExtra("streamKey"));
    }

    @Test
    public void conversationShowsSendsAndMarksRead() {
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStream().key;
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", key)).setup().get();
        ListView list = chat.findViewById(R.id.message_list);
        TextView input = chat.findViewById(R.id.message_input);
        // Opening the chat leaves the stream with no unread messages.
        assertTrue(MessageUtil.getUnreadMessagesCount(key).getUnreadMessageList().isEmpty());

        // Input that is only whitespace sends nothing: the list still holds just the one received
        // message.
        input.setText("  ");
        chat.findViewById(R.id.send_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        input.setText("hello");
        chat.findViewById(R.id.send_btn).performClick();
        // The looper is idled so the send finishes and the row can show its final status.
        shadowOf(Looper.getMainLooper()).idle();
        // This reply arrives while the chat is open, and the last check expects it to count as
        // read too.
        SipNetwork.message("a1", "sip:bob@example.test", "fine");

        // There are three rows: "hi", "hello" and "fine", in the order they were exchanged.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("hello", text(list, 1, R.id.message_text));
        assertTrue(text(list, 1, R.id.message_info).endsWith("Sent"));
        assertEquals("fine", text(list, 2, R.id.message_text));
        assertTrue(MessageUtil.getUnreadMessagesCount(key).getUnreadMessageList().isEmpty());
    }

    @Test
    public void receivedAttachmentsDownloadThenOpen() {
        // These are two messages with no text, only an attachment, both from Bob and so in one
        // stream. The key comes from the second.
        SipNetwork.message("a1", "sip:bob@example.test", null, new File("stubs/media/photo.png"));
        String key = SipNetwork.message("a1", "sip:bob@example.test", null, new File("stubs/media/document.pdf")).getStreamKey();
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", key)).setup().get();
        ListView list = chat.findViewById(R.id.message_list);
        // For each of the two rows, the download overlay shows first. Tapping the download icon
        // and idling fetches the file, and a row view rebuilt afterwards is tapped to open it.
        for (int i = 0; i < 2; i++) {
            View attachment = list.getAdapter().getView(i, null, list).findViewById(R.id.attachment_view);
            assertEquals(View.VISIBLE, attachment.findViewById(R.id.download_overlay).getVisibility());
            attachment.findViewById(R.id.download_icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            list.getAdapter().getView(i, null, list).findViewById(R.id.attachment_view).performClick();
        }

        // the newest first
        Intent document = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("application/pdf", document.getType());
        // The photo, opened first, goes to the app's own MediaViewActivity.
        assertEquals(MediaViewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupChatNeedsParticipantsAndOpensOnceCreated() {
        CreateManageGroupChatActivity group = Robolectric.buildActivity(CreateManageGroupChatActivity.class).setup().get();
        // Pressing done with no participants only shows a toast and starts nothing.
        shadowOf(group).clickMenuItem(R.id.action_done);
        assertEquals(group.getString(R.string.group_please_add_participants), ShadowToast.getTextOfLatestToast());

        group.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        // The picker is built from the very intent the group screen started for a result, so its
        // result can be handed back to that screen.
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick.intent).setup().get();
        ((TextView) picker.findViewById(R.id.address_input)).setText("200, ");
        picker.findViewById(R.id.done_btn).performClick();
        // The picker's result code and intent are delivered as the system would deliver them on
        // return.
        shadowOf(group).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) group.findViewById(R.id.group_name)).setText("Team");
        // With a participant and a name, done creates the group and starts its chat with the new
        // stream key.
        shadowOf(group).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();

        EventStream stream = EventStream.load(shadowOf(group).getNextStartedActivity().getStringExtra("streamKey"));
        assertEquals("Team", MessageUtil.getChatName(stream));
        // The test expects two parties in the stream, though only one address was picked.
        assertEquals(2, stream.getStreamPartyCount());
    }

    /**
     * This builds an outgoing message on the stream with one PNG attachment and sends it through
     * Instance.Events.send. The nanoTime suffix keeps the names from successive calls apart, and
     * the event is returned so a view can show it.
     */
    private static MessageEvent sendPhoto(String key) {
        MessageEvent message = new MessageEvent(Event.DIRECTION_OUTGOING);
        message.setStream(EventStream.load(key));
        EventAttachment attachment = new EventAttachment("photo" + System.nanoTime(), "image/png");
        attachment.setContent(new File("stubs/media/photo.png"));
        message.addAttachment(attachment);
        Instance.Events.send(message);
        return message;
    }

    @Test
    public void anAttachmentViewShowsNoUploadOnceItsOwnIsDone() {
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStreamKey();
        // The view is built in a bare activity with no attribute set.
        AttachmentView view = new AttachmentView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        MessageEvent sent = sendPhoto(key);
        view.showAttachment(sent, null, 0);
        // Two seconds of looper time let this photo's upload run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // shown again once sent; what the view let go of the collector may take
        view.showAttachment(sent, null, 0);
        // Collection is requested before the second send, so anything the view let go of may
        // already be gone when the new upload reports.
        System.gc();
        // A second photo goes to the same stream. Its upload must not bring back the progress bar
        // on the view that shows the first photo.
        sendPhoto(key);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.findViewById(R.id.circular_progress_bar).getVisibility());
    }

    @Test
    public void theTypedGroupNameIsKeptWhenTheParticipantsAreScrolled() {
        CreateManageGroupChatActivity group = Robolectric.buildActivity(CreateManageGroupChatActivity.class).setup().get();
        ((TextView) group.findViewById(R.id.group_name)).setText("Team");
        group.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick.intent).setup().get();
        // Each setText replaces the field with the next address and a trailing separator, from 200
        // to 211.
        for (int i = 0; i < 12; i++)
            ((TextView) picker.findViewById(R.id.address_input)).setText((200 + i) + ", ");
        picker.findViewById(R.id.done_btn).performClick();
        shadowOf(group).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) group.findViewById(R.id.participant_list)).scrollToPosition(13);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(group).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();

        EventStream stream = EventStream.load(shadowOf(group).getNextStartedActivity().getStringExtra("streamKey"));
        assertEquals("Team", MessageUtil.getChatName(stream));
    }

    @Test
    public void recentConversationRowsShowTheirOwnItemAfterReuseAndSearch() {
        // Two contacts from the WEB_SERVICE source are provisioned, and the adapter below lists
        // them.
        Instance.Settings.provision(Xml.parse(new ByteArrayInputStream(("<provisioning>"
                + "<contact source=\"WEB_SERVICE\" id=\"c1\"><displayName>Alice Adams</displayName><entry type=\"tel\" uri=\"+420111\"/></contact>"
                + "<contact source=\"WEB_SERVICE\" id=\"c2\"><displayName>Bob Brown</displayName><entry type=\"tel\" uri=\"+420222\"/></contact>"
                + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The adapter starts with an empty list, the application's inflater and Glide, and a null
        // last argument.
        RecentConversationAdapter adapter = new RecentConversationAdapter(new ArrayList<>(), LayoutInflater.from(RuntimeEnvironment.getApplication()),
                Glide.with(RuntimeEnvironment.getApplication()), ContactSource.WEB_SERVICE, null);
        // with no conversations the contacts alone are listed
        adapter.setItems(new ArrayList<>());
        // With no conversations, position 0 already holds a contact, Alice.
        assertEquals("Alice Adams", adapter.getItem(0).getContact().getDisplayName());

        // a message row's view reused for a contact and back
        adapter.setItems(new ArrayList<>(Collections.singletonList(new RCItem(SipNetwork.message("a1", "sip:carol@example.test", "hi")))));
        View row = adapter.getView(0, null, list);
        // The conversation row's view is reused for the contact at position 1 and must hide the
        // photo icon. It is then reused back for the conversation, where the message text must
        // show again.
        adapter.getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.user_photo_icon).getVisibility());
        adapter.getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_text).getVisibility());

        // Alice checked, then a search shows Bob in her place
        adapter.handleCheckStateChanged(adapter.getView(1, null, list));
        adapter.searchContacts("Bob", 10);
        View bob = adapter.getView(1, null, list);
        assertEquals("Bob Brown", ((TextView) bob.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(View.INVISIBLE, bob.findViewById(R.id.user_photo_check_icon).getVisibility());
    }

    @Test
    public void aReusedMediaViewPausesItsNewVideoAndShowsNoPlayButtonOverAnImage() {
        MediaViewActivity viewer = Robolectric.buildActivity(MediaViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), MediaViewActivity.class)
                .putExtra(MediaView.EXTRA_MEDIA_URI, Uri.fromFile(new File("stubs/media/clip.mp4")))).setup().get();
        // The MediaView is the first child of the activity's content frame.
        MediaView media = (MediaView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = media.findViewById(R.id.video_view);
        // The first clip is started with the play button and then paused.
        media.findViewById(R.id.play_view).performClick();
        media.pausePlayer();
        // the next video starts by itself once prepared
        media.updateView(Uri.fromFile(new File("stubs/media/clip.mp4")), true, 1);
        // The video is started by hand, standing for the automatic start, and pausePlayer must
        // stop the new clip.
        video.start();
        media.pausePlayer();
        assertFalse(video.isPlaying());

        // Showing an image must hide the play button left from the clip.
        media.updateView(Uri.fromFile(new File("stubs/media/photo.png")), false, 2);
        assertEquals(View.GONE, media.findViewById(R.id.play_view).getVisibility());
    }

    @Test
    public void deletingTheLastConversationClosesItAndEmptiesTheTab() {
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStreamKey();
        // The home screen is built before the deletion, so its list has to empty itself.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "messages")).setup().get();
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", key)).setup().get();
        // The details menu starts the manage screen for a result, and that screen is built from
        // the captured intent.
        shadowOf(chat).clickMenuItem(R.id.action_details);
        ShadowActivity.IntentForResult details = shadowOf(chat).getNextStartedActivityForResult();
        CreateManageGroupChatActivity manage = Robolectric.buildActivity(CreateManageGroupChatActivity.class, details.intent).setup().get();

        manage.onLeaveGroupClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // When the leave result is handed back, the chat must finish, and the home tab must list
        // no conversations.
        shadowOf(chat).receiveResult(details.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());

        assertTrue(chat.isFinishing());
        assertEquals(0, ((ListView) home.findViewById(R.id.conversation_list)).getAdapter().getCount());
    }

    @Test
    public void croppedPhotoBecomesTheGroupsAvatar() {
        // The camera flow needs these permissions granted before the photo is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupChatMetadata metadata = new GroupChatMetadata();
        metadata.members = new ArrayList<>(Collections.singletonList(new StreamParty("200")));
        // A one-element array lets the callback lambda store the new stream key.
        String[] key = new String[1];
        Instance.GroupManagement.createGroupChat("a1", metadata, (success, streamKey) -> key[0] = streamKey);
        // The looper is idled so the creation callback has run and the key is set.
        shadowOf(Looper.getMainLooper()).idle();
        CreateManageGroupChatActivity group = Robolectric.buildActivity(CreateManageGroupChatActivity.class,
                new Intent().putExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY, key[0])).setup().get();
        group.findViewById(R.id.group_chat_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(group).getNextStartedActivityForResult();

        // Capture, accept and crop each post work, so the looper is idled after every step before
        // the result goes back.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, camera.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.btn_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.crop_image_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(group).receiveResult(camera.intent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The stream's avatar path must now point to an existing file.
        assertTrue(new File(EventStream.load(key[0]).getAvatarPath()).isFile());
    }

    @Test
    public void photoTakenFromTheAttachActionIsSentWithTheMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStream().key;
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", key)).setup().get();
        chat.findViewById(R.id.attach_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SoftphoneApplication.ALIAS_MEDIA, camera.intent.getComponent().getClassName());

        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, camera.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.btn_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.accept).performClick();
        shadowOf(chat).receiveResult(camera.intent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        // Only 600 ms of looper time pass, so the upload is still in progress when the row is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // the upload goes on, in quarters, and its progress shows in the message's info
        ListView list = chat.findViewById(R.id.message_list);
        // Child 0 is the received "hi", and child 1 is the message carrying the photo.
        TextView info = list.getChildAt(1).findViewById(R.id.message_info);
        assertTrue(info.getText().toString().endsWith("Sending 50 %"));
        // Another second lets the upload finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MessageEvent sent = (MessageEvent) list.getAdapter().getItem(1);
        // The attachment is sent as JPEG.
        assertEquals("image/jpeg", sent.getAttachmentAt(0).getContentType());
        assertEquals(Event.RESULT_SUCCESS, sent.getResult());
        assertTrue(text(list, 1, R.id.message_info).endsWith("Sent"));
    }

    @Test
    public void severalItemsPickedInTheGalleryAreSentInOneMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The stubbed media store holds a photo and a clip, the two gallery items.
        MediaStoreProvider.install(new File("stubs/media/photo.png"), new File("stubs/media/clip.mp4"));
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStream().key;
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("streamKey", key)).setup().get();
        chat.findViewById(R.id.attach_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, gallery.intent).setup().get();
        shadowOf((GridView) media.findViewById(R.id.gallery)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // the thumbnails load in the background; a damaged item could not be picked
        GridView items = media.findViewById(R.id.gallery);
        // The loop polls up to 100 times with a real 50 ms sleep each time, so it waits about five
        // seconds at most, until the preview of item 1 has a drawable. The loading happens off the
        // main looper, so idling alone does not finish it.
        for (int i = 0; i < 100 && ((ImageView) ((ViewGroup) items.getChildAt(1).findViewById(R.id.gallery_preview))
                .getChildAt(0)).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both items are tapped once their previews are in, and the menu's OK returns the
        // selection.
        shadowOf(items).performItemClick(0);
        shadowOf(items).performItemClick(1);
        shadowOf(media).clickMenuItem(R.id.menu_ok);
        shadowOf(chat).receiveResult(gallery.intent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        // Three seconds of looper time let the upload of both items complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MessageEvent sent = (MessageEvent) ((ListView) chat.findViewById(R.id.message_list)).getAdapter().getItem(1);
        // Both picked items travel as attachments of one message.
        assertEquals(2, sent.getAttachmentCount());
        assertEquals(Event.RESULT_SUCCESS, sent.getResult());
    }
}
