package jp.prilafen.tlc.tlcPointApplication.common;

import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

/**
 * onError receives a ScreenUrlRules model, while ApiHandler's onError receives an AppVersionInfo;
 * the two interfaces differ only in that type.
 */
public interface ApiCallback {
    void onError(ScreenUrlRules model);

    /**
     * requestCode is handed back unchanged so one callback can tell apart several requests; json
     * is the raw response text.
     */
    void onResult(int requestCode, String json);
}
