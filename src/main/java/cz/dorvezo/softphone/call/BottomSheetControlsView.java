/*
 * Call-screen control panel that inflates two control sets: a bottom sheet of call buttons and a
 * FullScreenBottomControls container, only one of which setFullScreenMode shows. Each button has a
 * lambda that forwards its click to a single OnClickListener; the listener is read at click time,
 * so clicks before setOnClickListener are ignored. updateControls maps a CallStates snapshot to
 * button visibility and alignment. showZrtpGui fills the security message area (SAS, enrollment
 * offer, verification or mismatch prompt) and hideZrtpViews clears it. The ZRTP views stay visible
 * between calls to these two methods.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.ActionButton;

public class BottomSheetControlsView extends LinearLayout {

    /**
     * Within this class only showZrtpGui sets this to true, when a cached confirmation is found;
     * hideZrtpViews leaves it unchanged.
     */
    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    public void setPartyVerified(boolean partyVerified) {
        mPartyVerified = partyVerified;
    }

    /**
     * Extends the full-screen listener so one object can serve both control sets;
     * setOnClickListener passes it to both.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {
        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onIgnoreClicked();

        void onRejectClicked();

        void onSwitchClicked();

        void onToggleEnrollmentClicked();

        void onRetryClicked();

        void onCloseClicked();

        void onForwardClicked();

        void onZrtpCliClicked();

        void onVerifiedClicked();

        void onDismissClicked();

        void onAttendedTransferClicked();

        void onCancelTransferClicked();
    }

    /**
     * Each lambda checks mOnClickListener for null when clicked, so the listener can be set or
     * replaced without registering the buttons again.
     */
    View.OnClickListener mHangupClickListener;
    View.OnClickListener mAnswerCallClickListener;
    View.OnClickListener mAnswerVideoCallClickListener;
    View.OnClickListener mIgnoreCallClickListener;
    View.OnClickListener mRejectCallClickListener;
    View.OnClickListener mSwitchCallClickListener;
    View.OnClickListener mRetryCallClickListener;
    View.OnClickListener mCloseCallClickListener;
    View.OnClickListener mForwardCallClickListener;
    View.OnClickListener mVerifiedClickListener;
    View.OnClickListener mToggleClickListener;
    View.OnClickListener mDismissClickListener;
    View.OnClickListener mTransferClickListener;
    View.OnClickListener mZrtpCliClickListener;
    View.OnClickListener mCancelTransferClickListener;

    private int mSecurityBgColor;
    private LinearLayout mBottomSheetControls;
    private FullScreenBottomControls mFullScreenBottomControls;

    private ActionButton mAnswerVideoButton, mAnswerButton, mIgnoreButton, mRejectButton, mHangupButton, mSwitchButton,
            mRetryButton, mCloseButton, mForwardButton, mVerifiedButton, mTrustButton, mDistrustButton, mDismissButton,
            mTransferButton, mCancelTransferButton;

    private TextView mMessageText, mMessageTitle, mMessageCallerId;
    /**
     * Captured right after inflation so showZrtpGui can restore the original colours after showing
     * the red mismatch text.
     */
    private ColorStateList mMessageTextColors;

    private OnClickListener mOnClickListener;
    private boolean mPartyVerified;

    public BottomSheetControlsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mHangupClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onHangupClicked();
            }
        };
        mAnswerCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onAnswerClicked();
            }
        };
        mAnswerVideoCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onAnswerVideoClicked();
            }
        };
        mIgnoreCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onIgnoreClicked();
            }
        };
        mRejectCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onRejectClicked();
            }
        };
        mSwitchCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onSwitchClicked();
            }
        };
        mRetryCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onRetryClicked();
            }
        };
        mCloseCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onCloseClicked();
            }
        };
        mForwardCallClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onForwardClicked();
            }
        };
        mVerifiedClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onVerifiedClicked();
            }
        };
        mToggleClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onToggleEnrollmentClicked();
            }
        };
        mDismissClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onDismissClicked();
            }
        };
        mTransferClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onAttendedTransferClicked();
            }
        };
        mZrtpCliClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onZrtpCliClicked();
            }
        };
        mCancelTransferClickListener = v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onCancelTransferClicked();
            }
        };

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_sheet_controls, this);
        mFullScreenBottomControls = findViewById(R.id.full_screen_controls);
        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);

        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mTransferButton = findViewById(R.id.att_transfer_btn);
        mCancelTransferButton = findViewById(R.id.cancel_transfer_btn);

        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);
        mMessageTextColors = mMessageText.getTextColors();

        mHangupButton.setOnClickListener(mHangupClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mIgnoreButton.setOnClickListener(mIgnoreCallClickListener);
        mRejectButton.setOnClickListener(mRejectCallClickListener);
        mSwitchButton.setOnClickListener(mSwitchCallClickListener);
        mRetryButton.setOnClickListener(mRetryCallClickListener);
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener(mForwardCallClickListener);
        mVerifiedButton.setOnClickListener(mVerifiedClickListener);
        // Trust and distrust share one callback, onToggleEnrollmentClicked; this class does not
        // tell the receiver which of the two was tapped.
        mTrustButton.setOnClickListener(mToggleClickListener);
        mDistrustButton.setOnClickListener(mToggleClickListener);
        mDismissButton.setOnClickListener(mDismissClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mCancelTransferButton.setOnClickListener(mCancelTransferClickListener);

        mSwitchButton.setRefreshOnAttachedToWindow(false);
        mHangupButton.setRefreshOnAttachedToWindow(false);

        // Background that setZrtpTextsVisible applies while a security message is shown.
        mSecurityBgColor = AndroidUtil.getColor(R.color.security_bg_color);
    }

    public void setOnClickListener(BottomSheetControlsView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        // The same listener also drives the full-screen controls, so both control sets report to
        // one receiver.
        mFullScreenBottomControls.setOnClickListener(onClickListener);
    }

    /**
     * Counts the buttons the states allow, ignoring attTransfer.
     */
    private int checkButtonCount(CallStates states) {
        // Example: answer, reject and ignore set gives 3; attTransfer adds nothing and does not
        // reduce the count.
        int visibleButtonsCount = 0;
        if (states.answer) visibleButtonsCount++;
        if (states.answer_video) visibleButtonsCount++;
        if (states.hangup) visibleButtonsCount++;
        if (states.ignore) visibleButtonsCount++;
        if (states.reject) visibleButtonsCount++;
        if (states.forward) visibleButtonsCount++;
        if (states.retry) visibleButtonsCount++;
        if (states.close) visibleButtonsCount++;
        if (states.switchButton) visibleButtonsCount++;
        return visibleButtonsCount;
    }

    public void updateControls(CallStates states) {
        int visibleButtonsCount = checkButtonCount(states);
        // During an attended transfer all nine regular buttons are hidden whatever their flags
        // are, and only transfer and cancel transfer are shown.
        mAnswerVideoButton.setVisibility(!states.attTransfer && states.answer_video ? VISIBLE : GONE);
        mAnswerButton.setVisibility(!states.attTransfer && states.answer ? VISIBLE : GONE);
        mHangupButton.setVisibility(!states.attTransfer && states.hangup ? VISIBLE : GONE);
        mIgnoreButton.setVisibility(!states.attTransfer && states.ignore ? VISIBLE : GONE);
        mRejectButton.setVisibility(!states.attTransfer && states.reject ? VISIBLE : GONE);
        mForwardButton.setVisibility(!states.attTransfer && states.forward ? VISIBLE : GONE);
        mRetryButton.setVisibility(!states.attTransfer && states.retry ? VISIBLE : GONE);
        mCloseButton.setVisibility(!states.attTransfer && states.close ? VISIBLE : GONE);
        mSwitchButton.setVisibility(!states.attTransfer && states.switchButton ? VISIBLE : GONE);
        mTransferButton.setVisibility(states.attTransfer ? VISIBLE : GONE);
        mCancelTransferButton.setVisibility(states.attTransfer ? VISIBLE : GONE);

        if (states.attTransfer) {
            mCancelTransferButton.adjustView(ActionButton.Align.START);
            mTransferButton.adjustView(ActionButton.Align.END);
        }
        // Hangup moves to the end beside switch, or is centred when alone; this alignment runs
        // even if hangup itself is hidden.
        if (states.switchButton) {
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else
            mHangupButton.adjustView(ActionButton.Align.CENTER);

        if (states.retry && states.close) {
            mCloseButton.adjustView(ActionButton.Align.START);
            mRetryButton.adjustView(ActionButton.Align.END);
        }
        // With no video answer, the answer button gets the standard answer label, colour and icon.
        if (!states.answer_video)
            mAnswerButton.decorateButton(
                    getResources().getString(R.string.lbl_answer_call),
                    AndroidUtil.getColor(R.color.answer_call_bg_color),
                    R.drawable.answer_call);

        // Center forward button when exactly three buttons are shown
        if (mForwardButton.getVisibility() == VISIBLE && visibleButtonsCount == 3) {
            // Example: forward, answer and reject visible gives a count of 3, so forward is
            // centred between them. During attTransfer forward is hidden, so this step is skipped.
            mForwardButton.adjustView(ActionButton.Align.CENTER);
        }

        // When there's more than 3 buttons, the extra buttons are aligned to the edges
        if (visibleButtonsCount >= 4) {
            if (states.answer_video) {
                mAnswerVideoButton.adjustView(ActionButton.Align.END);
                mAnswerButton.adjustView(ActionButton.Align.START);
            }
            if (states.forward) {
                mForwardButton.adjustView(ActionButton.Align.START);
                mIgnoreButton.adjustView(ActionButton.Align.END);

            }
        }
    }

    public void setCameraDrawable(Drawable drawable) {
        mFullScreenBottomControls.setCameraDrawable(drawable);
    }

    public void setMuteDrawable(Drawable drawable) {
        mFullScreenBottomControls.setMuteDrawable(drawable);
    }

    public void setFullScreenMode(boolean fullScreen) {
        // Exactly one of the two control containers is visible after this call.
        mBottomSheetControls.setVisibility(fullScreen ? GONE : VISIBLE);
        mFullScreenBottomControls.setVisibility(fullScreen ? VISIBLE : GONE);
    }

    public void setMessageText(String text) {
        mMessageText.setText(text);
    }

    /**
     * Shows title and text on the security background; the caller-id line is shown separately only
     * in the enrollment path.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor(mSecurityBgColor);
        mMessageTitle.setVisibility(VISIBLE);
        mMessageText.setVisibility(VISIBLE);
    }

    /**
     * The typeface and text colour are reset before the null check so a monospace SAS style or a
     * red mismatch warning does not carry over.
     */
    public void showZrtpGui(CallEvent call, SecurityStatus status) {
        mMessageTitle.setTypeface(Typeface.DEFAULT);
        mMessageText.setTextColor(mMessageTextColors);
        // A null status leaves the ZRTP views as they were, with only the typeface and colour
        // reset.
        if (status == null) return;

        String msg;
        SecurityStatus.Stream audio = status.audio;
        // Only ZRTP key exchange changes the views; any other key exchange stops after the reset.
        if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP) {
            // While the key exchange is running there is no SAS yet, so empty texts and a dismiss
            // button are shown unless the SAS was already dismissed for this call.
            if (audio.state == SecurityStatus.State.KeyExchange
                    && !Instance.Security.ZRTP.isSasDismissed(call)) {
                mMessageTitle.setText(null);
                mMessageText.setText(null);
                mDismissButton.setVisibility(VISIBLE);
                setZrtpTextsVisible();
                return;
            }

            if (audio.zrtp == null) return;

            // When the confirm info is not valid, the MitM SAS is shown in parentheses; for
            // example a 4-character value becomes 6 characters and still gets the monospace style.
            if (!audio.zrtp.confirmInfoValid) {
                msg = "(" + audio.zrtp.confirmInfoFromMitmSas + ")";
            } else {
                msg = audio.zrtp.confirmInfoSas;
            }

            int len = msg.length();

            mMessageTitle.setText(msg);

            // Any other length, including an empty SAS, keeps the default typeface set at the top.
            if (len == 4 || len == 6) {
                mMessageTitle.setTypeface(Typeface.MONOSPACE);
            }

            // The enrollment offer needs PBX enrollment, a non-empty SAS and an enrollment not yet
            // dismissed for this call; otherwise the SAS path below runs.
            if (audio.zrtp.pbxEnrollment && len > 0
                    && !Instance.Security.ZRTP.isEnrollmentDismissed(call)) {
                msg = Instance.Security.ZRTP.getCallerId(call);
                if (msg.length() > 0) {
                    mMessageCallerId.setText(msg);
                    mMessageCallerId.setVisibility(VISIBLE);
                }
                // Distrust is offered only when cache flag bits 0x08 and 0x10 are both set;
                // otherwise trust is offered.
                if (audio.zrtp.cache != null && (audio.zrtp.cache.flags & 0x08) != 0
                        && (audio.zrtp.cache.flags & 0x10) != 0) {
                    mMessageText.setText(R.string.enrolled_offering_enrollment);
                    mDistrustButton.setVisibility(VISIBLE);
                } else {
                    mMessageText.setText(R.string.offering_enrollment);
                    mTrustButton.setVisibility(VISIBLE);
                }
                setZrtpTextsVisible();
            } else {
                // Clears the info icon and click handler that an earlier confirmed display may
                // have left on the text.
                mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mMessageText.setOnClickListener(null);

                // An empty or already dismissed SAS leaves the message area unchanged.
                if (len > 0 && !Instance.Security.ZRTP.isSasDismissed(call)) {
                    mDismissButton.setVisibility(VISIBLE);

                    // Confirmed means cache flag 0x20 is set and the cache shows no mismatch; a
                    // party without a cache entry is neither confirmed nor mismatched.
                    boolean alreadyConfirmed = audio.zrtp.cache != null
                            && (audio.zrtp.cache.flags & 0x20) != 0 && !audio.zrtp.cache.mismatch;

                    if (alreadyConfirmed) {
                        msg = Instance.Security.ZRTP.getCallerId(call);
                        // With the caller-id feature off, the message text keeps whatever it held
                        // before, but it is still shown.
                        if (CallUtil.isZrtpCallerIdFeatureOn(call)) {
                            if (TextUtils.isEmpty(msg)) {
                                mMessageText.setText(R.string.unknown_party);
                            } else {
                                mMessageText.setText(msg);
                            }
                        }
                        mPartyVerified = true;
                        mMessageText.setVisibility(VISIBLE);

                        // Info icon at the right end; tapping the text calls onZrtpCliClicked.
                        mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_info_24dp, 0);
                        mMessageText.setOnClickListener(mZrtpCliClickListener);
                    } else {
                        // A mismatch needs confirmation. In a MitM call the account must also have
                        // displayCacheMismatchInMitm equal to "1"; for example a value of "0"
                        // turns this off and "please compare" is shown. If there is no account or
                        // account id, the mismatch still counts.
                        boolean mustBeConfirmed = audio.zrtp.cache != null && audio.zrtp.cache.mismatch;

                        if (mustBeConfirmed) {
                            if (audio.zrtp.mitm) {
                                AccountXml account = null;
                                String accountId = call.getAccountId();
                                if (accountId != null) {
                                    account = Instance.Registration.getAccount(accountId);
                                }
                                if (account != null) {
                                    mustBeConfirmed = "1".equals(
                                            account.getString("displayCacheMismatchInMitm"));
                                }
                            }
                        }
                        if (mustBeConfirmed) {
                            // showZrtpGui restores the text colour for later messages.
                            mMessageText.setTextColor(Color.RED);
                            mMessageText.setText(R.string.cache_mismatch);
                        } else {
                            mMessageText.setText(R.string.please_compare);
                        }
                        // Verified is offered both for a mismatch and for a plain comparison
                        // request.
                        mVerifiedButton.setVisibility(VISIBLE);
                    }
                    setZrtpTextsVisible();
                }
            }
        }
    }

    /**
     * The call key answers when answering is allowed, or else hangs up. performClick sends it
     * through the same listener path as a tap.
     */
    public void onCallKeyPressed(CallStates states) {
        if (states.answer) {
            mAnswerButton.performClick();
        } else if (states.hangup) {
            mHangupButton.performClick();
        }
    }

    /**
     * Hides every ZRTP view and removes the security background; the message texts and
     * mPartyVerified are left unchanged.
     */
    public void hideZrtpViews() {
        setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setVisibility(GONE);
        mTrustButton.setVisibility(GONE);
        mDistrustButton.setVisibility(GONE);
        mVerifiedButton.setVisibility(GONE);
        mMessageTitle.setVisibility(GONE);
        mMessageText.setVisibility(GONE);
        mMessageCallerId.setVisibility(GONE);
    }

    public void calculateEndCallButtonLocation(Rect rect) {
        // Fills rect with the hangup button's visible bounds in screen coordinates; the boolean
        // result of getGlobalVisibleRect is not checked.
        mHangupButton.getGlobalVisibleRect(rect);
    }
}
