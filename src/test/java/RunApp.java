import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.natives.ShadowLocationManager;
import cz.dorvezo.natives.ShadowRingtonePlayer;
import cz.dorvezo.natives.ShadowWebView;
import cz.dorvezo.softphone.contact.ContactsProvider;
import cz.dorvezo.softphone.media.MediaStoreProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: launches the application as the launcher does and passes its screens as a
 * user would (enters the provisioning code, agrees, grants what is asked), printing what each
 * screen shows; then carries out the user's steps (-Dsteps, separated by ";") on the screen in
 * front, printing what changes. Not a test (its name does not end in Test), so the test run
 * leaves it out.
 * <pre>mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcode=demo] [-Dsteps="tap Web; back"]</pre>
 * The provisioning server stand-in reads the folder named by -Dcloudphone.provisioning.dir
 * (stubs/provisioning when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Caps both the start-up screens passed and the Next presses on one screen, so a screen that
     * never moves on cannot loop forever.
     */
    private static final int MAX_STEPS = 10;
    /**
     * A quoted word keeps its spaces and loses the quotes: tap "Sign in" 2 gives tap, Sign in, 2.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    // the system's permission dialog: what it is asked and what it answers (PackageManager's hidden names)
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Names and results the permission request hands back to the screen, in the same order.
     */
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    /** The screens, the front one first. */
    private final Deque<Screen> mScreens = new ArrayDeque<>();
    /**
     * One controller per service class name; starting a running service again reuses its
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Keyed "tag:id", as the notification manager tells notifications apart.
     */
    private final Map<String, Notification> mNotifications = new HashMap<>();
    /**
     * The toast count already reported, so only newer toasts print.
     */
    private int mToasts;
    /**
     * Set by "deny" and cleared after the next permission answer, so it applies to one dialog.
     */
    private boolean mDeny;
    private HttpServer mServer;
    // a paired Bluetooth headset, switched off until a "headset on" step
    private final BluetoothHeadset mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
    /**
     * The audio route and ringtone state last printed; a change against them is printed.
     */
    private String mAudio;
    private boolean mRinging;
    // the calls the system's call screen shows (the app's connections), with the state last printed
    private final Map<Connection, Integer> mSystemCalls = new LinkedHashMap<>();
    /**
     * How many of the telecom's incoming and outgoing calls the system has already taken.
     */
    private int mIncomingTaken, mOutgoingTaken;
    // -Dlog: the log tags (class names) whose lines are printed as they come, "," between them
    private final List<String> mLogTags = Arrays.asList(System.getProperty("log", "").split(","));
    /**
     * Index of the first log line not yet looked at.
     */
    private int mLogs;

    /** A screen with what started it, for its result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Intent request) {
            this.controller = controller;
            this.request = request;
        }

        Activity get() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        String code = System.getProperty("code", "demo");
        // Makes the headset profile proxy return mHeadset, so the app sees the paired headset.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        // the device's pictures and documents, as its media store lists them
        MediaStoreProvider.install(new File("stubs/media").listFiles());
        // its address book
        ContactsProvider.install("Dana Novak", "+420777111222", "Erik Svoboda", "603123456");
        // a phone, which calls over the cellular network with its Phone app (the default dialer)
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        phoneApp("com.android.dialer", "Phone");
        shadowOf(mApp.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        // its back camera, which the video camera records with
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Started the way the launcher starts it, through the package's launch intent.
        mApp.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        // Without a report, each screen prints as it opens instead.
        settle(false);
        // Passes start-up screens until none is left, pass() finds nothing to do, or the cap is
        // reached.
        for (int i = 0; i < MAX_STEPS && !mScreens.isEmpty(); i++) {
            Screen front = mScreens.peek();
            if (!pass(front, code))
                break;
            settle(false);
            // The same screen is still in front, so passing it made no progress.
            if (mScreens.peek() == front)
                break;
        }
        // Baselines, so the first step reports only what it changes.
        mToasts = ShadowToast.shownToastCount();
        mAudio = audio();
        for (StatusBarNotification posted : notifications().getActiveNotifications())
            mNotifications.put(posted.getTag() + ":" + posted.getId(), posted.getNotification());
        // Steps split at every ";", even one inside quotes.
        for (Matcher step = Pattern.compile("[^;]+").matcher(System.getProperty("steps", "")); step.find(); ) {
            List<String> words = new ArrayList<>();
            for (Matcher word = WORD.matcher(step.group()); word.find(); )
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            // An empty step, such as one between ";;", is skipped.
            if (words.isEmpty())
                continue;
            System.out.printf("%n>> %s%n", step.group().trim());
            String failed = step(words, step.group().trim());
            if (failed != null) {
                System.out.printf("!! can't: %s%n", failed);
                AssertionError stop = new AssertionError("step \"" + step.group().trim() + "\": " + failed);
                // the reason is what the user needs, not where the runner stopped
                stop.setStackTrace(new StackTraceElement[0]);
                // The first step that cannot be done ends the run; later steps do not run.
                throw stop;
            }
            settle(true);
        }
    }

    /** Carries out one step; returns why it can't, or null. */
    private String step(List<String> words, String typed) throws Exception {
        // x is the first argument; rest is every word after it, joined by single spaces.
        String verb = words.get(0), x = words.size() > 1 ? words.get(1) : null;
        String rest = words.size() > 2 ? String.join(" ", words.subList(2, words.size())) : null;
        Activity front = mScreens.isEmpty() ? null : mScreens.peek().get();
        switch (verb) {
            case "tap":
            case "longtap": {
                // N must be a positive whole number without a leading zero.
                if (rest != null && !rest.matches("[1-9][0-9]*"))
                    return verb + " X [N]: N counts the shown views X from 1";
                View view = x == null ? null : find(x, rest == null ? 1 : Integer.parseInt(rest));
                if (view == null)
                    return x + (rest == null ? "" : " " + rest) + " is not shown";
                // A tap with no handler falls back to real touch events, as a slider needs; a long
                // tap never does.
                return tap(view, verb.equals("longtap")) || verb.equals("tap") && touch(view) ? null
                        : x + " does nothing when tapped";
            }
            case "drag": {
                // Both views are found by name and then by their list row; rows share a parent
                // only when they are in the same list.
                View row = x == null ? null : row(find(x)), target = rest == null ? null : row(find(rest));
                if (row == null || target == null || row.getParent() != target.getParent())
                    return "drag which row of a list to which?";
                // The cast holds, since row() returns only views whose parent is a RecyclerView.
                drag((RecyclerView) row.getParent(), row, target);
                return null;
            }
            case "type": {
                View field = x == null ? null : find(x);
                if (!(field instanceof EditText))
                    return "no text field " + x + " is shown";
                ((EditText) field).setText(rest == null ? "" : rest);
                return null;
            }
            case "back": {
                // A shown dialog takes the back press before the screen does.
                Dialog dialog = dialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else if (front != null)
                    front.onBackPressed();
                else
                    return "no screen is shown";
                return null;
            }
            case "menu":
                return x == null ? "which menu item?" : menu(front, x);
            case "open": {
                String target = activity(x);
                if (target == null)
                    return "no screen " + x + " in the manifest";
                Intent intent = new Intent().setClassName(mApp, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Extras start at the third word; "data=" sets the intent's data instead of an
                // extra.
                for (String extra : words.subList(2, words.size())) {
                    String[] pair = extra.split("=", 2);
                    if (pair.length < 2)
                        return "not key=value: " + extra;
                    if (pair[0].equals("data"))
                        intent.setData(Uri.parse(pair[1]));
                    else
                        putExtra(intent, pair[0], pair[1]);
                }
                mApp.startActivity(intent);
                return null;
            }
            case "link":
                if (x == null)
                    return "which link?";
                // Started as a browser link would be; when no screen of the app takes it, show()
                // prints that it leaves the app.
                mApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(x))
                        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return null;
            case "ring":
                if (x == null)
                    return "who rings?";
                // A third word "video" makes it a video call; a null result means the default
                // account is not registered.
                return SipNetwork.incomingCall(Instance.Registration.getDefaultAccountId(), x, null,
                        "video".equals(rest)) == null ? "the account is not registered" : null;
            case "remote": {
                CallEvent call = newestCall();
                if (call == null)
                    return "no call";
                if ("answer".equals(x))
                    SipNetwork.answer(call);
                else if ("hangup".equals(x))
                    SipNetwork.hangUp(call);
                else if ("elsewhere".equals(x))
                    SipNetwork.answeredElsewhere(call);
                else if ("zrtp".equals(x))
                    SipNetwork.zrtp(call);
                else
                    return "remote answer, remote hangup, remote elsewhere or remote zrtp";
                return null;
            }
            case "sms":
                if (x == null)
                    return "who sends it?";
                return SipNetwork.message(Instance.Registration.getDefaultAccountId(), x, rest) == null
                        ? "the account is not registered" : null;
            case "smart":
                // the service's server reports these addresses as its users
                if (x == null)
                    return "which addresses?";
                // Every word after the verb is an address.
                SipNetwork.smartContacts(words.subList(1, words.size()).toArray(new String[0]));
                return null;
            case "mms":
                if (words.size() < 3)
                    return "who sends which file of stubs/media?";
                return SipNetwork.message(Instance.Registration.getDefaultAccountId(), x,
                        words.size() > 3 ? String.join(" ", words.subList(3, words.size())) : null,
                        new File("stubs/media", words.get(2))) == null ? "the account is not registered" : null;
            case "push": {
                // The JSON is read from the typed text, so its quotes and spaces survive the word
                // splitting. Every value is passed on as a string.
                JSONObject json = new JSONObject(typed.substring("push".length()));
                Map<String, String> push = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    push.put(key, json.getString(key));
                }
                Application.handlePush(push);
                return null;
            }
            case "notification":
                return x == null ? "which notification?" : notification(x, words.size() > 2 ? words.get(2) : null,
                        words.size() > 3 ? String.join(" ", words.subList(3, words.size())) : null);
            case "voicemail":
                if (x == null || rest == null)
                    return "how many new and old voicemails?";
                SipNetwork.voicemail(Instance.Registration.getDefaultAccountId(), Integer.parseInt(x), Integer.parseInt(rest));
                return null;
            case "certificate":
                if (x == null)
                    return "which server?";
                SipNetwork.untrustedCertificate(x);
                return null;
            case "swipe":
                // the user removes the app from the recent apps: its running services hear the task go
                for (ServiceController<? extends Service> service : new ArrayList<>(mServices.values()))
                    service.get().onTaskRemoved(null);
                return null;
            case "page":
                // what the shown page's user or script does (the web engine stand-in)
                return x == null ? "what on the page?" : ShadowWebView.perform(words.size() == 2 ? x
                        : typed.substring(verb.length()).trim()) ? null : "the shown page can't do that";
            case "deny":
                mDeny = true;
                return null;
            case "smsapp": {
                // the device gets a messaging app, which takes smsto: links
                ResolveInfo sms = new ResolveInfo();
                sms.activityInfo = new ActivityInfo();
                sms.activityInfo.packageName = "com.example.sms";
                sms.activityInfo.name = "com.example.sms.Compose";
                // The messaging app resolves only ACTION_SENDTO on smsto: links.
                shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
                return null;
            }
            case "dialer": {
                // the user calls with the device's Phone app (the default dialer), which tells the apps first
                if (x == null)
                    return "which number?";
                // Ordered broadcast: the number is the initial result data, a receiver that clears
                // it takes the call over, and the last receiver prints the outcome.
                mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, x),
                        null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                System.out.printf(getResultData() == null ? "  (the Phone app's call is taken over)%n"
                                        : "  (the Phone app calls %s)%n", getResultData());
                            }
                        }, null, Activity.RESULT_OK, x, null);
                return null;
            }
            case "callapp": {
                // the device gets another app that calls (ACTION_CALL on tel: numbers), listed among the apps that call
                ComponentName call = phoneApp("com.example.voip", "Other Calls");
                IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme("tel");
                // Makes the app resolve ACTION_CALL on tel: numbers.
                shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(call, filter);
                // This second filter is what lists the app among the apps that call.
                IntentFilter listed = new IntentFilter("cz.dorvezo.softphone.ACTION_CALL");
                listed.addCategory(Intent.CATEGORY_DEFAULT);
                shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(call, listed);
                return null;
            }
            case "serve":
                return x == null ? "which Class.FIELD?" : serve(x, rest);
            case "location": {
                if (rest == null)
                    return "location LATITUDE LONGITUDE";
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(x));
                fix.setLongitude(Double.parseDouble(rest));
                fix.setAccuracy(10);
                // the platform passes on a fix only a request's interval after the one before
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                // Lets the fix reach the library before its last location is printed.
                idle();
                System.out.printf("  (location the library has) %s%n", ShadowLocationManager.getLast());
                return null;
            }
            case "headset": {
                if (!"on".equals(x) && !"off".equals(x))
                    return "headset on or headset off";
                // The same address for on and off, so "off" removes the device "on" added.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
                if ("on".equals(x))
                    shadowOf(mHeadset).addConnectedDevice(device);
                else
                    shadowOf(mHeadset).removeDevice(device);
                mApp.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothHeadset.EXTRA_STATE,
                                "on".equals(x) ? BluetoothHeadset.STATE_CONNECTED : BluetoothHeadset.STATE_DISCONNECTED));
                // the library hears of it after a short delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return null;
            }
            case "system": {
                // the user turns the app's calling accounts on in the phone's settings, or acts on the system's call screen
                ShadowTelecomManager telecom = shadowOf(mApp.getSystemService(TelecomManager.class));
                if ("accounts".equals(x)) {
                    for (PhoneAccountHandle account : telecom.getAllPhoneAccountHandles())
                        if (account.getComponentName().getPackageName().equals(mApp.getPackageName()))
                            telecom.enablePhoneAccount(account, true);
                    return null;
                }
                Connection call = null;
                // The last live call in insertion order is the newest one the system took.
                for (Connection c : mSystemCalls.keySet())
                    if (c.getState() != Connection.STATE_DISCONNECTED)
                        call = c;
                if (call == null)
                    return "the system shows no call";
                if ("answer".equals(x))
                    call.onAnswer();
                else if ("hold".equals(x))
                    call.onHold();
                else if ("unhold".equals(x))
                    call.onUnhold();
                else if ("hangup".equals(x))
                    call.onDisconnect();
                else
                    return "system accounts, system answer, system hold, system unhold or system hangup";
                return null;
            }
            case "wait":
                if (x == null)
                    return "how long?";
                // Seconds, fractions allowed: "wait 1.5" advances the main looper clock by 1500
                // ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(x) * 1000)));
                return null;
            default:
                return "unknown step " + verb;
        }
    }

    /** An extra as typed: a whole number is an int (a long with L), true/false a boolean, else a string. */
    private static void putExtra(Intent intent, String key, String value) {
        // Examples: "5" is an int, "5L" a long, "true" a boolean, and "5.0" or "abc" a string.
        if (value.matches("-?\\d+"))
            intent.putExtra(key, Integer.parseInt(value));
        else if (value.matches("-?\\d+L"))
            intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
        else if (value.equals("true") || value.equals("false"))
            intent.putExtra(key, Boolean.parseBoolean(value));
        else
            intent.putExtra(key, value);
    }

    /** Installs another app of the device (once), with that label, and returns its activity. */
    private ComponentName phoneApp(String packageName, String label) {
        // The activity is "<package>.Call".
        ComponentName activity = new ComponentName(packageName, packageName + ".Call");
        // If the activity already exists it is reused, so repeating "callapp" installs nothing
        // twice.
        ActivityInfo info = shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(activity);
        info.applicationInfo.nonLocalizedLabel = label;
        return activity;
    }

    /** The manifest's activity or alias by its full or simple name. */
    private String activity(String name) throws PackageManager.NameNotFoundException {
        ActivityInfo[] activities = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // A simple name matches as a suffix: "Main" matches "x.y.Main". The first such
            // activity in the manifest wins.
            if (info.name.equals(name) || info.name.endsWith("." + name))
                return info.name;
        }
        return null;
    }

    /**
     * Points a URL field of the app (a static String, Class.FIELD) at a local HTTP server that prints what it
     * receives and answers the status given (200 unless given); with "off" nothing listens there.
     */
    private String serve(String name, String status) throws Exception {
        Field field;
        try {
            // The name is split at its last dot into class and field. getField finds only public
            // fields.
            field = Class.forName(name.substring(0, name.lastIndexOf('.'))).getField(name.substring(name.lastIndexOf('.') + 1));
        } catch (ReflectiveOperationException | StringIndexOutOfBoundsException e) {
            return "no field " + name;
        }
        // Only one server runs at a time; a new serve stops the previous one.
        if (mServer != null)
            mServer.stop(0);
        int code = status == null || status.equals("off") ? 200 : Integer.parseInt(status);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            System.out.printf("  (server) %s %s, answers %d:%n%s%n", exchange.getRequestMethod(), exchange.getRequestURI(),
                    code, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        mServer.start();
        // A null instance sets a static field.
        field.set(null, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        // With "off" the URL points at a port that was just closed, so nothing answers there.
        if ("off".equals(status))
            mServer.stop(0);
        return null;
    }

    /** The live call that came last. */
    private static CallEvent newestCall() {
        CallEvent newest = null;
        for (String conference : Instance.Calls.Conferences.list()) {
            for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                // Ended calls are skipped; the highest event id is the newest call.
                if (!Instance.Calls.getState(call).isTerminal()
                        && (newest == null || call.getEventId() > newest.getEventId()))
                    newest = call;
            }
        }
        return newest;
    }

    /** Taps the view, or the first of its parents that takes it (a list row is its list's item). */
    private static boolean tap(View view, boolean longTap) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            // a group that does nothing itself passes the tap on to its part that does (a call control's round button)
            View inner = !longTap && v.isClickable() && !v.hasOnClickListeners() ? withClickListener(v) : null;
            if (inner != null)
                return inner.performClick();
            // A long tap needs a long-clickable view; a tap takes a click listener or a clickable
            // view.
            if (longTap ? v.isLongClickable() : v.hasOnClickListeners() || v.isClickable())
                return longTap ? v.performLongClick() : v.performClick();
            // A row of an AdapterView is clicked through its list, which calls the item listeners.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                if (!longTap)
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                // A list without a long-click listener does nothing on a long tap.
                return listener != null && listener.onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
            }
            // Climbs to the parent until the root, whose parent is not a View.
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /** Touches the view's middle as a finger's tap would: down, then up (for a view that follows touches itself). */
    private static boolean touch(View view) {
        long now = SystemClock.uptimeMillis();
        // The middle of the view in its own coordinates, as dispatchTouchEvent expects.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // "&" rather than "&&": the up is sent even when the down was not taken, so no press is
        // left pending.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
                & view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list row (of a RecyclerView) that holds the view, or null. */
    private static View row(View view) {
        while (view != null && !(view.getParent() instanceof RecyclerView))
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** Presses the drag handle at the row's end, moves the row just past the target row and lets go. */
    private static void drag(RecyclerView list, View row, View target) {
        // The drag handle is taken to be the row's last child.
        View handle = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // One pixel inside the target's far edge. For a target with top 200 above a row at 400 the
        // finger goes to 201; for a target below, to its bottom minus 1.
        float to = target.getTop() < row.getTop() ? target.getTop() + 1 : target.getBottom() - 1;
        long now = SystemClock.uptimeMillis();
        // the list takes the gesture over from the row at the first move and moves the row at the next; the
        // finger lifts at once, before the list scrolls on after a row dragged to its edge
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lets the list act on the down before the first move arrives.
        shadowOf(Looper.getMainLooper()).idle();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * The first shown view with a click listener, depth first, the view itself before its
     * children.
     */
    private static View withClickListener(View view) {
        if (view.hasOnClickListeners() && view.isShown())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withClickListener(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Picks an item of the popup menu shown, else of the screen's options or toolbar menu. */
    private String menu(Activity front, String name) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The latest popup counts only while it is still showing.
        Menu menu = popup != null && shadowOf(popup).isShowing() ? popup.getMenu() : null;
        if (menu == null && front != null) {
            Toolbar toolbar = findView(front.getWindow().getDecorView(), Toolbar.class);
            // The toolbar menu is preferred; the options menu is used only when no toolbar is
            // shown.
            menu = toolbar != null ? toolbar.getMenu() : shadowOf(front).getOptionsMenu();
        }
        MenuItem item = menu == null ? null : item(menu, name);
        if (item != null) {
            if (!item.isEnabled())
                return name + " is disabled";
            if (popup != null && menu == popup.getMenu()) {
                // Dismissed first, as picking an item does, then its listener hears of the item.
                popup.dismiss();
                if (shadowOf(popup).getOnMenuItemClickListener() != null)
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            } else {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
            return null;
        }
        // "home" is the up arrow, used only when no menu item has that name.
        if (front != null && name.equals("home")) {
            front.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
            return null;
        }
        return "no menu item " + name;
    }

    private static MenuItem item(Menu menu, String name) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matched by title or by id name; hidden items are skipped and sub-menus searched.
            if (item.isVisible() && (name.equals(String.valueOf(item.getTitle())) || name.equals(idName(item.getItemId()))))
                return item;
            MenuItem sub = item.hasSubMenu() ? item(item.getSubMenu(), name) : null;
            if (sub != null)
                return sub;
        }
        return null;
    }

    /** Taps a posted notification, or one of its actions (with text typed into its reply field), as the status bar would. */
    private String notification(String title, String action, String text) throws PendingIntent.CanceledException {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (!title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                continue;
            if (action == null) {
                if (n.contentIntent == null)
                    return "the notification does nothing when tapped";
                n.contentIntent.send();
                // An auto-cancel notification is removed on tap, as the status bar does.
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    notifications().cancel(posted.getTag(), posted.getId());
                return null;
            }
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (!action.equals(String.valueOf(a.title)))
                    continue;
                Intent fill = new Intent();
                if (a.getRemoteInputs() != null) {
                    Bundle typed = new Bundle();
                    for (RemoteInput input : a.getRemoteInputs())
                        typed.putCharSequence(input.getResultKey(), text);
                    RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
                }
                // The fill intent's reply results are added to the action's pending intent as it
                // is sent.
                a.actionIntent.send(mApp, 0, fill);
                return null;
            }
            // Only the first notification with the title is tried.
            return "the notification has no action " + action;
        }
        return "no notification " + title;
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lets the app run until it waits, follows the screens and services it started and the screens that
     * finished, answers the system's permission dialogs; when asked, prints the screen in front and what
     * else the user would see change.
     */
    private void settle(boolean report) throws Exception {
        // At most 50 rounds. Each round handles one thing and then idles again, since handling it
        // may start more.
        for (int i = 0; i < 50; i++) {
            idle();
            // System calls come first, then services, then screens.
            if (takeSystemCall())
                continue;
            Intent service = shadowOf(mApp).getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Intent started = shadowOf(mApp).getNextStartedActivity();
            if (started != null) {
                // its record with the request code, kept beside it (the newest first, as the intents)
                ShadowActivity.IntentForResult request = mScreens.isEmpty() ? null
                        : shadowOf(mScreens.peek().get()).getNextStartedActivityForResult();
                if (REQUEST_PERMISSIONS.equals(started.getAction()))
                    answerPermissions(started);
                else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction()))
                    answerOverlayPermission();
                else
                    show(started, request != null && request.requestCode >= 0 ? request.intent : null, !report);
                continue;
            }
            // Ends when no screen finished and no service stopped.
            if (!dropFinished() && !stopServices())
                break;
        }
        reportLogs();
        if (!report)
            return;
        print();
        // Only the latest of the new toasts is printed.
        if (ShadowToast.shownToastCount() > mToasts)
            System.out.printf("  (toast) %s%n", ShadowToast.getTextOfLatestToast());
        mToasts = ShadowToast.shownToastCount();
        reportNotifications();
        for (Map.Entry<Connection, Integer> call : mSystemCalls.entrySet()) {
            int state = call.getKey().getState();
            // setValue returns the state last printed; the initial -1 makes a new call's first
            // state print.
            if (state != call.setValue(state))
                System.out.printf("  (system call screen) %s: %s%n", call.getKey().getAddress().getSchemeSpecificPart(),
                        Connection.stateToString(state));
        }
        if (ShadowRingtonePlayer.isPlaying() != mRinging)
            System.out.printf("  (ringtone) %s%n", (mRinging = !mRinging) ? "plays" : "stops");
        if (!audio().equals(mAudio))
            System.out.printf("  (call audio) %s%n", mAudio = audio());
    }

    /** The system takes a call the app handed it, asking the app's connection service for its connection. */
    private boolean takeSystemCall() {
        ShadowTelecomManager telecom = shadowOf(mApp.getSystemService(TelecomManager.class));
        // One call per round; true makes settle idle again before the next.
        if (telecom.getAllIncomingCalls().size() > mIncomingTaken)
            mSystemCalls.put(telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(mIncomingTaken++)), -1);
        else if (telecom.getAllOutgoingCalls().size() > mOutgoingTaken)
            mSystemCalls.put(telecom.allowOutgoingCall(telecom.getAllOutgoingCalls().get(mOutgoingTaken++)), -1);
        else
            return false;
        return true;
    }

    private static void idle() throws InterruptedException {
        // work handed to other threads (downloads, servers) posts its result back to the main thread;
        // an AsyncTask's is waited for up to 10 s
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The 10 s cap limits only waiting on AsyncTasks; the main looper must still go quiet.
        long end = System.currentTimeMillis() + 10_000;
        // Quiet means five rounds of 20 ms in a row, so at least 100 ms without work.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            boolean working = (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end;
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !working ? quiet + 1 : 0;
        }
    }

    /**
     * Opens a started screen over the front one, printing it when asked; an intent that no screen of
     * the app takes leaves the app.
     */
    private void show(Intent intent, Intent request, boolean print) throws Exception {
        ResolveInfo resolved = mApp.getPackageManager().resolveActivity(intent, 0);
        // No match, or a match in another package, is printed and opens nothing.
        if (resolved == null || !mApp.getPackageName().equals(resolved.activityInfo.packageName)) {
            // the intent's text hides its data
            System.out.printf("%n(leaves the app: %s%s)%n", intent, intent.getData() == null ? "" : ", data " + intent.getData());
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        // An alias opens its target activity.
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        if (!target.equals(info.name))
            System.out.printf("%n(%s opens %s)%n", info.name, target);
        Screen front = mScreens.peek();
        // a screen that takes its intents anew is brought to the front
        boolean single = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
        for (Screen screen : mScreens) {
            // Only a screen of the same class already on the stack is reused.
            if (single && screen.get().getClass().getName().equals(target)) {
                // the screens over it close (the newest first, as the deque runs)
                for (Screen above : mScreens) {
                    if (above == screen)
                        break;
                    above.get().finish();
                }
                dropFinished();
                screen.controller.newIntent(intent);
                if (print)
                    print();
                return;
            }
        }
        // A front screen that is already finishing is left to dropFinished, which stops it.
        if (front != null && !front.get().isFinishing())
            front.controller.pause().stop();
        Screen screen = new Screen(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent)
                .setup(), front == null ? null : request);
        // the window manager tells the screen its window shows (Robolectric does not), so its timers run
        if (screen.get().getWindow().getDecorView().getViewRootImpl() != null)
            ReflectionHelpers.callInstanceMethod(screen.get().getWindow().getDecorView().getViewRootImpl(),
                    "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        mScreens.push(screen);
        // A screen that finishes in its own setup is noted rather than printed.
        if (screen.get().isFinishing())
            System.out.printf("%n== %s: passes on at once%n", screen.get().getClass().getSimpleName());
        else if (print)
            print();
    }

    /** Closes the screens that finished; the one in front then gets its result and comes back. */
    private boolean dropFinished() {
        boolean dropped = false;
        // Runs front first. Only the front screen is paused and stopped here; the others were
        // stopped when covered.
        for (Iterator<Screen> it = mScreens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            if (!screen.get().isFinishing())
                continue;
            boolean front = screen == mScreens.peek();
            it.remove();
            dropped = true;
            if (front)
                screen.controller.pause().stop();
            screen.controller.destroy();
            Screen caller = mScreens.peek();
            if (front && caller != null) {
                // A result goes to the new front screen only when the closed screen was started
                // for a result.
                if (screen.request != null)
                    shadowOf(caller.get()).receiveResult(screen.request,
                            shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
                caller.controller.restart().resume();
            }
        }
        return dropped;
    }

    private void runService(Intent intent) throws ClassNotFoundException {
        ResolveInfo resolved = mApp.getPackageManager().resolveService(intent, 0);
        // A service of another package is not run.
        if (resolved == null || !mApp.getPackageName().equals(resolved.serviceInfo.packageName))
            return;
        String name = resolved.serviceInfo.name;
        ServiceController<? extends Service> service = mServices.get(name);
        // Created once; later starts only deliver a new command.
        if (service == null) {
            System.out.printf("  (service %s runs)%n", name.substring(name.lastIndexOf('.') + 1));
            mServices.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                    intent).create());
        }
        // Every command is delivered with start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Ends the services that were stopped or stopped themselves. */
    private boolean stopServices() {
        List<String> stopped = new ArrayList<>();
        // Drains all stop requests before looking at the services.
        for (Intent intent; (intent = shadowOf(mApp).getNextStoppedService()) != null; )
            stopped.add(intent.getComponent().getClassName());
        boolean ended = false;
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> service = it.next();
            // A service ends when it was stopped from outside or stopped itself.
            if (!stopped.contains(service.getKey()) && !shadowOf(service.getValue().get()).isStoppedBySelf())
                continue;
            System.out.printf("  (service %s stops)%n", service.getKey().substring(service.getKey().lastIndexOf('.') + 1));
            service.getValue().destroy();
            it.remove();
            ended = true;
        }
        return ended;
    }

    /** Answers the system's permission dialog as the user would: grants, or denies after a "deny" step. */
    private void answerPermissions(Intent asked) {
        Activity screen = mScreens.peek().get();
        String[] permissions = asked.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        // All zero means granted, since PERMISSION_GRANTED is 0, unless filled with denied below.
        int[] results = new int[permissions.length];
        System.out.printf("-- %s %s%n", mDeny ? "denies" : "grants", String.join(", ", permissions));
        if (mDeny)
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        else
            shadowOf(mApp).grantPermissions(permissions);
        mDeny = false;
        // the dialog pauses the screen
        mScreens.peek().controller.pause();
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, permissions)
                .putExtra(EXTRA_PERMISSION_RESULTS, results));
        // A screen that finished on the answer is not resumed.
        if (!screen.isFinishing())
            mScreens.peek().controller.resume();
    }

    /** Answers the system's screen where the user lets the app draw over other apps, as the permission dialog. */
    private void answerOverlayPermission() {
        System.out.printf("-- %s drawing over other apps%n", mDeny ? "denies" : "grants");
        // The overlay screen is answered by the setting alone, with no result sent to the screen.
        ShadowSettings.setCanDrawOverlays(!mDeny);
        mDeny = false;
    }

    /** Does what a user would at the start: the login gets the code, other screens are agreed to. */
    private boolean pass(Screen front, String code) throws Exception {
        Activity screen = front.get();
        // Found by its id name; a screen without the field is not the login.
        EditText codeField = find(screen.getWindow().getDecorView(), "login_code");
        if (codeField != null) {
            System.out.printf("-- enters \"%s\", presses Sign in%n", code);
            codeField.setText(code);
            find(screen.getWindow().getDecorView(), "login_sign_in").performClick();
            settle(false);
            // Prints the login again only when it is still in front, such as after a rejected
            // code.
            if (mScreens.peek() == front && !screen.isFinishing())
                print();
            return true;
        }
        TextView next = find(screen.getWindow().getDecorView(), "next");
        if (next == null)
            return false;
        // Presses Next while it is shown, until the screen finishes, changes, or the cap is
        // reached.
        for (int i = 0; i < MAX_STEPS && next.isShown() && !screen.isFinishing(); i++) {
            System.out.printf("-- presses %s%n", next.getText());
            next.performClick();
            // answers what is asked and lets the pager move to the next page
            settle(false);
            if (mScreens.peek() != front)
                return true;
            // Gives the pager a second to move to its next page before printing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (!screen.isFinishing())
                print();
        }
        return true;
    }

    /** The dialog shown over the screen in front, if any. */
    private static Dialog dialog() {
        List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Searched newest first, so the topmost shown dialog is taken.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing())
                return shown.get(i);
        }
        return null;
    }

    /** The windows over the screen in front (dialogs, popups), the topmost first, then the screen. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (mScreens.isEmpty())
            return windows;
        View decor = mScreens.peek().get().getWindow().getDecorView();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        // a dialog the screen showed while it was created comes before the screen's own window
        for (int i = all.size() - 1; i >= 0 && all.contains(decor); i--) {
            if (all.get(i) != decor && all.get(i).isShown()
                    && (i > all.indexOf(decor) || owner(all.get(i).getContext()) == mScreens.peek().get()))
                windows.add(all.get(i));
        }
        windows.add(decor);
        return windows;
    }

    /** Whether the window is one a service shows over other apps (an overlay). */
    private static boolean overOtherApps(View window) {
        return window.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    private static Context owner(Context context) {
        // Unwraps the wrappers, such as a dialog's themed context, down to the activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /** A shown view by its id name or shown text, in the topmost window that has it. */
    private View find(String name) {
        return find(name, 1);
    }

    /** The nth (from 1) of the shown views by the name, the front window's first. */
    private View find(String name, int nth) {
        List<View> found = new ArrayList<>();
        for (View window : windows())
            find(window, name, nth, found);
        // Null when fewer than nth views match.
        return found.size() < nth ? null : found.get(nth - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, String name) {
        List<View> found = new ArrayList<>();
        find(view, name, 1, found);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    /** Adds the shown views by the name, in order, until there are nth. */
    private static void find(View view, String name, int nth, List<View> found) {
        // Hidden subtrees are skipped, and the search stops once nth views are found.
        if (!view.isShown() || found.size() >= nth)
            return;
        // Matches by id name, text, hint, content description, or the class name of an overlay
        // window. The children of a match are not searched.
        if (name.equals(idName(view)) || view instanceof TextView && (name.equals(((TextView) view).getText().toString())
                || name.equals(String.valueOf(((TextView) view).getHint())))
                || name.equals(String.valueOf(view.getContentDescription()))
                || overOtherApps(view) && name.equals(view.getClass().getSimpleName())) {
            found.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), name, nth, found);
        }
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Prints the screen in front and the windows over it. */
    private void print() {
        if (mScreens.isEmpty()) {
            System.out.printf("%n== (the app is closed: the device's home screen shows) ==%n");
            return;
        }
        List<View> windows = windows();
        System.out.printf("%n== %s ==%n", mScreens.peek().get().getClass().getSimpleName());
        // The last window in the list is the screen itself; the windows over it print after it.
        print(windows.get(windows.size() - 1));
        for (int i = windows.size() - 2; i >= 0; i--) {
            System.out.printf("  -- over %s --%n", overOtherApps(windows.get(i))
                    ? "other apps: " + windows.get(i).getClass().getSimpleName() : "it:");
            print(windows.get(i));
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            System.out.printf("  -- menu: --%n");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                if (popup.getMenu().getItem(i).isVisible())
                    System.out.printf("  %-24s %s%n", idName(popup.getMenu().getItem(i).getItemId()),
                            popup.getMenu().getItem(i).getTitle());
            }
        }
    }

    /** Prints the new lines of the log tags -Dlog names. */
    private void reportLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // min guards against a log that was cleared and is shorter now.
        for (ShadowLog.LogItem log : logs.subList(Math.min(mLogs, logs.size()), logs.size())) {
            if (mLogTags.contains(log.tag))
                System.out.printf("  (log %s) %s%n", log.tag, log.msg);
        }
        mLogs = logs.size();
    }

    /** The route call audio takes, of those it can take. */
    private static String audio() {
        // Before the library is started the route is "", which keeps the first comparison stable.
        return Instance.library == null ? "" : Instance.Audio.getCurrentHardwareAudioRoute() + " of "
                + Arrays.toString(Instance.Audio.getAvailableCallAudioRoutes());
    }

    /** Prints the notifications posted or updated since the last look, and those gone. */
    private void reportNotifications() {
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            String key = posted.getTag() + ":" + posted.getId();
            now.put(key, n);
            // Compared by identity, so a notification posted again under the same key counts as
            // updated.
            if (mNotifications.get(key) == n)
                continue;
            StringBuilder actions = new StringBuilder();
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                actions.append(actions.length() == 0 ? " [" : ", ").append(a.title);
            System.out.printf("  (notification%s) %s: %s%s%n", mNotifications.containsKey(key) ? " updated" : "",
                    n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
                    actions.length() == 0 ? "" : actions + "]");
        }
        for (Map.Entry<String, Notification> gone : mNotifications.entrySet()) {
            if (!now.containsKey(gone.getKey()))
                System.out.printf("  (notification gone) %s%n", gone.getValue().extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        mNotifications.clear();
        mNotifications.putAll(now);
    }

    /**
     * Prints the visible texts, the descriptions of views without text and web pages, each with its view's id name
     * ("-" for none). Children scrolled out of their group's width (a pager's other pages) are not visible.
     */
    private static void print(View view) {
        if (!view.isShown())
            return;
        // A WebView is a ViewGroup, but it is printed as its page, not as its children.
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
        // an icon by what it is described as
        if (shown == null && view.getContentDescription() != null && view.getContentDescription().length() > 0)
            shown = view.getContentDescription().toString();
        if (view instanceof CompoundButton)
            shown = (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") + (shown == null ? "" : " " + shown);
        if (shown != null)
            System.out.printf("  %-24s %s%n", idName(view), shown);
    }

    private static String idName(View view) {
        return view.getId() == View.NO_ID ? "-" : idName(view.getId());
    }

    private static String idName(int id) {
        // 0 is no resource id.
        if (id == 0)
            return "-";
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // An id with no resource entry, such as one generated in code, prints as hex.
            return "#" + Integer.toHexString(id);
        }
    }
}
