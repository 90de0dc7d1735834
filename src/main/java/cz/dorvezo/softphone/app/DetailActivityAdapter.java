/*
 * Base RecyclerView adapter that places one fixed header view at position 0 above the entries
 * supplied by a subclass. Entry positions are shifted by one: with 3 entries, getItemCount is 4
 * and position 2 binds entry 1.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DetailActivityAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
	protected LayoutInflater mInflater;
	private View mHeaderView;

	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
	}

	public DetailActivityAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		// View type 0 is the header; setHeaderView must have been called before this runs.
		if (viewType == 0) {
			mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new HeaderHolder(mHeaderView);
		}
		return onCreateEntryViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
		// The header needs no binding; entry rows get their index moved back by one.
		if (position > 0) {
			onBindEntryViewHolder((T)holder, position - 1);
		}
	}

	@Override
	public int getItemCount(){
		return getEntriesCount() + 1;
	}

	protected abstract int getEntriesCount();

	@Override
	public int getItemViewType(int position){
		return position == 0 ? 0 : 1;
	}

	protected abstract void onBindEntryViewHolder(T holder,int position);

	protected abstract T onCreateEntryViewHolder(ViewGroup parent);

	private class HeaderHolder extends RecyclerView.ViewHolder {

		public HeaderHolder(View itemView){
			super(itemView);
		}
	}
}
