/*
 * Stand-in for the ad SDK's interstitial listener (an ad service, not rebuilt here): only the
 * callbacks that jp.quadavex.lib.InterAdfuriAPI implements.
 */
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
    void onAdfurikunIntersAdClose(int inter_index);

    void onAdfurikunIntersAdSkip(int inter_index);

    void onAdfurikunIntersAdMaxEnd(int inter_index);

    void onAdfurikunIntersAdError(int inter_index, int adfurikunErrorCode);

    void onAdfurikunIntersAdCustomClose(int inter_index);
}
