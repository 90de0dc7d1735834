/*
 * Robolectric tests that drive the home screen's Web tab against a local HTTP server and check
 * what the tab's WebView does with each link on the served page. setUp starts the server on a free
 * loopback port and serves one HTML page with a dead link, a tel link, an https link to the same
 * server, a link that opens a new window, a file input and a PDF link. Paths ending in .pdf get a
 * tiny PDF body instead of the page. open selects the tab, points the fragment at the server and
 * loads it, then drains the main looper so assertions see the result. Page actions are triggered
 * with ShadowWebView.perform, and tearDown stops the server so each test gets its own port.
 */
package cz.dorvezo.softphone.broswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.broswer.BrowserClient;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowWebView;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    /**
     * Created anew in every setUp and stopped in tearDown.
     */
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        // Cleared before Application.start runs, so start sees no library left over from an
        // earlier test.
        Instance.library = null;
        cz.dorvezo.app.Application.start();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default, so
        // tests never clash over a fixed port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        // The Insecure link is this same plain-HTTP server reached with https:, so no TLS
        // handshake can succeed with it, while Down points at loopback port 1, where nothing is
        // expected to listen.
        String page = "<title>Start</title><a href=\"http://127.0.0.1:1/\">Down</a><a href=\"tel:123\">Call</a>"
                + "<a href=\"" + mBase.replace("http:", "https:") + "\">Insecure</a><a href=\"next\" target=\"_blank\">Window</a><input type=file id=upload><a href=doc.pdf>PDF</a>";
        mServer.createContext("/", exchange -> {
            // Only the path suffix decides the reply, so every other path, including "next", gets
            // the same HTML page.
            boolean pdf = exchange.getRequestURI().getPath().endsWith(".pdf");
            byte[] body = (pdf ? "%PDF-1.1" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html");
            // The exact body length is sent as the content length, and the headers have to go out
            // before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange finishes the response; without it the WebView request would not
            // complete.
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges.
        mServer.stop(0);
    }

    private static void idle() {
        // Runs every task already due on the main looper; UI updates posted by the WebView
        // callbacks only become visible after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the Web tab with the server's page. */
    private BrowserFragment open(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(HomeActivity.TABS.indexOf("browser")).select();
        // The fragment is looked up by the tag "browser" after its tab has been selected.
        BrowserFragment browser = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("browser");
        // The URL must be set before onLoadBaseURL, which loads it; the idle below lets the page
        // and its scripts settle.
        browser.setUrl(mBase);
        browser.onLoadBaseURL();
        idle();
        return browser;
    }

    @Test
    public void showsTheTabPageAndWhereItsLinksLead() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserFragment browser = open(home);
        // The WebView is the first child of the fragment's root view; the PDF test shows the page
        // controls are the second.
        WebView web = (WebView) ((ViewGroup) browser.getView()).getChildAt(0);
        ShadowWebView page = Shadow.extract(web);
        assertEquals(mBase, web.getUrl());
        List<String> scripts = page.getEvaluatedScripts();
        // The check depends on order: the second-to-last evaluated script must contain window.atob
        // and the last one isSoftphoneBrowser.
        assertTrue(scripts.get(scripts.size() - 2).contains("window.atob"));
        assertTrue(scripts.get(scripts.size() - 1).contains("isSoftphoneBrowser"));

        // A tel: link is not loaded in the page but starts an activity, which must resolve to the
        // DialAlias entry so the number reaches the dialler.
        ShadowWebView.perform("Call");
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals("tel:123", call.getDataString());
        assertEquals("cz.dorvezo.softphone.DialAlias", home.getPackageManager().resolveActivity(call, 0).activityInfo.name);

        // The refused connection replaces the page with an error page containing "Check your
        // connection" and also shows the error_loading_page toast.
        ShadowWebView.perform("Down");
        idle();
        assertTrue(page.getHtml().contains("Check your connection"));
        assertEquals(home.getString(cz.dorvezo.gui.R.string.error_loading_page), ShadowToast.getTextOfLatestToast());
        // back leaves the error page for the tab's page
        home.onBackPressed();
        idle();
        assertEquals(mBase, web.getUrl());

        // The https link to the plain server ends on the local SSL error URL, and the home menu
        // item brings the tab back to mBase.
        ShadowWebView.perform("Insecure");
        idle();
        assertEquals(BrowserClient.URL_ERROR_LOCAL_SSL, web.getUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_browser_home));
        idle();
        assertEquals(mBase, web.getUrl());

        // A target="_blank" link opens a dialog whose content view holds a second WebView loaded
        // with mBase + "next".
        ShadowWebView.perform("Window");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup window = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(mBase + "next", ((WebView) window.getChildAt(0)).getUrl());
    }

    @Test
    public void aFileInputGetsThePickedFileOrNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions are granted up front, so only the registered camera app
        // changes what the chooser offers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a camera app, as a device has
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registering a component with an IMAGE_CAPTURE filter makes a capture intent resolve, as
        // it would on a device with a camera app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowWebView page = Shadow.extract(((ViewGroup) open(home).getView()).getChildAt(0));

        ShadowWebView.perform("upload");
        // The file input starts a chooser for a result instead of picking a file itself.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result with a content URI hands that URI to the page as its first chosen file.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), page.getChosenFiles()[0]);

        ShadowWebView.perform("upload");
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick hands the page null, not an empty array.
        assertNull(page.getChosenFiles());
    }

    @Test
    public void aFileInputOffersTheFileBrowserWithoutACameraAppOrAPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowWebView page = Shadow.extract(((ViewGroup) open(home).getView()).getChildAt(0));

        // no camera app
        ShadowWebView.perform("upload");
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // With no camera app registered, the chooser carries an empty initial-intents array but
        // still opens.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), page.getChosenFiles()[0]);

        // writing to storage refused
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage writing denied, the activity is paused and resumed around the upload; a
        // chooser must still be started afterwards.
        ShadowWebView.perform("upload");
        idle();
        controller.pause().resume();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aPageAskingForMicrophoneAndCameraGetsBothAtOnce() {
        // Web permissions are allowed in the GUI context and both system permissions are granted,
        // so the request can be answered without a prompt.
        GuiContext.instance().allowWebviewPermissions.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) open(home).getView()).getChildAt(0);
        String[] both = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        List<String> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(mBase); }
            @Override public String[] getResources() { return both; }
            @Override public void grant(String[] resources) { answers.add(Arrays.toString(resources)); }
            @Override public void deny() { answers.add("deny"); }
        });
        // The single-element list proves the page got one grant naming both resources, not two
        // grants or a deny.
        assertEquals(Collections.singletonList(Arrays.toString(both)), answers);
    }

    @Test
    public void theErrorPageShowsWholeAndOnlyForThePage() throws IOException {
        // A themed error page placed under the theme path overrides the built-in one.
        File themed = new File(CloudphoneApplication.instance().getThemePath(), "html/browser_tab_web_error.html");
        themed.getParentFile().mkdirs();
        // The template has one "%@" placeholder and a literal "100%"; the expected text later
        // shows "%@" replaced by the message while "100%" is left unchanged.
        Files.write(themed.toPath(), "<style>p{color:#c00}</style><p>%@ 100%</p>".getBytes(StandardCharsets.UTF_8));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) open(home).getView()).getChildAt(0);
        ShadowWebView page = Shadow.extract(web);

        // an image of the page fails to load
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(mBase + "logo.png"); }
            // Because the failed request is not for the main frame, the page itself must stay
            // loaded and keep its Start title.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        idle();
        assertTrue(page.getHtml().contains("<title>Start</title>"));

        ShadowWebView.perform("Down");
        idle();
        // Only a main-frame failure renders the themed template, with "%@" turned into the
        // connection message and the style block kept whole.
        assertTrue(page.getHtml().contains("<style>p{color:#c00}</style><p>The page could not be loaded. Check your connection and try again. 100%</p>"));
    }

    @Test
    public void aPdfOpensInTheViewerWithPageControls() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup browser = (ViewGroup) open(home).getView();
        WebView web = (WebView) browser.getChildAt(0);
        // the viewer's scripts read no other site or file
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        ShadowWebView.perform("PDF");
        idle();
        // The PDF link is not downloaded but opened in the bundled PDF.js viewer, with the
        // document URL passed as a Uri.encode'd query, so the colon and slashes of mBase +
        // "doc.pdf" are escaped.
        assertEquals("file:///android_asset/PDF.js/index.html?" + Uri.encode(mBase + "doc.pdf"), web.getUrl());

        // the viewer's script tells the page count
        ShadowWebView.perform("JSInterface.updatePageCounts(1, 2)");
        idle();
        // The page controls are the second child of the fragment view: the label at index 1 reads
        // "current / total", here "1 / 2", and the button at index 2 sends "goNext()" to the
        // viewer.
        ViewGroup controls = (ViewGroup) browser.getChildAt(1);
        assertEquals("1 / 2", ((TextView) controls.getChildAt(1)).getText().toString());
        controls.getChildAt(2).performClick();
        assertEquals("goNext()", shadowOf(web).getLastEvaluatedJavascript());
    }
}
