/*
 * Builds the row of in-call action buttons from the call_actions layout and connects each button
 * to its action. Mute, full-screen and CRM taps are passed on to a CallActionsListener. The
 * speaker tap switches the audio route itself or opens a route picker. The video tap opens a
 * MenuPopup whose items callers supply through addMenuItem, and home goes back to HomeActivity.
 * Callers push call state in through updateControls, changeMuteState and setAudioRouteIcon, which
 * set enabled state, visibility and the shared pressed colour that marks mute and speaker as
 * active.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.softphone.widget.MenuPopup;

public class CallActionsView extends FrameLayout {
    public static enum DrawableType {Home, Mute, Speaker, Video}

    /**
     * Receives the taps this view does not handle itself; while no listener is set, those taps do
     * nothing.
     */
    public interface CallActionsListener {
        void onMuteClicked();
        void onFullScreenClicked();
        void onCrmInfoClicked();
    }

    public CallActionsListener mCallActionsListener;
    /**
     * Used only to show the audio route dialog, so setFragmentManager must be called before the
     * speaker button can open it.
     */
    private FragmentManager mFragmentManager;
    private boolean mVideoButtonEnabled = true;
    private FloatActionButton mHomeButton;
    private FloatActionButton mMuteButton;
    private FloatActionButton mSpeakerButton;
    private FloatActionButton mVideoButton;
    private FloatActionButton mFullScreenButton;
    private FloatActionButton mCrmInfoButton;
    private MenuPopup mMenuPopup;
    /**
     * Pressed colour resolved once in the constructor and used as the on-state background of the
     * mute and speaker buttons; 0 means no highlight.
     */
    private int mColor;

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    OnClickListener mSpeakerClickListener = (view) -> {
        AudioRoute[] availableRoutes = Instance.Audio.getAvailableCallAudioRoutes();

        // With more than two routes, for example receiver, speaker and a headset, the choice is
        // left to AudioRouteSelectionDialog.
        if (availableRoutes.length > 2) {
            new AudioRouteSelectionDialog().show(mFragmentManager, AudioRouteSelectionDialog.class.getSimpleName());
            return;
        }
        // With exactly two routes the tap toggles: from Speaker it goes to Receiver, and from any
        // other current route it goes to Speaker. With zero or one route the tap does nothing.
        if (availableRoutes.length == 2) {
            AudioRoute currentRoute = Instance.Audio.getCurrentHardwareAudioRoute();
            AudioRoute newRoute = currentRoute != AudioRoute.Speaker ? AudioRoute.Speaker : AudioRoute.Receiver;
            Instance.Audio.setCallAudioRoute(newRoute);
        }
    };

    OnClickListener mMuteClickListener = (view) -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onMuteClicked();
        }
    };

    /**
     * The popup shows the items added through addMenuItem, anchored to the video button; item taps
     * go to the listener set by setOnMenuItemClickListener.
     */
    OnClickListener mVideoClickListener = (view) -> mMenuPopup.show(mVideoButton);

    OnClickListener mHomeClickListener = (view) -> {
        Context context = getContext();
        // FLAG_ACTIVITY_CLEAR_TOP reuses a HomeActivity already in the task and closes the
        // activities above it instead of stacking a new copy.
        context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    };

    OnClickListener mFullScreenClickListener = (view) -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onFullScreenClicked();
        }
    };

    OnClickListener mCrmInfoClickListener = (view) -> {
        if (mCallActionsListener != null) {
            mCallActionsListener.onCrmInfoClicked();
        }
    };

    public CallActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_actions, this);
        mHomeButton = findViewById(R.id.home_btn);
        mMuteButton = findViewById(R.id.mute_btn);
        mSpeakerButton = findViewById(R.id.speaker_btn);
        mVideoButton = findViewById(R.id.video_btn);
        mFullScreenButton = findViewById(R.id.full_screen_btn);
        mCrmInfoButton = findViewById(R.id.crm_btn);
        CheatSheet.setup(mHomeButton);
        CheatSheet.setup(mMuteButton);
        CheatSheet.setup(mVideoButton);
        CheatSheet.setup(mFullScreenButton);
        CheatSheet.setup(mSpeakerButton);
        CheatSheet.setup(mCrmInfoButton);
        mMenuPopup = new MenuPopup(context, R.layout.menu_popup);
        // One colour serves as the highlight for both mute and speaker, so the two look the same
        // when active.
        mColor = AndroidUtil.getColor(R.color.call_action_button_circle_pressed_bg);
        int rippleColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);
        // Every background starts at 0, meaning unhighlighted. Mute and speaker later reuse the
        // same shape when their highlight is switched on.
        mHomeButton.setButtonBackground(0, ImageButton.SHAPE_OVAL);
        mMuteButton.setButtonBackground(0, ImageButton.SHAPE_ROUNDED_RECT);
        mSpeakerButton.setButtonBackground(0, ImageButton.SHAPE_ROUNDED_RECT);
        mVideoButton.setButtonBackground(0, ImageButton.SHAPE_OVAL);
        mFullScreenButton.setButtonBackground(0, ImageButton.SHAPE_OVAL);
        mCrmInfoButton.setButtonBackground(0, ImageButton.SHAPE_ROUNDED_RECT);
        mHomeButton.setBackgroundRippleColor(rippleColor);
        mMuteButton.setBackgroundRippleColor(rippleColor, ImageButton.SHAPE_ROUNDED_RECT);
        mSpeakerButton.setBackgroundRippleColor(rippleColor, ImageButton.SHAPE_ROUNDED_RECT);
        mVideoButton.setBackgroundRippleColor(rippleColor);
        mFullScreenButton.setBackgroundRippleColor(rippleColor);
        mCrmInfoButton.setBackgroundRippleColor(rippleColor, ImageButton.SHAPE_ROUNDED_RECT);
        setActionDrawable(mHomeButton, AndroidUtil.getDrawable(R.drawable.ic_home_24dp));
        setActionDrawable(mMuteButton, AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp));
        setActionDrawable(mSpeakerButton, AndroidUtil.getDrawable(R.drawable.ic_volume_up_24dp));
        setActionDrawable(mVideoButton, AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp));
        setActionDrawable(mFullScreenButton, AndroidUtil.getDrawable(R.drawable.ic_fullscreen_48dp));
        setActionDrawable(mCrmInfoButton, AndroidUtil.getDrawable(R.drawable.ic_crm_info));
        mMuteButton.setOnClickListener(mMuteClickListener);
        mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        mVideoButton.setOnClickListener(mVideoClickListener);
        mHomeButton.setOnClickListener(mHomeClickListener);
        mFullScreenButton.setOnClickListener(mFullScreenClickListener);
        mCrmInfoButton.setOnClickListener(mCrmInfoClickListener);
        // The bar's own background is a vertical two-colour gradient with square corners, built in
        // code.
        int[] colors = { AndroidUtil.getColor(R.color.ca_linear_gradient_top), AndroidUtil.getColor(R.color.ca_linear_gradient_bottom) };
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0f);
        setBackground(gradientDrawable);
    }

    public void setCallActionsListener(CallActionsListener listener) {
        this.mCallActionsListener = listener;
    }


    /**
     * A null state leaves every control unchanged. The mute and speaker highlights are read from
     * the audio engine only when the matching control is allowed; a disabled control keeps its
     * last highlight.
     */
    public void updateControls(CallStates states) {
        if (states == null) return;
        if (states.mute) {
            changeMuteState(Instance.Audio.isMuted());
        }
        if (states.speaker) {
            setAudioRouteIcon(Instance.Audio.getCurrentHardwareAudioRoute());
        }
        mHomeButton.setEnabled(states.main);
        mMuteButton.setEnabled(states.mute);
        mSpeakerButton.setEnabled(states.speaker);
        // GONE rather than INVISIBLE, so hidden video and CRM buttons take no space in the layout.
        mVideoButton.setVisibility(states.video ? View.VISIBLE : View.GONE);
        mCrmInfoButton.setVisibility(states.crm ? View.VISIBLE : View.GONE);
    }

    public void addMenuItem(int id, String title, Drawable drawable) {
        mMenuPopup.addMenu(id, title, drawable);
    }

    public void clearMenu() {
        mMenuPopup.clearMenu();
    }

    public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener listener) {
        mMenuPopup.setOnMenuItemClickListener(listener);
    }

    /**
     * Only the Speaker route gets the pressed colour; a null route or any other route clears it.
     */
    public void setAudioRouteIcon(@Nullable AudioRoute currentRoute) {
        int backgroundRes = 0;
        if (currentRoute != null) {
            switch (currentRoute) {
                case Speaker:
                    backgroundRes = mColor;
            }
        }
        // The rounded-rectangle shape is passed again so the speaker keeps its outline whichever
        // background is set.
        mSpeakerButton.setButtonBackground(backgroundRes, ImageButton.SHAPE_ROUNDED_RECT);
    }

    public void setActionDrawable(FloatActionButton button, Drawable drawable) {
        // Sizes the button to the icon's intrinsic width and height before setting it; a drawable
        // without an intrinsic size reports -1 for these.
        button.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        button.setIconDrawable(drawable);
    }

    /**
     * Replaces the video icon, which the constructor sets to the camera-off image, and resizes the
     * button to the new icon.
     */
    public void setVideoActionDrawable(Drawable drawable) {
        setActionDrawable(mVideoButton, drawable);
    }

    public void onIncomingVideoFlowChanged(boolean arrived) {
        // The full-screen button is shown only while incoming video is present and takes no space
        // otherwise.
        mFullScreenButton.setVisibility(arrived ? View.VISIBLE : View.GONE);
    }
    public void changeMuteState(boolean mute) {
        // Muted uses the shared pressed colour; unmuted clears to 0, the same unhighlighted state
        // the constructor sets.
        int backgroundRes = mute ? mColor : 0;
        mMuteButton.setButtonBackground(backgroundRes, ImageButton.SHAPE_ROUNDED_RECT);
    }
}
