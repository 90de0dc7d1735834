/*
 * Builds every row in code rather than from layouts and serves two row kinds: one draggable row
 * per entry of mItems, followed by a single buttons row that is always last. getItemViewType picks
 * the row kind by position, onCreateViewHolder builds the matching views, and onBindViewHolder
 * fills the item rows. Touching a handle only tells OnDragStartListener that a drag began; the
 * host then reports each step through onItemMove, which reorders mItems in place. Taps on rows and
 * buttons go to ItemClickedListener.
 */
package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * A reorderable list: one draggable row per item, ticked when the item is checked, then a row with
 * cancel and done buttons. Positions of the item rows are their indexes in mItems.
 */
public class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final int TYPE_BUTTONS = 1;
    public static final int TYPE_ITEM = 2;

    /**
     * getItems returns this same list, not a copy, so a caller holding it sees later moves and
     * later setItems calls.
     */
    protected final List<ItemData<?>> mItems = new ArrayList<>();
    private final Context mContext;
    private final OnDragStartListener mDragStartListener;
    private final String mCancelText;
    private final String mDoneText;
    private final ItemClickedListener mItemClickedListener;

    public ItemAdapter(Context context, OnDragStartListener dragStartListener, String cancelText, String doneText, ItemClickedListener itemClickedListener) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mCancelText = cancelText;
        mDoneText = doneText;
        mItemClickedListener = itemClickedListener;
    }

    /**
     * Shows these items, in their order.
     */
    public void setItems(@NonNull List<? extends ItemData<?>> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * @return the items in their order as the user left it
     */
    @NonNull
    public List<ItemData<?>> getItems() {
        return mItems;
    }

    /**
     * Moves the item dragged from one row to another; the buttons' row takes none.
     *
     * @return whether the item moved
     */
    public boolean onItemMove(int from, int to) {
        // Neither index may reach the buttons row: with 3 items the count is 4 and position 3 is
        // the buttons, so a move from or to 3 is refused and the buttons stay last.
        if (from >= mItems.size() || to >= mItems.size()) {
            return false;
        }
        // Removing before inserting gives the slot the adapter expects, e.g. [A,B,C] from 0 to 2:
        // remove A gives [B,C], insert at 2 gives [B,C,A], matching notifyItemMoved(0, 2).
        mItems.add(to, mItems.remove(from));
        notifyItemMoved(from, to);
        return true;
    }

    @Override
    public int getItemCount() {
        // One extra position for the buttons row, so an empty list still shows the buttons (count
        // 1).
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are items and position size is the buttons row; this must agree
        // with getItemCount and onItemMove.
        return position < mItems.size() ? TYPE_ITEM : TYPE_BUTTONS;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(mContext);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 16dp at the sides and a quarter of that, 4dp, above and below.
        int padding = Units.dp(16);
        row.setPadding(padding, padding / 4, padding, padding / 4);
        if (viewType == TYPE_BUTTONS) {
            // setGravity replaces the whole gravity, so the buttons row drops CENTER_VERTICAL and
            // pushes its buttons to the end.
            row.setGravity(Gravity.END);
            row.addView(createButton(mCancelText, v -> mItemClickedListener.onCancelClicked()));
            row.addView(createButton(mDoneText, v -> mItemClickedListener.onDoneClicked()));
            return new BaseViewHolder(row);
        }
        // the row's tap ticks it, so the box itself takes no taps
        CheckBox check = new CheckBox(mContext);
        check.setClickable(false);
        row.addView(check);
        LinearLayout texts = new LinearLayout(mContext);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mContext);
        TextView description = new TextView(mContext) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // only a row with a description gives it room
                setVisibility(text.length() == 0 ? GONE : VISIBLE);
            }
        };
        texts.addView(title);
        texts.addView(description);
        // Width 0 with weight 1 gives the texts all the width left between the tick and the
        // handle.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView handle = new ImageView(mContext);
        handle.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        row.addView(handle, new LinearLayout.LayoutParams(Units.dp(32), Units.dp(32)));
        return new DraggableViewHolder(row, check, title, description, handle);
    }

    private Button createButton(String text, android.view.View.OnClickListener listener) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The buttons row has nothing to bind; its listeners were set when it was created.
        if (!(holder instanceof DraggableViewHolder)) {
            return;
        }
        DraggableViewHolder itemHolder = (DraggableViewHolder) holder;
        ItemData<?> item = mItems.get(position);
        itemHolder.checkView.setChecked(item.checked);
        itemHolder.titleView.setText(item.label);
        // Clearing the text goes through the overridden onTextChanged, which hides the description
        // on every bound row, including recycled ones.
        itemHolder.descriptionView.setText(null);
        // Each bind replaces the listener, so a recycled row reports the item now at its position.
        itemHolder.itemView.setOnClickListener(v -> mItemClickedListener.onItemClicked(item));
        itemHolder.handleView.setOnTouchListener((v, event) -> {
            // Only the first touch starts a drag; returning false leaves the event to the handle's
            // other handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onDragStarted(itemHolder);
            }
            return false;
        });
    }
}
