import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The start command: launches the application as the launcher does and passes its screens as a
 * user would (enters the provisioning code, agrees, grants what is asked), printing what each
 * screen shows. Not a test (its name does not end in Test), so the test run leaves it out.
 * <pre>mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcode=demo]</pre>
 * The provisioning server stand-in reads the folder named by -Dcloudphone.provisioning.dir
 * (stubs/provisioning when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final int MAX_STEPS = 10;

    // the system's permission dialog: what it is asked and what it answers (PackageManager's hidden names)
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Intent mAnswered;

    @Test
    public void run() throws Exception {
        String code = System.getProperty("code", "demo");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        for (int i = 0; i < MAX_STEPS && intent != null; i++) {
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (resolved == null || !app.equals(resolved.activityInfo.packageName)) {
                System.out.printf("%n(leaves the app: %s)%n", intent);
                break;
            }
            ActivityController<? extends Activity> controller = open(resolved.activityInfo, intent);
            Activity screen = controller.get();
            if (screen.isFinishing()) {
                System.out.printf("%n== %s: passes on at once%n", screen.getClass().getSimpleName());
            } else {
                print(screen);
                answerPermissions(controller);
                pass(controller, code);
            }
            // the system's permission dialogs were answered above
            do {
                intent = shadowOf(screen).getNextStartedActivity();
            } while (intent != null && REQUEST_PERMISSIONS.equals(intent.getAction()));
        }
    }

    /** Builds the activity (an alias leads to its target) up to resumed. */
    private static ActivityController<? extends Activity> open(ActivityInfo info, Intent intent) throws Exception {
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        if (!target.equals(info.name))
            System.out.printf("%n(%s opens %s)", info.name, target);
        return Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup();
    }

    /** Does what a user would: the login gets the code, other screens are agreed to. */
    private void pass(ActivityController<? extends Activity> controller, String code) {
        Activity screen = controller.get();
        EditText codeField = find(screen, "login_code");
        if (codeField != null) {
            System.out.printf("-- enters \"%s\", presses Sign in%n", code);
            codeField.setText(code);
            find(screen, "login_sign_in").performClick();
            if (!screen.isFinishing())
                print(screen);
            return;
        }
        TextView next = find(screen, "next");
        for (int i = 0; i < MAX_STEPS && next != null && !screen.isFinishing(); i++) {
            System.out.printf("-- presses %s%n", next.getText());
            next.performClick();
            answerPermissions(controller);
            // lets the pager move to the next page
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (!screen.isFinishing())
                print(screen);
        }
    }

    /** Grants what the screen asked for, as a user would in the system's dialog, which pauses the screen. */
    private void answerPermissions(ActivityController<? extends Activity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = controller.get();
        ShadowActivity.IntentForResult asked = shadowOf(screen).peekNextStartedActivityForResult();
        if (asked == null || asked.intent == mAnswered || !REQUEST_PERMISSIONS.equals(asked.intent.getAction()))
            return;
        mAnswered = asked.intent;
        String[] permissions = asked.intent.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        System.out.printf("-- grants %s%n", String.join(", ", permissions));
        controller.pause();
        shadowOf(screen.getApplication()).grantPermissions(permissions);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, permissions)
                .putExtra(EXTRA_PERMISSION_RESULTS, new int[permissions.length]));
        if (!screen.isFinishing())
            controller.resume();
    }

    private static <T extends View> T find(Activity screen, String idName) {
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        return id == 0 ? null : screen.findViewById(id);
    }

    private static void print(Activity screen) {
        System.out.printf("%n== %s ==%n", screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Prints the visible texts and web pages, each with its view's id name ("-" for none). Children
     * scrolled out of their group's width (a pager's other pages) are not visible.
     */
    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            // ends a scroll as drawing would (a pager moving to its next page)
            group.computeScroll();
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a view not laid out yet has no width, and counts where it starts
                if (Math.max(child.getRight(), child.getLeft() + 1) > group.getScrollX()
                        && child.getLeft() < group.getScrollX() + group.getWidth())
                    print(child);
            }
            return;
        }
        String shown = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : null;
        } else if (view instanceof WebView) {
            shown = "page " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (shown != null)
            System.out.printf("  %-24s %s%n", idName(view), shown);
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID)
            return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }
}
