/*
 * Exercises JavaUtil's terminal, user-id, HTTP, network, browser, cipher and text helpers under
 * Robolectric, each test starting from a freshly launched AppActivity. The HTTP test runs a local
 * server whose handler records the posted body, always answers "1\nhello" in UTF-16LE, uses status
 * 500 on /fail, and on /hold keeps its answer back until a latch is released. This lets
 * cancellation be checked both before a request starts and while it is waiting. Outcomes are read
 * through checkConnectResultEvent and RMCManager.rmc_get_message.
 */
package jp.jalletia.rmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.quadavex.lib.AppActivityTest;

@RunWith(RobolectricTestRunner.class)
public class JavaUtilTest {
    private Activity activity;

    @Before
    public void start() {
        // After launching, JavaUtil.getContext() returns this activity, as AppActivityTest checks;
        // the content resolver and system services used below come from it.
        activity = AppActivityTest.launch();
    }

    @Test
    public void terminalIdAndOsType() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The terminal id is Build.SERIAL, a comma, then the ANDROID_ID just written.
        assertEquals(Build.SERIAL + ",9774d56d682e549c", JavaUtil.rmcGetTermId());
        // The OS type joins 0, the maker, the model and the release with semicolons.
        assertEquals("0;" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE, JavaUtil.rmcGetOSType());
    }

    @Test
    public void userIdKeepsTheFirstUntilClearedWithZero() {
        assertNull(JavaUtil.rmcGetUserId());
        JavaUtil.rmcSetUserId("first");
        // A second set is ignored while an id is held; only the value "0" clears it back to null,
        // as the next lines check.
        JavaUtil.rmcSetUserId("second");
        assertEquals("first", JavaUtil.rmcGetUserId());
        JavaUtil.rmcSetUserId("0");
        assertNull(JavaUtil.rmcGetUserId());
    }

    @Test
    public void httpEventsReachTheNativeSide() throws Exception {
        // One-slot array, so the handler lambda can hand the posted body back to the test thread.
        byte[][] posted = new byte[1][];
        // arrived tells the test that /hold has been reached; release lets that held handler go on
        // to answer.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted[0] = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/hold")) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path sends the same body, result 1 and message hello; only the status differs.
            byte[] answer = "1\nhello".getBytes(StandardCharsets.UTF_16LE);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JavaUtil.connectHttp(url + "/get", null, 5, true);
            // With the last argument true, the result is read right after connectHttp returns,
            // with no polling: 1 for the 200 answer.
            assertEquals(1, JavaUtil.checkConnectResultEvent());
            assertEquals("hello", RMCManager.getInstance().rmc_get_message());

            JavaUtil.connectHttp(url + "/fail", null, 5, true);
            // The 500 status alone makes the result -1, although the body is the same.
            assertEquals(-1, JavaUtil.checkConnectResultEvent());

            // Bytes 0 and 0xff check that the posted data reaches the server unchanged.
            byte[] data = {0, 1, 2, (byte) 0xff, 'r', 'm', 'c'};
            JavaUtil.connectHttp(url + "/post", data, 5, true);
            assertEquals(1, JavaUtil.checkConnectResultEvent());
            assertArrayEquals(data, posted[0]);

            // Cancelled before the request's thread has started: no thread dies.
            CountDownLatch died = new CountDownLatch(1);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Any thread that dies of an uncaught exception counts down died; the previous handler
            // is put back in finally.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.countDown());
            try {
                JavaUtil.connectHttp(url + "/get", null, 5, false);
                JavaUtil.cancelHttp();
                // No thread may die within a second of cancelling a request that has not started
                // yet.
                assertFalse(died.await(1, TimeUnit.SECONDS));
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }

            // Cancelled while the server still holds its answer back: it ends with an error.
            JavaUtil.connectHttp(url + "/hold", null, 5, false);
            // Waits until the server is holding the request, so the cancel lands mid-request.
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            JavaUtil.cancelHttp();
            // 10_000_000_000 ns is ten seconds; the loop polls every 5 ms until the result turns
            // -1.
            long end = System.nanoTime() + 10_000_000_000L;
            while (JavaUtil.checkConnectResultEvent() != -1) {
                assertTrue("cancel did not end the request", System.nanoTime() < end);
                Thread.sleep(5);
            }
            // The message is the fixed communication-error text, with no response code added,
            // since no answer came.
            assertEquals("通信エラーが発生しました。", RMCManager.getInstance().rmc_get_message());
            // release was never counted down, so the server never answered: the cancel alone ended
            // the request.
            assertEquals(1, release.getCount());
        } finally {
            // Frees a handler still held on /hold before stopping, so its thread does not stay
            // blocked on the latch.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void networkState() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives 0; an active mobile network gives 1 and an active Wi-Fi network
        // 2.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, JavaUtil.isNetworkActive());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, JavaUtil.isNetworkActive());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, JavaUtil.isNetworkActive());
    }

    @Test
    public void openBrowserViewsTheUrl() {
        JavaUtil.openBrowser("https://example.com/rmc");
        // openBrowser leads to an ACTION_VIEW intent for the URL started from the activity.
        RMCManagerTest.assertViewed(activity, "https://example.com/rmc");
    }

    @Test
    public void blowfishRoundTripAndWrongKey() {
        byte[] plain = "membership 12345".getBytes(StandardCharsets.UTF_8);
        // Key and IV are passed as strings; decoding with the same pair restores the plaintext.
        byte[] sealed = JavaUtil.cryptencode(plain, "rmc-key-1", "iv-bytes");
        assertArrayEquals(plain, JavaUtil.cryptdecode(sealed, "rmc-key-1", "iv-bytes"));
        // With a different key, cryptdecode hands back its input unchanged.
        assertArrayEquals(sealed, JavaUtil.cryptdecode(sealed, "another-key", "iv-bytes"));
    }

    @Test
    public void textConversion() {
        byte[] utf8 = "1\nようこそ".getBytes(StandardCharsets.UTF_8);
        // UTF-16LE input comes out re-encoded in the named charset.
        assertArrayEquals(utf8, JavaUtil.convertStringFromBytes("1\nようこそ".getBytes(StandardCharsets.UTF_16LE), "UTF-8"));
        // Big-endian UTF-16 bytes of "ab" also give "ab", so the input need not be little-endian.
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), JavaUtil.convertStringFromBytes(new byte[] {0, 'a', 0, 'b'}, "UTF-8"));
        // Empty input gives an empty array, not null.
        assertArrayEquals(new byte[0], JavaUtil.convertStringFromBytes(new byte[0], "UTF-8"));
        // convertString encodes a Java string in the named charset.
        assertArrayEquals("会員".getBytes(Charset.forName("Shift_JIS")), JavaUtil.convertString("会員", "Shift_JIS"));
    }
}
