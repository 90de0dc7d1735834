package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloaderTest {
    private HttpServer mServer;
    private byte[] mZip;
    private final List<Integer> mProgress = new ArrayList<>();
    private final List<Boolean> mResults = new ArrayList<>();

    @Before
    public void serveTheme() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("theme.xml"));
            zip.write("<theme/>".getBytes());
        }
        mZip = bytes.toByteArray();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths without a context get 404 from the server itself.
        mServer.createContext("/theme.zip", exchange -> {
            exchange.sendResponseHeaders(200, mZip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mZip);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void download(String path) {
        ThemeDownloader downloader = new ThemeDownloader();
        downloader.setProgressCallback(mProgress::add);
        downloader.setCompletionCallback(mResults::add);
        downloader.downloadTheme("http://127.0.0.1:" + mServer.getAddress().getPort() + path, 0);
        // The callbacks come on the main looper, which runs only when the test idles it.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (mResults.isEmpty()) {
            assertTrue("download did not finish", System.currentTimeMillis() < deadline);
            looper.poll(100);
            looper.idle();
        }
    }

    @Test
    public void themeZipIsDownloadedWithProgress() throws IOException {
        download("/theme.zip");
        assertEquals(List.of(true), mResults);
        assertEquals(100, (int) mProgress.get(mProgress.size() - 1));
        assertArrayEquals(mZip, Files.readAllBytes(CloudphoneContext.getDownloadedThemeZip().toPath()));
    }

    @Test
    public void missingThemeFailsAndKeepsTheEarlierZip() throws IOException {
        File zip = CloudphoneContext.getDownloadedThemeZip();
        Files.write(zip.toPath(), mZip);
        download("/missing.zip");
        assertEquals(List.of(false), mResults);
        assertTrue(mProgress.isEmpty());
        assertArrayEquals(mZip, Files.readAllBytes(zip.toPath()));
    }
}
