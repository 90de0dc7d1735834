/*
 * Renders the call screen header: caller name and number, receiving account, state, hold label,
 * elapsed-time chronometer, HD and rate labels, incoming audio energy bars, and lock views for the
 * audio and video streams. The selected call and whether a conference is selected come from the
 * hosting CallActivity; under any other context, both read as none. Conference mode shrinks the
 * text and keeps the timer hidden, and both changeHoldState and startEventElapsedTime respect it.
 * handleSecurity stores the SecurityStatus that the lock views' click handlers later read to build
 * their dialog. The energy bars poll the library every 250 ms through the shared handler until
 * stopped.
 */
package cz.dorvezo.softphone.call;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.util.ViewUtil;

public class CallInfoView extends RelativeLayout {

    public enum StreamType {
        AUDIO,
        VIDEO
    }

    /**
     * Bar drawables indexed by energy level 0 to 4, which is why setEnergyBars accepts only that
     * range.
     */
    private int mBarsIndicator[] = new int[] {
            R.drawable.bar_0, R.drawable.bar_1, R.drawable.bar_2, R.drawable.bar_3, R.drawable.bar_4
    };

    private ImageView mInfoView;
    /**
     * A single instance, so that the removeCallbacks in stopEnergyRunnable cancels the pending
     * poll.
     */
    Runnable mEnergyRunnable = () -> setEnergy();
    private AppCompatTextView mNameView;
    private TextView mNumberView;
    private TextView mHdTextView;
    private TextView mHoldTextView;
    private TextView mCallStateView;
    private TextView mIncomingAccountTitle;
    private Chronometer mCallElapsedTimeView;
    private ImageView mEnergyBars;
    private boolean mIsRecordingTimeStarted;
	private TextView mRateTextView;
    /**
     * Holds the last status accepted by handleSecurity. The lock views' click handlers read it, so
     * a status must have been stored before either lock view is clicked.
     */
    private SecurityStatus mSecurityStatus;
    private boolean mIsConferenceMode;
    private ImageView mSwapCallView;
    private SecurityLockView mAudioStreamView;
    private SecurityLockView mVideoStreamView;

    public ImageView getSwapCallView() {
        return mSwapCallView;
    }

    public CallInfoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.inflateLayout(context);

