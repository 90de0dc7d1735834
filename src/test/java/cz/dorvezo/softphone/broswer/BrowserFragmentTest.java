package cz.dorvezo.softphone.broswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.app.Application;
import cz.dorvezo.broswer.BrowserClient;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        Instance.library = null;
        Application.start();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        String page = "<title>Start</title><a href=\"http://127.0.0.1:1/\">Down</a><a href=\"tel:123\">Call</a>"
                + "<a href=\"" + mBase.replace("http:", "https:") + "\">Insecure</a><a href=\"next\" target=\"_blank\">Window</a>";
        mServer.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTabPageAndWhereItsLinksLead() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(HomeActivity.TABS.indexOf("browser")).select();
        BrowserFragment browser = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("browser");
        browser.setUrl(mBase);
        browser.onLoadBaseURL();
        idle();
        WebView web = (WebView) ((ViewGroup) browser.getView()).getChildAt(0);
        ShadowWebView page = Shadow.extract(web);
        assertEquals(mBase, web.getUrl());
        List<String> scripts = page.getEvaluatedScripts();
        assertTrue(scripts.get(scripts.size() - 2).contains("window.atob"));
        assertTrue(scripts.get(scripts.size() - 1).contains("isSoftphoneBrowser"));

        ShadowWebView.perform("Call");
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals("tel:123", call.getDataString());
        assertEquals("cz.dorvezo.softphone.DialAlias", home.getPackageManager().resolveActivity(call, 0).activityInfo.name);

        ShadowWebView.perform("Down");
        idle();
        assertTrue(page.getLastLoadData().data.contains("Check your connection"));
        assertEquals(home.getString(cz.dorvezo.gui.R.string.error_loading_page), ShadowToast.getTextOfLatestToast());
        // back leaves the error page for the tab's page
        home.onBackPressed();
        idle();
        assertEquals(mBase, web.getUrl());

        ShadowWebView.perform("Insecure");
        idle();
        assertEquals(BrowserClient.URL_ERROR_LOCAL_SSL, web.getUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_browser_home));
        idle();
        assertEquals(mBase, web.getUrl());

        ShadowWebView.perform("Window");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup window = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(mBase + "next", ((WebView) window.getChildAt(0)).getUrl());
    }
}
