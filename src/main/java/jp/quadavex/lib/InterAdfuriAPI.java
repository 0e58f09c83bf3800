/*
 * Wraps the Adfurikun interstitial ad SDK for one Activity and forwards its callbacks to native
 * code. The constructor registers one ad setting whose ID is picked from ADFURIKUN_INTERSTITIAL_ID
 * by adId. showIntersAd passes this object as the finish listener, so close and error
 * notifications come back here. Normal and custom closes both call adCloseCallback, errors call
 * adErrorCallback, and skip and maximum-display notifications are ignored.
 */
package jp.quadavex.lib;

import android.app.Activity;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;

/* Adfurikunのインタースティシャル広告Android枠 */

public class InterAdfuriAPI implements OnAdfurikunIntersAdFinishListener {

    public static final String INTERSAD_TITLEBAR_TEXT = " ";
    public static final String INTERSAD_BUTTON_NAME = "";
    public static final String INTERSAD_CUSTOM_BUTTON_NAME = "";
    // インタースティシャル広告のID
    public static final String[] ADFURIKUN_INTERSTITIAL_ID = {
            "YOUR_ADFURIKUN_INTERSTITIAL_ID_1",     //test(通常のインタースティシャル広告)
            "YOUR_ADFURIKUN_INTERSTITIAL_ID_2",     //android(通常のインタースティシャル広告)
            "YOUR_ADFURIKUN_INTERSTITIAL_ID_3",     //test(カスタムインタースティシャル広告)
            "YOUR_ADFURIKUN_INTERSTITIAL_ID_4",};     //android(カスタムインタースティシャル広告)
    //カスタムインタースティシャル広告の種類
    public static final int INTERSAD_CUSTOM = 1;
    // インタースティシャル広告のタイプ
    public static final int INTERSAD_DEFAULT = 0;
    public static final int INTERSAD_CUSTOM_FREQUENCY = 1;
    public static final int INTERSAD_DEFAULT_FREQUENCY = 1;
    // インタースティシャル広告の表示上限
    public static final int INTERSAD_DEFAULT_MAX = 0;
    public static final int INTERSAD_CUSTOM_MAX = 0;

    /**
     * Static and overwritten by every constructor call, so all instances show ads on the Activity
     * passed most recently.
     */
    public static Activity cocosActivity;

    //コンストラクタ
    public InterAdfuriAPI(Activity activity, int adId) {
        cocosActivity = activity;
        // adId must be 0 to 3, the indices of ADFURIKUN_INTERSTITIAL_ID; any other value throws
        // ArrayIndexOutOfBoundsException. The default frequency and maximum are passed whatever
        // adId is.
        AdfurikunIntersAd.addIntersAdSetting(cocosActivity, ADFURIKUN_INTERSTITIAL_ID[adId], INTERSAD_TITLEBAR_TEXT, INTERSAD_DEFAULT_FREQUENCY, INTERSAD_DEFAULT_MAX, INTERSAD_CUSTOM_BUTTON_NAME, INTERSAD_BUTTON_NAME);
    }

    @Override
    public void finalize() {
        // Calls the SDK's finalize-all method when the garbage collector finalizes this object.
        AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void showIntersAd(int inter_index) {
        // Passes this object as the listener, so the result arrives at the callback methods below.
        AdfurikunIntersAd.showIntersAd(cocosActivity, inter_index, this);
    }

	/* インタースティシャル広告関連 */


    /**
     * インタースティシャル広告を表示アクティビティが閉じた時に呼ばれるコールバックメソッド
     *
     * @param inter_index 設定時にセットされたindex
     */
    @Override
    public void onAdfurikunIntersAdClose(int inter_index) {
        adCloseCallback();
    }

    @Override
    public void onAdfurikunIntersAdSkip(int inter_index) {
    }

    /**
     * インタースティシャル広告が1回のアプリ内で最大表示回数を超えた場合に呼ばれるコールバックメソッド
     *
     * @param inter_index 設定時にセットされたindex
     */
    @Override
    public void onAdfurikunIntersAdMaxEnd(int inter_index) {
    }

    /**
     * インタースティシャル広告の読み込みでエラーが起こった場合に呼ばれるコールバックメソッド
     *
     * @param inter_index 設定時にセットされたindex
     * @param adfurikunErrorCode 通知されてくるエラーコード
     */
    @Override
    public void onAdfurikunIntersAdError(int inter_index, int adfurikunErrorCode) {
        // The native error callback receives neither the index nor the error code. The switch has
        // only a default branch, so no code is treated differently.
        adErrorCallback();
        switch (adfurikunErrorCode) {
            default:
                break;
        }
    }

    @Override
    public void onAdfurikunIntersAdCustomClose(int inter_index) {
        // A custom interstitial close notifies native code the same way as a normal close.
        adCloseCallback();
    }

    /* native */ static private native void adCloseCallback();

    /* native */ static private native void adErrorCallback();
}
