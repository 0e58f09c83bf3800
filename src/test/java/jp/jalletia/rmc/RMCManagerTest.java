/*
 * Drives RMCManager's request calls against a local RmcServer and reads each outcome by polling
 * check_connect_result until it stops returning 0. The server keys its records by app id and
 * terminal, so each test run uses a new app id; setting rmc.url points the tests at another server
 * instead. Also checks that rmc_app_regist opens its URL and that refused or unreachable requests
 * end with -1.
 */
package jp.jalletia.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quadavex.lib.AppActivityTest;
import rmcserver.RmcServer;

@RunWith(RobolectricTestRunner.class)
public class RMCManagerTest {
    private Activity activity;
    private RMCManager rmc;
    private HttpServer server;
    private String url;
    // A new app id each run, so that a server started by hand (-Drmc.url) can serve many runs.
    private final String game = "game" + System.nanoTime();

    @Before
    public void start() throws Exception {
        activity = AppActivityTest.launch();
        rmc = RMCManager.getInstance();
        // Port 0 takes a free port, and each test gets a new server with no records.
        server = RmcServer.start(0);
        url = System.getProperty("rmc.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rmc");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // Waits, ten seconds at most, until check_connect_result reports the outcome.
    static RMCResultObject outcome() throws InterruptedException {
        RMCResultObject result = new RMCResultObject(0, "");
        long end = System.nanoTime() + 10_000_000_000L;
        // The call fills result and returns 0 while no outcome is ready yet.
        while (RMCManager.getInstance().check_connect_result(result) == 0) {
            assertTrue("no outcome in time", System.nanoTime() < end);
            Thread.sleep(5);
        }
        return result;
    }

    @Test
    public void initRegistersTheTerminalForCheck() throws Exception {
        rmc.rmc_app_check(url, game);
        // An unregistered terminal gives result 2 along with the server's message.
        assertEquals(2, outcome().getResult());
        assertEquals("not registered", rmc.rmc_get_message());

        rmc.rmc_app_init(url, game, "1.0", "game://open");
        assertEquals("registered", outcome().getMessage());
        rmc.rmc_app_check(url, game);
        outcome();
        // Once the outcome has been taken, checkConnectResultEvent still reports 1, so reading the
        // outcome does not clear it.
        assertEquals(1, JavaUtil.checkConnectResultEvent());
        assertEquals("ok", rmc.rmc_get_message());
    }

    @Test
    public void startCountsPlaysAndScoresKeepTheBest() throws Exception {
        rmc.rmc_app_init(url, game, "1.0", "game://open");
        outcome();
        rmc.rmc_app_start(url, game);
        outcome();
        rmc.rmc_app_start(url, game);
        // Each start for the same app and terminal counts up, so two starts give play 2.
        assertEquals("play 2", outcome().getMessage());
        rmc.rmc_app_end(url, game, "50");
        assertEquals("best 50", outcome().getMessage());
        // A lower score of 30 leaves the best at 50, and the result is still 1.
        rmc.rmc_app_score(url, game, "30");
        RMCResultObject best = outcome();
        assertEquals(1, best.getResult());
        assertEquals("best 50", best.getMessage());
    }

    // The activity was asked to view url, as a browser or the app of its scheme does.
    static void assertViewed(Activity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void registOpensTheUrlScheme() {
        rmc.rmc_app_regist("game://open");
        assertViewed(activity, "game://open");
    }

    @Test
    public void failedRequestsEndWithMinusOne() throws Exception {
        rmc.rmc_app_init(url, "", "1.0", "game://open");
        RMCResultObject refused = outcome();
        assertEquals(-1, refused.getResult());
        // A 400 reply with an empty body adds its status code and a length of 0 to the error text.
        assertEquals("通信エラーが発生しました。\n(responce code:400, length=0)", refused.getMessage());

        int closed;
        // Opening and then closing a socket yields a port on which nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        rmc.rmc_app_check("http://127.0.0.1:" + closed + "/rmc", game);
        RMCResultObject unreachable = outcome();
        assertEquals(-1, unreachable.getResult());
        // With no HTTP answer at all, the message is the error text alone.
        assertEquals("通信エラーが発生しました。", unreachable.getMessage());
    }
}
