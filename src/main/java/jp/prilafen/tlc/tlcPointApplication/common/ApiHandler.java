package jp.prilafen.tlc.tlcPointApplication.common;

import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;

/**
 * Same shape as ApiCallback, except onError carries an AppVersionInfo model.
 */
public interface ApiHandler {

    void onError(AppVersionInfo model);

    /**
     * requestCode lets one handler tell apart several requests; json is the raw response text.
     */
    void onResult(int requestCode, String json);
}
