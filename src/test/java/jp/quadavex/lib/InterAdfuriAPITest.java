/*
 * Checks that showing interstitial index 0 and then index 1 reaches the game's close and then
 * error callbacks, read back in call order from the log under the InterAdfuriAPI tag.
 */
package jp.quadavex.lib;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterAdfuriAPITest {
    @Test
    public void showReachesTheGamesCallbacks() {
        InterAdfuriAPI ad = new InterAdfuriAPI(AppActivityTest.launch(), 0);
        ad.showIntersAd(0);
        ad.showIntersAd(1);
        List<String> calls = ShadowLog.getLogsForTag("InterAdfuriAPI").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("adCloseCallback", "adErrorCallback"), calls);
    }
}