        assignReferences();
    }

    private void assignReferences() {
        mNameView = findViewById(R.id.name_field);
        mNumberView = findViewById(R.id.number_field);
        mIncomingAccountTitle = findViewById(R.id.incoming_account_title);
        mCallElapsedTimeView = findViewById(R.id.call_time);
        mHoldTextView = findViewById(R.id.hold_view);
        mInfoView = findViewById(R.id.call_info);
        mHdTextView = findViewById(R.id.hd_voice);
        CheatSheet.setup(mInfoView);
        mEnergyBars = findViewById(R.id.energy_bars);
        mSwapCallView = findViewById(R.id.swap_call);
        mRateTextView = findViewById(R.id.call_rate);
        mCallStateView = findViewById(R.id.call_state);
        mAudioStreamView = findViewById(R.id.audio_secure_layout);
        mVideoStreamView = findViewById(R.id.video_secure_layout);
        // Both lock views open the same dialog builder and differ only in which stream the dialog
        // describes.
        mAudioStreamView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSecureInfo(StreamType.AUDIO);
            }
        });
        mVideoStreamView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSecureInfo(StreamType.VIDEO);
            }
        });
    }

    private void inflateLayout(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_info, this);
    }

    /**
     * Entering conference mode hides the timer and switches the name, number and account text to
     * the conference dimensions. Leaving it shows the timer again and restores the normal sizes.
     */
    public void setConferenceMode(boolean isConferenceMode){
        mIsConferenceMode = isConferenceMode;
        Resources resources = getResources();
        if (isConferenceMode) {
            mCallElapsedTimeView.setVisibility(GONE);
            setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_conference, R.dimen.call_name_text_size_conference);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
        } else {
            setElapsedTimeVisibility(VISIBLE);
            setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_normal, R.dimen.call_name_text_size_normal);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
        }
    }

    /**
     * Lets the name shrink uniformly, in 1 px steps, between the two dimensions so that it fits
     * its box.
     */
    private void setAutoSizeText(AppCompatTextView textView, @DimenRes int minSizeId, @DimenRes int maxSizeId) {
        int minTextSize = AndroidUtil.getDimension(minSizeId);
        int maxTextSize = AndroidUtil.getDimension(maxSizeId);
        int granularity = 1;
        int unit = TypedValue.COMPLEX_UNIT_PX;
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, minTextSize, maxTextSize, granularity, unit);
    }

    /**
     * In conference mode the timer is stopped and hidden instead of started, so a conference never
     * shows elapsed time. Otherwise the chronometer counts from the given base, which Chronometer
     * measures against elapsedRealtime.
     */
    public void startEventElapsedTime(long time) {
        if (!mIsConferenceMode) {
            setElapsedTimeVisibility(VISIBLE);
            mCallElapsedTimeView.setBase(time);
            mCallElapsedTimeView.start();
        }else{
            stopEventElapsedTime();
        }
    }

    public void stopEventElapsedTime() {
        mCallElapsedTimeView.stop();
        mCallElapsedTimeView.setText("");
        setElapsedTimeVisibility(GONE);
    }
    
    @UiThread
    private void setElapsedTimeVisibility(int visibility) {
        mCallElapsedTimeView.setVisibility(visibility);
    }

    public void setUsername(String name) {
        mNameView.setText(name);
    }

    public void setUserNumber(String number) {
        mNumberView.setText(number);
    }

    public void setIncomingAccountTitle(String incomingAccountTitle) {
        mIncomingAccountTitle.setText(incomingAccountTitle);
    }

    public void setCurrentCallState(String statusName) {
        mCallStateView.setText(statusName);
    }

    public void displayIfCallHd(boolean isHd) {
        int visibility = isHd ? VISIBLE : GONE;
        mHdTextView.setVisibility(visibility);
    }

    /**
     * The label describes the selected call, or the whole conference when a conference of two or
     * more calls is selected.
     */
    public void changeHoldState(Call.HoldStates holdState) {
        CallEvent event = getSelectedEvent();
        boolean isConferenceSelected = isConferenceSelected();
        String conferenceId = Instance.Calls.Conferences.get(event);
        int conferenceSize = Instance.Calls.Conferences.getSize(conferenceId);
        String holdLabel;
        // For example, if the given state is held locally but one conference member is not held
        // locally, the label reads mixing instead of on hold.
        if(conferenceSize > 1 && isConferenceSelected){
            // Calls in the conference with differing hold states are shown as mixing
            boolean isMixing = false;
            // Each member's current state is compared on both the local and remote side; the first
            // difference is enough to mark mixing.
            CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
            for (CallEvent call : calls) {
                Call.HoldStates holdStates = Instance.Calls.isHeld(call);
                if(holdStates.local != holdState.local || holdStates.remote != holdState.remote){
                    isMixing = true;
                    break;
                }
            }
            holdLabel = isMixing ? getResources().getString(R.string.lbl_mixing) : getHoldStateLabel(holdState);
        }else{
            holdLabel = getHoldStateLabel(holdState);
        }

        mHoldTextView.setText(holdLabel);
        // The hold label and the timer share a spot: a non-empty label hides the timer, and an
        // empty one shows it outside conference mode.
        int visibility = holdLabel.length() > 0 ? VISIBLE : GONE;
        mHoldTextView.setVisibility(visibility);
        visibility = holdLabel.length() > 0 || mIsConferenceMode ? GONE : VISIBLE;
        mCallElapsedTimeView.setVisibility(visibility);
    }

    /**
     * Local hold takes precedence over remote. The empty string means not held, and
     * changeHoldState uses it to hide the label.
     */
    public String getHoldStateLabel(Call.HoldStates states) {
        if (states.local == Call.HoldState.Held) {
            return getResources().getString(R.string.on_hold);
        } else if (states.remote == Call.HoldState.Held) {
            return getResources().getString(R.string.placed_on_hold);
        }
        return "";
    }

    /**
     * Returns without storing or changing anything when there is no status, no audio stream, or an
     * unencrypted audio stream, so the lock views keep whatever they showed before. Otherwise,
     * each active stream's lock view is updated. Video is considered only after audio has passed
     * these checks.
     */
    public void handleSecurity(SecurityStatus securityStatus, boolean useZrtpCache) {
        if(securityStatus == null || securityStatus.audio == null || securityStatus.audio.state == SecurityStatus.State.Unencrypted){
            return;
        }
        mSecurityStatus = securityStatus;
        if (securityStatus.audio != null && securityStatus.audio.active) {
            handleSecurity(securityStatus.audio, mAudioStreamView, useZrtpCache);
        }
        if (securityStatus.video != null && securityStatus.video.active) {
            handleSecurity(securityStatus.video, mVideoStreamView, useZrtpCache);
        }
    }

    public void handleSecurity(SecurityStatus.Stream securityStream, SecurityLockView statusView, boolean useZrtpCache) {
        // ZRTP counts only when its details are present, so the zrtp fields below are never read
        // when they are missing.
        boolean isZrtp = securityStream.keyExchange == SecurityStatus.KeyExchange.ZRTP && securityStream.zrtp != null;

        int icon;
        // A ZRTP stream with mitm set uses the green or red variant, depending on bit 0x10 of the
        // cache flags, when the cache is enabled and present; otherwise it shows the plain lock.
        // Any other stream shows locked when encrypted and unlocked otherwise.
        if (isZrtp && securityStream.zrtp.mitm) {
            if (useZrtpCache && securityStream.zrtp.cache != null) {
                icon = (securityStream.zrtp.cache.flags & 0x10) != 0 ? R.drawable.locked_green_m : R.drawable.locked_red_m;
            } else {
                icon = R.drawable.locked;
            }
        } else {
            icon = securityStream.state == SecurityStatus.State.Encrypted ? R.drawable.locked : R.drawable.unlocked;
        }

        statusView.setSecurityText(getText(securityStream.keyExchange));
        statusView.setSecureImage(icon);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * A null key exchange, like any value outside the three named cases, is shown as None.
     */
    private String getText(SecurityStatus.KeyExchange keyExchange) {
        if (keyExchange == null) {
            keyExchange = SecurityStatus.KeyExchange.None;
        }
        switch (keyExchange) {
        case ZRTP:
            return SecurityStatus.KeyExchange.ZRTP.toString();
        case SDES:
            return SecurityStatus.KeyExchange.SDES.toString();
        case DTLS:
            return SecurityStatus.KeyExchange.DTLS.toString();
        default:
            return SecurityStatus.KeyExchange.None.toString();
        }
    }

    public void setOnCallInfoClickListener(OnClickListener onClickListener) {
        mInfoView.setOnClickListener(onClickListener);
    }

    /**
     * An out-of-range level leaves the current image and description unchanged.
     */
    private void setEnergyBars(int energyLevel) {
        if (energyLevel < 0 || energyLevel > 4) {
            return;
        }
        mEnergyBars.setImageDrawable(DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(mBarsIndicator[energyLevel])));
        mEnergyBars.setContentDescription(energyLevel + "");
    }

    /**
     * Each pass reads the selected call's incoming audio energy, draws the bars and schedules the
     * next pass in 250 ms. The loop stops itself, hiding the bars, when the activity is finishing,
     * no call is in a non-terminal state, or no call is selected.
     */
    private void setEnergy() {
        if (isActivityFinishing() || 0 >= Instance.Calls.getNonTerminalCount() || getSelectedEvent() == null) {
            stopEnergyRunnable();
            return;
        }
        CallEvent event = getSelectedEvent();

        float energy = Instance.Calls.getIncomingAudioEnergy(event);
        setEnergyBars(getScaledEnergy(energy));

        AndroidUtil.handler.postDelayed(mEnergyRunnable, 250);
    }

    public void startEnergyRunnable(){
        mEnergyBars.setVisibility(View.VISIBLE);
        setEnergy();
    }

    /**
     * Hides the bars and drops any pending pass; setEnergy calls this itself when there is nothing
     * to measure.
     */
    public void stopEnergyRunnable(){
        mEnergyBars.setVisibility(View.GONE);
        AndroidUtil.handler.removeCallbacks(mEnergyRunnable);
    }

    // Maps the incoming audio energy logarithmically onto the bar levels
    private int getScaledEnergy(float energy) {
        // Worked values: 1.0 gives 4 + 0 = 4, 0.0001 gives 4 − 1 = 3, and 1e-6 gives 4 − 1.5 =
        // 2.5, truncated to 2. Anything below 1e-6 returns 0, so level 1 is never produced here.
        final float smallestDiscernedEnergy = 1e-6f;
        if (energy < smallestDiscernedEnergy)
            return 0;
        // Results above 4 are dropped by setEnergyBars, which keeps the previous image.
        return (int) (4 + Math.log10(energy) / 4);
    }

    private void showSecureInfo(StreamType type) {
        SecurityStatus.Stream stream = mSecurityStatus.audio;
        // The SAS always comes from the audio stream, even for the video dialog. An unconfirmed
        // SAS is shown wrapped in parentheses; a key exchange other than ZRTP has none.
        String confirmInfo = stream.zrtp == null ? "" : stream.zrtp.confirmInfoValid ? stream.zrtp.confirmInfoSas : "(" + stream.zrtp.confirmInfoFromMitmSas + ")";

        showSecureInfo(type == StreamType.AUDIO ? mSecurityStatus.audio : mSecurityStatus.video,
                confirmInfo, type == StreamType.AUDIO ? R.string.audio_stream : R.string.video_stream);
    }

    /**
     * Builds the message in order: the SAS; then the ZRTP caller ID when that feature is on for
     * the selected call; then a PBX trust line for a MITM ZRTP stream whose account has ZRTP MITM.
     * The cipher suite description always comes last.
     */
    private void showSecureInfo(SecurityStatus.Stream securityStream, String sas,
                               int titleResId) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(titleResId);

        boolean sasInvalid = securityStream.zrtp != null && !securityStream.zrtp.confirmInfoValid;
        StringBuffer message = new StringBuffer();
        // An unconfirmed SAS arrives wrapped in parentheses, so a length of 2 or less means bare
        // "()" and it is skipped. A confirmed SAS is shown whenever it is non-empty.
        if (sasInvalid && (sas.length() > 2) || (!sasInvalid && !TextUtils.isEmpty(sas))) {
            message.append(sas).append("\n");
        }
        if (securityStream.keyExchange == SecurityStatus.KeyExchange.ZRTP && getSelectedEvent() != null && CallUtil.isZrtpCallerIdFeatureOn(getSelectedEvent())) {
            String callerInfo = Instance.Security.ZRTP.getCallerId(getSelectedEvent());
            message.append(TextUtils.isEmpty(callerInfo) ? AndroidUtil.getString(R.string.unknown_party) : callerInfo).append("\n");
        }

        if (securityStream.zrtp != null && securityStream.zrtp.mitm && CallUtil.isZrtpMitmInAccount(getSelectedEvent())) {
            // Without a cache entry the PBX is not trusted.
            if (securityStream.zrtp.cache != null && (securityStream.zrtp.cache.flags & 0x10) != 0) {
                message.append(AndroidUtil.getString(R.string.pbx_trusted)).append("\n");
            } else {
                message.append(AndroidUtil.getString(R.string.pbx_untrusted)).append("\n");
            }
        }

        message.append(securityStream.cipherSuite.description);

        alertBuilder.setMessage(message.toString());
        alertBuilder.setPositiveButton(R.string.ok, null);
        AlertDialog securityDialog = alertBuilder.create();
        ViewUtil.setDialogShowListener(securityDialog);
        securityDialog.show();
    }

	/**
	 * A null rate hides the label with INVISIBLE, so it still keeps its space in the layout.
	 */
	public void setRateText(String info) {
    	if(info != null) {
			mRateTextView.setText(info);
			mRateTextView.setVisibility(View.VISIBLE);
		} else {
    		mRateTextView.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * A context that is not an Activity counts as not finishing, so energy polling continues under
     * it.
     */
    private boolean isActivityFinishing() {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return false;
        }
        return ((Activity) context).isFinishing();
    }

    private CallEvent getSelectedEvent() {
        Context context = getContext();
        if (context instanceof CallActivity) {
            return ((CallActivity) context).getSelectedCall();
        }
        return null;
    }
    private boolean isConferenceSelected() {
        Context context = getContext();
        if (context instanceof CallActivity) {
            return ((CallActivity) context).isConferenceSelected();
        }
        return false;
    }
}
