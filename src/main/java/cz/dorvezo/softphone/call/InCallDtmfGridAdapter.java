/*
 * Shows the action-button storage of the shared SoftphoneGuiContext as a grid of
 * CallControlButtons. Each cell gets the item's display name and, when the item has a drawable
 * file, an icon loaded asynchronously by Glide, square at call_action_item_height and
 * center-cropped. Count and items are read from storage on every call, with nothing cached, so a
 * change only shows after onStorageChanged rebinds every cell. A tap resolves the holder's current
 * position, and only Dtmf-type actions reach OnCommandClickListener, as their value string.
 */
package cz.dorvezo.softphone.call;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonItem;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

import java.io.File;

public class InCallDtmfGridAdapter extends RecyclerView.Adapter<InCallDtmfGridAdapter.DtmfViewHolder>
		implements QuickDialStorage.ChangeCallback {

	private SoftphoneGuiContext mGuiContext;
	private InCallDtmfGridAdapter.OnCommandClickListener mOnCommandClickListener;
	/**
	 * Glide request manager supplied by the caller; every icon load and clear in this adapter goes
	 * through it.
	 */
	private RequestManager mGlide;

	public InCallDtmfGridAdapter(final InCallDtmfGridAdapter.OnCommandClickListener onCommandClickListener,
								 RequestManager glide) {
		mOnCommandClickListener = onCommandClickListener;
		mGuiContext = SoftphoneGuiContext.instance();
		mGlide = glide;
	}

	@Override
	public InCallDtmfGridAdapter.DtmfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false because RecyclerView attaches the holder's view itself.
		CallControlButton dtmfView = (CallControlButton) LayoutInflater.from(AndroidUtil.getContext())
				.inflate(R.layout.in_call_dtmf_item, parent, false);
		return new DtmfViewHolder(dtmfView);
	}

	@Override
	public void onBindViewHolder(DtmfViewHolder holder, int position) {
		ActionButtonItem dtmfItem = getItem(position);
		int buttonIconSize = AndroidUtil.getDimension(R.dimen.call_action_item_height);
		File file = dtmfItem.getDrawableFile();
		// The holder's earlier load is cancelled and its icon put back to the layout's, which
		// items without a drawable file keep.
		mGlide.clear(holder.mIconTarget);
		// The target is kept in the holder so the next bind of this holder can clear it. Items
		// without a file store null, and clearing a null target does nothing.
		holder.mIconTarget = file == null ? null : loadImage(file, holder.mDtmfItemView, buttonIconSize);
		holder.mDtmfItemView.setActionTitle(dtmfItem.getDisplayName());
	}

	/**
	 * override(size) requests a size×size image, and centerCrop fills that square, trimming the
	 * longer side.
	 */
	private CustomTarget<Drawable> loadImage(File file, CallControlButton view, int size) {
		return mGlide
				.load(file)
				.override(size)
				.centerCrop()
				.into(new CustomTarget<Drawable>() {
					@Override
					public void onResourceReady(@NonNull Drawable resource,
												@Nullable Transition<? super Drawable> transition) {
						view.setActionDrawable(resource);
					}

					// Once cleared, the loaded drawable may be recycled, so the view goes back to the
					// layout's icon.
					@Override public void onLoadCleared(@Nullable Drawable placeholder) {
						view.setActionDrawable(AndroidUtil.getDrawable(R.drawable.ic_pause_48dp));
					}
				});
	}

	@Override
	public int getItemCount() {
		// Storage is queried live, so position and count always match its current contents.
		return mGuiContext.getActionButtonStorage().getItemCount();
	}

	public ActionButtonItem getItem(int position) {
		return mGuiContext.getActionButtonStorage().getItem(position);
	}

	@Override
	public void onStorageChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Taps on non-Dtmf actions are silently ignored here.
	 */
	private void onDtmfItemClicked(Action action) {
		if (action.type == Action.Type.Dtmf) {
			// The listener is not null-checked, so the constructor expects a non-null one.
			mOnCommandClickListener.onCommandClicked(action.value);
		}
	}

	public class DtmfViewHolder extends RecyclerView.ViewHolder {
		public CallControlButton mDtmfItemView;
		/**
		 * Null when the bound item has no drawable file.
		 */
		CustomTarget<Drawable> mIconTarget;

		public DtmfViewHolder(CallControlButton view) {
			super(view);
			mDtmfItemView = view;
			mDtmfItemView.setOnClickListener((v) -> {
				// The adapter position is read at click time so that the item reflects the current
				// data; during a full rebind there is none.
				if (getAdapterPosition() != RecyclerView.NO_POSITION) {
					onDtmfItemClicked(getItem(getAdapterPosition()).getAction());
				}
			});
		}
	}

	public interface OnCommandClickListener {
		void onCommandClicked(String command);
	}
}
