package cz.dorvezo.common.viewmvx;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

/**
 * A view in the model-view pattern: wraps a root view and looks its children up.
 */
public abstract class BaseViewMvx {

	/**
	 * Returns the view hierarchy this wrapper stands for.
	 */
	public abstract View getRootView();

	protected abstract void setRootView(@NonNull View rootView);

	/**
	 * The generic return spares callers a cast. A wrong T fails with ClassCastException where the
	 * result is assigned.
	 */
	protected abstract <T extends View> T findViewById(@IdRes int id);
}
