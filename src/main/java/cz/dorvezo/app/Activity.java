package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.injector.Injector;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the application's activities: gets its dependencies from the {@link Injector} and keeps
 * track of the living activities so global code can reach the latest one or close them all.
 */
public class Activity extends AppCompatActivity {
    /** Living (created, not yet destroyed) activities, oldest first. Touched on the main thread only. */
    private static final List<Activity> sActivities = new ArrayList<>();

    /**
     * True only between the end of onResume and the start of onPause.
     */
    private boolean mResumed = false;

    /**
     * @return the most recently created activity that is still alive, or null when there is none
     */
    @MainThread
    @Nullable
    public static Activity getLast() {
        // The newest activity is last, since onCreate appends.
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    /**
     * @return the most recently created living activity of the given class (or a subclass), or null
     */
    @MainThread
    @Nullable
    public static <T extends Activity> T getLast(@NonNull Class<T> cls) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity activity = sActivities.get(i);
            if (cls.isInstance(activity))
                return cls.cast(activity);
        }
        return null;
    }

    /**
     * Finishes every living activity, newest first.
     */
    @MainThread
    public static void finishAll() {
        // A copy, because finish() may come back to onDestroy synchronously and shrink the list.
        List<Activity> activities = new ArrayList<>(sActivities);
        for (int i = activities.size() - 1; i >= 0; i--)
            activities.get(i).finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Injected before super.onCreate, so the fields are set when fragments are restored and
        // when the subclass's onCreate reads them.
        Injector injector = Injector.instance();
        // Without an injector the injected fields stay null.
        if (injector != null)
            injector.inject(this);
        // Added before super.onCreate, so getLast() already returns this activity while fragments
        // are restored.
        sActivities.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so it is true only once the resume has completed.
        mResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code running during the pause already sees false.
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy. An activity finished by finishAll leaves the list here,
        // not there.
        sActivities.remove(this);
        super.onDestroy();
    }

    /**
     * @return true between onResume and onPause
     */
    public boolean isActivityResumed() {
        return mResumed;
    }

    /**
     * @return the view set by setContentView, or null before it is set
     */
    @Nullable
    public View getContentView() {
        ViewGroup content = findViewById(android.R.id.content);
        // The content frame holds the view given to setContentView as its first child.
        return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    /**
     * Whether the library may ask for a permission while this activity is the latest one. Screens
     * that ask for permissions themselves (the welcome wizard) say no.
     */
    public boolean shouldAskPermissionFromSdk() {
        return true;
    }
}
