package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.List;

/**
 * The call screen. It shows one selected call: the one named by the "eventId" extra, else the call
 * last controlled, else the first live call.
 */
public class CallActivity extends Activity {
    private static final String EXTRA_EVENT_ID = "eventId";

    private long mSelectedEventId;

    /**
     * Opens the call screen on the call.
     */
    public static void startCallActivity(@NonNull Context context, @NonNull CallEvent event) {
        Intent intent = new Intent(context, CallActivity.class).putExtra(EXTRA_EVENT_ID, event.getEventId());
        // Started from the application or a receiver, there is no task to join.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent without a call (e.g. from the overlay) keeps the call shown.
        if (intent.hasExtra(EXTRA_EVENT_ID)) {
            mSelectedEventId = intent.getLongExtra(EXTRA_EVENT_ID, 0);
        }
    }

    /**
     * @return the call the screen shows, or null when there is no live call
     */
    @Nullable
    public CallEvent getSelectedCall() {
        CallEvent call = CallUtil.getCallById(mSelectedEventId);
        if (call == null) {
            call = CallUtil.getLastControlledCall();
        }
        if (call == null) {
            List<CallEvent> calls = CallUtil.getNonTerminalCalls();
            call = calls.isEmpty() ? null : calls.get(0);
        }
        return call;
    }

    /**
     * @return true when the selected call is part of a conference of several calls
     */
    public boolean isConferenceSelected() {
        CallEvent call = getSelectedCall();
        return call != null && CallUtil.isConference(call);
    }

    /**
     * Colours the status bar like the conference row at the top of the screen.
     */
    public void setConferenceStatusBarColor() {
        getWindow().setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    /**
     * Puts the on-screen bounds of the shown end call button into the rectangle; empty when none is
     * shown.
     */
    public void calculateEndCallButtonLocation(@NonNull Rect rect) {
        View button = findShown(getWindow().getDecorView(), R.id.hangup_btn);
        if (button == null || !button.getGlobalVisibleRect(rect)) {
            rect.setEmpty();
        }
    }

    // The full screen and the bottom sheet controls both hold a hang-up button; only one is shown.
    @Nullable
    private static View findShown(@NonNull View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
