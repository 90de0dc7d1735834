package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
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
 * A reorderable list: one draggable row per item, then a row with cancel and done buttons.
 * Positions of the item rows are their indexes in mItems.
 */
public class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final int TYPE_BUTTONS = 1;
    public static final int TYPE_ITEM = 2;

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

    @Override
    public int getItemCount() {
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mItems.size() ? TYPE_ITEM : TYPE_BUTTONS;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(mContext);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Units.dp(16);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        if (viewType == TYPE_BUTTONS) {
            row.setGravity(Gravity.END);
            row.addView(createButton(mCancelText, v -> mItemClickedListener.onCancelClicked()));
            row.addView(createButton(mDoneText, v -> mItemClickedListener.onDoneClicked()));
            return new BaseViewHolder(row);
        }
        LinearLayout texts = new LinearLayout(mContext);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mContext);
        TextView description = new TextView(mContext);
        texts.addView(title);
        texts.addView(description);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView handle = new ImageView(mContext);
        handle.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        row.addView(handle);
        return new DraggableViewHolder(row, title, description, handle);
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
        if (!(holder instanceof DraggableViewHolder)) {
            return;
        }
        DraggableViewHolder itemHolder = (DraggableViewHolder) holder;
        ItemData<?> item = mItems.get(position);
        itemHolder.titleView.setText(item.label);
        itemHolder.descriptionView.setText(null);
        itemHolder.itemView.setOnClickListener(v -> mItemClickedListener.onItemClicked(item));
        itemHolder.handleView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onDragStarted(itemHolder);
            }
            return false;
        });
    }
}
