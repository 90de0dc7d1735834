/*
 * Lists the contact sources as rows the user can drag into a new order and tick on or off, working
 * on a copy until done or cancel. The adapter is filled from ContactSourcesWidget.getItems(), and
 * an ItemTouchHelper asks the adapter to move rows as they are dragged. The activity acts as the
 * adapter's drag-start and click listener, so it starts drags and flips ticks itself. Done hands
 * the adapter's rows, in their current order, to ContactSourcesWidget.save, while cancel only
 * finishes.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.widget.ContactSourcesWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.settings.ContactSourceAdapter;
import cz.dorvezo.settings.ItemClickedListener;
import cz.dorvezo.settings.OnDragStartListener;

/**
 * Settings screen of the contact sources: the user drags them into order and ticks the ones that
 * are on; done keeps both (see {@link ContactSourcesWidget}), cancel leaves them as they were.
 */
public class ContactSourcesActivity extends Activity implements OnDragStartListener, ItemClickedListener {
    private ContactSourceAdapter mAdapter;
    private ItemTouchHelper mTouchHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.contact_sources);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ContactSourceAdapter(this, this, getString(R.string.cancel), getString(R.string.save), this);
        mAdapter.setItems(ContactSourcesWidget.getItems());
        list.setAdapter(mAdapter);
        // rows move only by their handle (onDragStarted), up or down
        mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off, so a drag starts only when onDragStarted calls
                // startDrag.
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // The return value tells the helper whether the adapter accepted the move between
                // these two adapter positions.
                return mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            // No swipe directions are given to SimpleCallback, so this is never called.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        mTouchHelper.attachToRecyclerView(list);
        setContentView(list);
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder holder) {
        mTouchHelper.startDrag(holder);
    }

    @Override
    public void onItemClicked(ItemData<?> item) {
        item.checked = !item.checked;
        // ItemData does not override equals, so indexOf finds this exact row and only that row is
        // redrawn.
        mAdapter.notifyItemChanged(mAdapter.getItems().indexOf(item));
    }

    @Override
    public void onCancelClicked() {
        finish();
    }

    @Override
    public void onDoneClicked() {
        ContactSourcesWidget.save(mAdapter.getItems());
        finish();
    }
}
