/*
 * Shows up to 200 call events from the call history stream in a list, filtered in two steps. The
 * picked filter menu item sets the result mask sent with the query. The trimmed, lower-cased
 * search text is then matched locally against each event's address or first remote user's URI.
 * Every filter pick, search change or events-changed callback clears the adapter and fetches
 * again. The fragment registers for event changes when its view is built and unregisters when the
 * view is destroyed, and resets the missed-call count whenever the tab is shown while selected.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SearchTabFragment;
import cz.dorvezo.softphone.contact.ContactDetailActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;

import java.util.Locale;

/**
 * The call history tab of the home screen: the calls, newest first, narrowed by the toolbar's
 * search and by its filter button (all or missed calls). A row calls back; its details button
 * shows the caller as a contact.
 */
public class HistoryFragment extends SearchTabFragment implements Listeners.OnEventsChanged {
    /**
     * The search text is matched only after fetching, so a query finds matches among these 200
     * events alone; older matching calls are not shown.
     */
    private static final int HISTORY_LIMIT = 200;

    /**
     * Null until onCreateView runs; the listener and query callbacks check it before reloading,
     * because reload uses it.
     */
    private HistoryAdapter mAdapter;
    @Nullable private String mQuery;
    /**
     * The id of the picked filter menu item, which is 0 for all calls or Event.RESULT_MISSED,
     * passed on as the query's result mask; it starts at 0.
     */
    private int mResultMask;

    public HistoryFragment() {
        super(R.string.history_empty);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        ListView list = view.findViewById(R.id.history_list);
        mAdapter = new HistoryAdapter(inflater.getContext());
        list.setAdapter(mAdapter);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setOnItemClickListener((parent, row, position, id) -> callBack(mAdapter.getItem(position)));
        // The adapter must exist before the first reload, and registering afterwards lets later
        // event changes reload the list.
        reload();
        Application.listeners.register(this);

        // The cast throws ClassCastException if the hosting activity does not implement
        // HomeActionBarActivity.
        TextView filter = ((HomeActionBarAdapter.HomeActionBarActivity) requireActivity()).getHomeActionBarAdapter().getHistoryFilterTextView();
        filter.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.history_all_calls);
            // The menu item ids double as mask values, so the click handler stores the id
            // directly.
            popup.getMenu().add(Menu.NONE, Event.RESULT_MISSED, Menu.NONE, R.string.history_missed_calls);
            popup.setOnMenuItemClickListener(item -> {
                mResultMask = item.getItemId();
                filter.setText(item.getTitle());
                reload();
                return true;
            });
            popup.show();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the register call in onCreateView, so events arriving after the view is gone
        // no longer reload it.
        Application.listeners.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        markSeen();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        markSeen();
    }

    // The missed calls count until the user has seen the history; clearing it clears their notification.
    private void markSeen() {
        // Both onResume and onHiddenChanged land here, but the count is cleared only while this
        // tab is the selected one.
        if (isSelected()) {
            SoftphoneGuiContext.instance().missedCount.set(0);
        }
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        if (mAdapter != null) {
            reload();
        }
    }

    @Override
    public void updateQueryString(@Nullable String queryText) {
        // Trimmed and lower-cased with the same locale as matches uses, so "  Alice " becomes
        // "alice" and matches "Alice Smith". Blank text becomes empty, and reload then keeps every
        // event.
        mQuery = queryText == null ? null : queryText.trim().toLowerCase(Locale.ROOT);
        if (mAdapter != null) {
            reload();
        }
    }

    private void reload() {
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        query.resultMask = mResultMask;
        EventPaging paging = new EventPaging();
        paging.limit = HISTORY_LIMIT;
        // Clearing first keeps a reload from duplicating rows. The cast to CallEvent relies on the
        // call history stream holding only call events.
        mAdapter.clear();
        for (Event event : Instance.Events.fetch(query, paging).events) {
            if (TextUtils.isEmpty(mQuery) || matches(event, mQuery)) {
                mAdapter.add((CallEvent) event);
            }
        }
    }

    private static boolean matches(@NonNull Event event, @NonNull String query) {
        // The first remote user's URI is checked as well, so "555" finds a named caller whose URI
        // is sip:555@host.
        return MessageUtil.getEventAddress(event).toLowerCase(Locale.ROOT).contains(query)
                || event.getRemoteUserCount() > 0 && event.getRemoteUser(0).getTransportUri().toLowerCase(Locale.ROOT).contains(query);
    }

    private static void callBack(@NonNull CallEvent event) {
        // An event without a remote user has no one to call, so the tap does nothing.
        if (event.getRemoteUserCount() > 0) {
            Utils.performCallAction(event.getRemoteUser(0).getTransportUri(), DialActionSet.dialActionSetForSingleTap(),
                    "history", event.getAccountId());
        }
    }

    private void showDetails(@NonNull CallEvent event) {
        if (event.getRemoteUserCount() == 0) {
            return;
        }
        RemoteUser user = event.getRemoteUser(0);
        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        if (user.getContactId() != null) {
            intent.putExtra(Contact.INTENT_EXTRA_CONTACT, user.getContactId());
        } else {
            // A caller not in any book shows as a contact of its own number, which can be added.
            intent.putExtra(Contact.INTENT_EXTRA_DISPLAY_NAME, MessageUtil.getEventAddress(event))
                    .putExtra(Contact.INTENT_EXTRA_URI, user.getTransportUri());
        }
        startActivity(intent);
    }

    private class HistoryAdapter extends ArrayAdapter<CallEvent> {
        HistoryAdapter(@NonNull Context context) {
            super(context, R.layout.history_row, R.id.history_name);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            CallEvent event = getItem(position);
            ((TextView) row.findViewById(R.id.history_name)).setText(MessageUtil.getEventAddress(event));
            ((TextView) row.findViewById(R.id.history_info)).setText(describe(event));
            row.findViewById(R.id.history_details).setOnClickListener(v -> showDetails(event));
            return row;
        }
    }

    /** Direction or missed, when, and for an answered call how long. */
    @NonNull
    private static String describe(@NonNull CallEvent event) {
        // A missed result takes precedence over direction, so a missed incoming call reads as
        // missed.
        int kind = event.getResult() == Event.RESULT_MISSED ? R.string.history_missed
                : event.getDirection() == Event.DIRECTION_INCOMING ? R.string.history_incoming : R.string.history_outgoing;
        StringBuilder text = new StringBuilder(AndroidUtil.getString(kind)).append(", ")
                .append(DateUtils.formatDateTime(AndroidUtil.getContext(), event.getTimestamp().toMilliseconds(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        // A zero duration adds nothing. Otherwise the value is formatted as seconds, so 75 appends
        // "01:15".
        if (event.getDuration() > 0) {
            text.append(", ").append(DateUtils.formatElapsedTime(event.getDuration()));
        }
        return text.toString();
    }
}
