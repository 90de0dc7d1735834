package cz.dorvezo.softphone.call;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.DateTimeUtils;

/**
 * Asks the user to rate the app; started after finished calls (SoftphoneApplication.startRateAppFlow).
 * Rating opens the app's store page; the answer is kept in lastRateAppQuery, which decides whether
 * the prompt comes again.
 */
public class RateAppActivity extends Activity {
    // The sentinels startRateAppFlow reads as "never ask again": rated, or refused.
    public static final long RATED = -1;
    public static final long NEVER = -2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app);
        findViewById(R.id.rate_btn).setOnClickListener(v -> {
            answer(RATED);
            // finish() inside answer only schedules the close, so the store page still opens. The
            // answer is stored first, so the rating counts even if no store app can open the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        });
        // Asked today, so not again before tomorrow.
        findViewById(R.id.later_btn).setOnClickListener(v -> answer(DateTimeUtils.getCurrentTime().getTime()));
        findViewById(R.id.never_btn).setOnClickListener(v -> answer(NEVER));
    }

    /**
     * Every button stores an answer and closes. Leaving with back stores nothing, so
     * lastRateAppQuery keeps its old value.
     */
    private void answer(long lastRateAppQuery) {
        SoftphoneGuiContext.instance().lastRateAppQuery.set(lastRateAppQuery);
        finish();
    }
}
