/*
 * Launcher activity that passes itself to the RMCManager singleton's create right after the
 * framework's own onCreate has run.
 */
package jp.quadavex.lib;

import android.app.Activity;
import android.os.Bundle;

import jp.jalletia.rmc.RMCManager;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RMCManager.getInstance().create(this);
    }
}
