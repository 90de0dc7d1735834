/*
 * Base view holder that keeps a root view and a set of listeners. Subclasses call setRootView
 * first; findViewById then resolves against that root, and getListeners exposes the live set for
 * notification.
 */
package cz.dorvezo.common.viewmvx;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class BaseObservableViewMvx<ListenerType> extends BaseViewMvx implements ObservableViewMvx<ListenerType>{

	private View mRootView;
	/**
	 * A HashSet ignores duplicate registrations and gives no iteration order.
	 */
	private Set<ListenerType> mListeners = new HashSet<>();

	@Override public void registerListener(final ListenerType listener){
		// Null listeners are ignored.
		if(listener != null){
			mListeners.add(listener);
		}
	}

	@Override public void unregisterListener(final ListenerType listener){
		mListeners.remove(listener);
	}

	protected Set<ListenerType> getListeners(){
		return mListeners;
	}

	@Override public View getRootView(){
		return mRootView;
	}

	@Override protected void setRootView(final @NonNull View rootView){
		mRootView = rootView;
	}

	@Override protected <T extends View> T findViewById(final @IdRes int id){
		// setRootView must have run first, since mRootView is dereferenced here.
		return mRootView.findViewById(id);
	}
}
