/*
 * Launches AppActivity the way the home screen does and checks that its start hands the activity
 * to the RMC code; the other test classes use launch as their setup.
 */
package jp.quadavex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.jalletia.rmc.JavaUtil;
import jp.jalletia.rmc.RMCManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    // The app's start: the manifest's launcher intent, as the home screen sends it.
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher activity is not AppActivity.
        assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate has passed the activity on before this
        // returns.
        return Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
    }

    @Test
    public void startKeepsTheActivityForRmc() {
        Activity activity = launch();
        assertSame(activity, JavaUtil.getContext());
        // A fresh start holds no user id.
        assertNull(RMCManager.getInstance().rmc_get_user_id());
    }
}
