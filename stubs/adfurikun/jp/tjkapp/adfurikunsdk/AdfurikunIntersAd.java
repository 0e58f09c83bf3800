/*
 * Stand-in for the ad SDK's interstitial ads (an ad service, not rebuilt here): it shows no ad.
 * Settings are kept in the order they are added, and that order is the index that showIntersAd
 * takes; showing a kept index closes at once, any other index reports an error.
 */
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdfurikunIntersAd {
    private static final int ERROR_NO_SETTING = 1;
    private static final List<String> settings = new ArrayList<>();

    public static void addIntersAdSetting(Activity activity, String appId, String titleBarText,
            int frequency, int max, String customButtonName, String buttonName) {
        settings.add(appId);
    }

    public static void showIntersAd(Activity activity, int index, OnAdfurikunIntersAdFinishListener listener) {
        if (index >= 0 && index < settings.size()) {
            listener.onAdfurikunIntersAdClose(index);
        } else {
            listener.onAdfurikunIntersAdError(index, ERROR_NO_SETTING);
        }
    }

    public static void adfurikunIntersAdFinalizeAll() {
        settings.clear();
    }
}
