/*
 * Callback that receives either a ScreenUrlRules result or an error code with its message.
 */
package jp.prilafen.tlc.tlcPointApplication.callback;

import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

public interface ResponseCallback {

    void onResponse(ScreenUrlRules info);
    void onError(int errorCode, String errorMessage);
}
