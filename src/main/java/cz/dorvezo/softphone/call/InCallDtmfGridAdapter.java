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

/**
 * Grid of action buttons read from the shared action button storage; only items whose action is of
 * DTMF type send their value to the listener.
 */
public class InCallDtmfGridAdapter extends RecyclerView.Adapter<InCallDtmfGridAdapter.DtmfViewHolder>
		implements QuickDialStorage.ChangeCallback {

	private SoftphoneGuiContext mGuiContext;
	private InCallDtmfGridAdapter.OnCommandClickListener mOnCommandClickListener;
	private RequestManager mGlide;

	public InCallDtmfGridAdapter(final InCallDtmfGridAdapter.OnCommandClickListener onCommandClickListener,
								 RequestManager glide) {
		mOnCommandClickListener = onCommandClickListener;
		mGuiContext = SoftphoneGuiContext.instance();
		mGlide = glide;
	}

	@Override
	public InCallDtmfGridAdapter.DtmfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CallControlButton dtmfView = (CallControlButton) LayoutInflater.from(AndroidUtil.getContext())
				.inflate(R.layout.in_call_dtmf_item, parent, false);
		return new DtmfViewHolder(dtmfView);
	}

	@Override
	public void onBindViewHolder(DtmfViewHolder holder, int position) {
		ActionButtonItem dtmfItem = getItem(position);
		int buttonIconSize = AndroidUtil.getDimension(R.dimen.call_action_item_height);
		File fileUri = dtmfItem.getDrawableFile();
		// Items without a drawable file keep whatever icon the layout supplies.
		if (fileUri != null) {
			loadImage(fileUri, holder.mDtmfItemView, buttonIconSize);
		}
		holder.mDtmfItemView.setActionTitle(dtmfItem.getDisplayName());
	}

	/**
	 * The image is scaled to size and center-cropped to a square before it is set on the button.
	 */
	private void loadImage(File file, CallControlButton view, int size) {
		mGlide
				.load(file)
				.override(size)
				.centerCrop()
				.into(new CustomTarget<Drawable>() {
					@Override
					public void onResourceReady(@NonNull Drawable resource,
												@Nullable Transition<? super Drawable> transition) {
						view.setActionDrawable(resource);
					}

					// The cleared callback does nothing, so the last loaded drawable stays on the
					// view.
					@Override public void onLoadCleared(@Nullable Drawable placeholder) {
					}
				});
	}

	@Override
	public int getItemCount() {
		return mGuiContext.getActionButtonStorage().getItemCount();
	}

	public ActionButtonItem getItem(int position) {
		return mGuiContext.getActionButtonStorage().getItem(position);
	}

	/**
	 * Any storage change rebinds every item, because the callback does not say which entries
	 * changed.
	 */
	@Override
	public void onStorageChanged() {
		notifyDataSetChanged();
	}

	private void onDtmfItemClicked(Action action) {
		if (action.type == Action.Type.Dtmf) {
			mOnCommandClickListener.onCommandClicked(action.value);
		}
	}

	public class DtmfViewHolder extends RecyclerView.ViewHolder {
		public CallControlButton mDtmfItemView;

		public DtmfViewHolder(CallControlButton view) {
			super(view);
			mDtmfItemView = view;
			mDtmfItemView.setOnClickListener((v) -> {
				// The adapter position is read at click time so that the item reflects the current
				// data.
				onDtmfItemClicked(getItem(getAdapterPosition()).getAction());
			});
		}
	}

	public interface OnCommandClickListener {
		void onCommandClicked(String command);
	}
}
