package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.message.data.RCItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The messages tab of the home screen: the conversations, newest first, and a button that starts
 * a new one.
 */
public class MessagesFragment extends HomeFragment implements Listeners.OnEventsChanged, RecentConversationAdapter.Listener {
    private RecentConversationAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_fragment, container, false);
        ListView list = view.findViewById(R.id.conversation_list);
        list.setEmptyView(view.findViewById(R.id.empty));
        // Not bound to this tab: a tab-bound request manager adds its own fragment to the home screen.
        mAdapter = new RecentConversationAdapter(new ArrayList<>(), inflater, Glide.with(inflater.getContext().getApplicationContext()), null, this);
        list.setAdapter(mAdapter);
        view.findViewById(R.id.new_message).setOnClickListener(v -> startActivity(new Intent(getContext(), MessageDetailActivity.class)));
        view.findViewById(R.id.new_group).setOnClickListener(v -> startActivity(new Intent(getContext(), CreateManageGroupChatActivity.class)));
        Application.listeners.register(this);
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        Application.listeners.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        reload();
    }

    @Override
    public void onRCItemClicked(@NonNull RCItem item, @NonNull View view, int position) {
        startActivity(new Intent(getContext(), MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, item.getMessageEvent().getStreamKey()));
    }

    private void reload() {
        ArrayList<RCItem> items = new ArrayList<>();
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
            query.streamKey = stream.key;
            Event[] messages = Instance.Events.fetch(query).events;
            // A new group chat has no message yet to show it by.
            if (messages.length == 0) {
                continue;
            }
            items.add(new RCItem((MessageEvent) messages[0]));
        }
        Collections.sort(items, (a, b) -> b.getMessageEvent().getTimestamp().compareTo(a.getMessageEvent().getTimestamp()));
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }
}
