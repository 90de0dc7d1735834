/*
 * Holds the Java side of a call-quality survey. The native postRateSurvey submits the field
 * values, and isCallRateServiceAvailable reports whether the service can be used. onResponse hands
 * a response to the most recently set RateSurveyCallback.
 */
package cz.dorvezo.softphone.call;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Pointer;

import java.util.HashMap;

public class RateCallQuality extends Pointer {

	/**
	 * There is a single slot, so each new callback replaces the previous one and overlapping
	 * surveys report to whichever was set last.
	 */
	private RateSurveyCallback mRateSurveyCallback;

	public RateCallQuality() {
		super();
	}

	public void setRateSurveyCallback(RateSurveyCallback callback) {
		mRateSurveyCallback = callback;
	}

	public boolean postRateSurvey(final HashMap<String, String> fieldValues,
							   RateSurveyCallback callback) {
		mRateSurveyCallback = callback;
		// Returns whatever the native submission returns.
		return postRateSurvey(fieldValues);
	}

	public interface RateSurveyCallback
	{
		void onSuccess(@Nullable String requestOutput, @Nullable String finalUrl);
	}

	public native boolean postRateSurvey(HashMap<String, String> fieldValues);
	public static native boolean isCallRateServiceAvailable();


	public void onResponse(String requestOutput, String finalUrl) {
		// With no callback set, the response is dropped.
		if (mRateSurveyCallback != null)
			mRateSurveyCallback.onSuccess(requestOutput, finalUrl);
	}
}
