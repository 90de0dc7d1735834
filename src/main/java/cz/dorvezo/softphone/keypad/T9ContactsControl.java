/*
 * A RecyclerView that shows T9 contact matches through its own T9ContactListAdapter, which the
 * constructor chain attaches with a vertical linear layout. refreshQuery is the entry point: it
 * passes a changed query to the adapter and reports whether any rows exist. The number-selected
 * listener is handed straight to the adapter.
 */
package cz.dorvezo.softphone.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class T9ContactsControl extends RecyclerView {
    private T9ContactListAdapter mT9ContactListAdapter = new T9ContactListAdapter();

    /**
     * The last query sent to the adapter. It stays null until the first accepted query.
     */
    String mQuery = null;

    public T9ContactsControl(@NonNull Context context) {
        this(context, null);
    }

    public T9ContactsControl(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public T9ContactsControl(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mT9ContactListAdapter);
        setBackgroundResource(R.drawable.t9_contact_list_bg);
    }

    public boolean refreshQuery(String query) {
        // When the setting is off or the query is empty, it returns false without touching the
        // adapter, so earlier rows remain.
        if (!SoftphoneGuiContext.instance().t9ContactsSearch.get()) return false;
        if (TextUtils.isEmpty(query)) return false;
        // Repeating the same query skips the search and only reports the current row count.
        if (query.equals(mQuery)) {
            return getItemCount() > 0;
        }
        mQuery = query;
        mT9ContactListAdapter.setContactQuery(query);
        return getItemCount() > 0;
    }

    public int getItemCount() {
        return mT9ContactListAdapter.getItemCount();
    }

    public void setListener(T9ContactsControlListener listener) {
        mT9ContactListAdapter.setListener(listener);
    }

    public interface T9ContactsControlListener {
        void onNumberSelected(String number);
    }
}
