package jp.prilafen.tlc.tlcPointApplication.common;

import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

/**
 * The S3 client's answer for the in-app browser URL rules: the rules, or an error.
 */
public interface ApiCallback {
    void onResponse(ScreenUrlRules rules);

    /**
     * errorCode is S3's HTTP status, or the hashCode of any other exception; errorMessage is its
     * message.
     */
    void onError(int errorCode, String errorMessage);
}
