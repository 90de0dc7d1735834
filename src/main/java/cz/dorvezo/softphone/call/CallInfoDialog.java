/*
 * Shows a bottom sheet with live details of the last controlled call: its state or hold, account,
 * diversion target, network, codecs, a signal-bar rating, jitter, packet loss and round-trip time.
 * onCreateView binds the CallInfoItem rows and calls refresh. refresh fills the rows from the call
 * and its statistics, then posts itself again after one second through the shared handler. The
 * sheet listens for call state changes from onCreate to onDestroy and closes itself when the call
 * ends.
 */
package cz.dorvezo.softphone.call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

public class CallInfoDialog extends BottomSheetDialogFragment implements Listeners.OnCallStateChanged {
	/**
	 * Kept as a single instance so that removeCallbacks in onDismiss and onDestroy cancels exactly
	 * the callback that refresh posts.
	 */
	final Runnable mRefreshRunnable = this::refresh;
	private CallInfoItem mSignalStrengthView;
	private CallInfoItem mCallStateView;
	private CallInfoItem mNetworkView;
	private CallInfoItem mCodecView;
	private CallInfoItem mAccountView;
	private CallInfoItem mCalledLabelView;
	private CallInfoItem mJitterView;
	private CallInfoItem mPacketLossView;
	private CallInfoItem mRoundTripTimeView;
	/**
	 * Every row field is assigned here before the first refresh, since refresh writes to all of
	 * them and they stay null until this point.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);

		mSignalStrengthView = view.findViewById(R.id.signal_strength);
		mCallStateView = view.findViewById(R.id.call_state);
		mNetworkView = view.findViewById(R.id.network);
		mCodecView = view.findViewById(R.id.codecs);
		mAccountView = view.findViewById(R.id.account);
		mCalledLabelView = view.findViewById(R.id.called_label);
		mJitterView = view.findViewById(R.id.jitter);
		mPacketLossView = view.findViewById(R.id.packet_loss);
		mRoundTripTimeView = view.findViewById(R.id.round_trip_time);

		refresh();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CallInfoBottomSheetDialogTheme);
		// Paired with the unregister in onDestroy; between the two, onCallStateChanged can dismiss
		// the sheet.
		Application.listeners.register(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
		Application.listeners.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent callEvent, @NonNull Call.State state) {
		// Only these ending states close the sheet; any other state leaves it open.
		switch (state) {
			case Busy:
			case Terminated:
			case IncomingMissed:
			case IncomingRejected:
			case Error:
			case Unauthorized:
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				dismiss();
				break;
		}
	}

	/**
	 * Looks up the call through CallUtil on every pass, so it follows whichever call is currently
	 * the last controlled one. With no such call, no row is updated and no next pass is posted,
	 * which ends the loop.
	 */
	public void refresh() {
		final CallEvent lastCall = CallUtil.getLastControlledCall();
		if (lastCall != null) {
			setCallState(lastCall);
			mAccountView.setInfoText(lastCall.getAccountName());

			String diversion = lastCall.getAttribute(CallUtil.DIVERSION_URI);
			// The diversion row is shown only when the call carries a non-empty diversion URI and
			// its account enables the diversion header; otherwise it is removed from the layout.
			if (!TextUtils.isEmpty(diversion) && AccountUtil.isAccountLevelDiversionHeaderEnabled(lastCall.getAccountId())) {
				mCalledLabelView.setVisibility(View.VISIBLE);
				mCalledLabelView.setInfoText(diversion);
			} else {
				mCalledLabelView.setVisibility(View.GONE);
			}

			Call.Statistics stats = Instance.Calls.getStatistics(lastCall);

			setCodec(lastCall);
			// For example, 150 000 µs of jitter and 7 % loss give 150/66 = 2 plus 7/5 = 1, a
			// quality of 3, which maps to 4 bars.
			int signalLevel = signalBarsFromPacketLoss(stats.jitterBufferPacketLossPercentage, stats.meteredNetworkJitter);
			setBars(signalLevel);

			final String netType = Types.getString(lastCall.transients.get("netInterfaceName"));
			mNetworkView.setInfoText(!TextUtils.isEmpty(netType) ? netType : getString(R.string.lbl_na));
			mNetworkView.setInfoContentDescription(TextUtils.isEmpty(netType) ? getString(R.string.lbl_na_cd) : netType);

			// Jitter is in microseconds.
			mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d ms", stats.meteredNetworkJitter / 1000));
			mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, stats.jitterBufferPacketLossPercentage));
			mRoundTripTimeView.setInfoText(stats.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na));
			mRoundTripTimeView.setInfoContentDescription(stats.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na_cd));
			AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
		}
	}

	/**
	 * A local hold wins over a remote one; with neither, the library's state name is shown as is.
	 */
	private void setCallState(CallEvent callEvent) {
		Call.State state = Instance.Calls.getState(callEvent);
		Call.HoldStates hold = Instance.Calls.isHeld(callEvent);
		if (hold.local == Call.HoldState.Held) {
			mCallStateView.setInfoText(getString(R.string.on_hold));
		} else if (hold.remote == Call.HoldState.Held) {
			mCallStateView.setInfoText(getString(R.string.placed_on_hold));
		} else {
			mCallStateView.setInfoText(state.toString());
		}
	}

	/**
	 * Reads the codecs transient, whose audio and video entries each carry an outgoing payload
	 * number. If both resolve, the short names are joined, so A and V give "A/V". If only one
	 * resolves, it is shown alone, and if neither does, the row shows n/a.
	 */
	private void setCodec(@NonNull CallEvent callEvent) {
		final Json codecInfo = callEvent.transients.get("codecs");
		String codecText = null;
		if (codecInfo != null) {
			final Json audioCodec = codecInfo.asDict().get("audio");
			if (audioCodec != null) {
				codecText = getCodec(audioCodec, Instance.System.getAudioCodecs());
			}

			final Json videoCodec = codecInfo.asDict().get("video");
			if (videoCodec != null) {
				final String videoCodecText = getCodec(videoCodec, Instance.System.getVideoCodecs());
				if (codecText == null) {
					codecText = videoCodecText;
				} else if (videoCodecText != null) {
					codecText = String.format("%s/%s", codecText, videoCodecText);
				}
			}
		}
		if (codecText == null) {
			mCodecView.setInfoText(getString(R.string.lbl_na));
			mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
		} else {
			mCodecView.setInfoText(codecText);
			mCodecView.setInfoContentDescription(codecText);
		}
	}

	@Nullable
	private String getCodec(@NonNull Json codecItem, @NonNull CodecInfo[] codecList) {
		// Compares the outgoing payload number as a string against the given codec list; the first
		// match wins, and null means no codec has that number.
		final String outNumber = Types.getString(codecItem.asDict().get("out"));
		for (CodecInfo info : codecList) {
			if (info.payloadNumber.equals(outNumber)) {
				return info.displayNameShort;
			}
		}
		return null;
	}

	/**
	 * Maps jitter in microseconds plus packet-loss percent to 1..5 bars.
	 */
	private int signalBarsFromPacketLoss(int packetLoss, long jitter) {
		int millisJitter = (int) (jitter / 1000.0);
		// A jitter of one second or more is treated as zero, so it does not lower the rating.
		if (millisJitter >= 1000) {
			millisJitter = 0;
		}
		// Each full 66 ms of jitter and each full 5 % of loss adds one point. 0–1 points give 5
		// bars, 2–3 give 4, 4 gives 3, 5 gives 2, and 6 or more give 1.
		int quality = millisJitter / 66 + packetLoss / 5;
		if (quality < 2) {
			return 5;
		}
		if (quality < 4) {
			return 4;
		}
		if (quality < 5) {
			return 3;
		}
		if (quality < 6) {
			return 2;
		}
		return 1;
	}

	/**
	 * Only 0 to 5 pick a distinct drawable; any other value keeps signal_0. The number itself
	 * becomes the spoken description in every case.
	 */
	public void setBars(int nbr) {
		int resId = R.drawable.signal_0;
		switch (nbr) {
			case 0:
				resId = R.drawable.signal_0;
				break;
			case 1:
				resId = R.drawable.signal_1;
				break;
			case 2:
				resId = R.drawable.signal_2;
				break;
			case 3:
				resId = R.drawable.signal_3;
				break;
			case 4:
				resId = R.drawable.signal_4;
				break;
			case 5:
				resId = R.drawable.signal_5;
				break;
		}
		mSignalStrengthView.setInfoDrawable(resId, String.valueOf(nbr));
	}
}
