package cz.dorvezo.softphone.util;

import android.view.View;
import android.widget.LinearLayout;

/** User interface helper class that provides an easy way to dynamically change the weight of a View
 * contained in a LinearLayout. */
public class ViewWeightHandler {
	/**
	 * Weights assume the two views of the layout share a total of 1.
	 */
	public static final float EQUAL_WEIGHT = 0.5f;
	public static final float MIN_WEIGHT = 0.3f;
	public static final float MAX_WEIGHT = 0.7f;
	public static final float TOTAL_WEIGHT = 1f;
	private View mView;
	private float mMaxWeight;
	private float mMinWeight;

	public View getView() {
		return mView;
	}

	public float getMinWeight() {
		return mMinWeight;
	}

	public float getMaxWeight() {
		return mMaxWeight;
	}

	public ViewWeightHandler(View view, float maxWeight, float minWeight) {
		mView = view;
		mMaxWeight = maxWeight;
		mMinWeight = minWeight;
	}

	public void handle(float weight) {
		// A weight of TOTAL_WEIGHT or more lets the view fill the layout unclamped; lower weights
		// are held in [min, max].
		if (! (weight >= TOTAL_WEIGHT)) { //must behave according to conditions only if the touched View weight is not full
			if (weight > mMaxWeight) {
				weight = mMaxWeight;
			}
			else if (weight < mMinWeight) {
				weight = mMinWeight;
			}
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
		params.weight = weight;
		mView.setLayoutParams(params);
	}
}
