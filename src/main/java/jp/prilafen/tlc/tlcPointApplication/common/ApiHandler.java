package jp.prilafen.tlc.tlcPointApplication.common;

import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;

/**
 * The S3 client's answer for the app version check: an update is required, or an error.
 */
public interface ApiHandler {

    void onUpdateRequired(AppVersionInfo versionInfo);

    /**
     * errorCode is S3's HTTP status, or the hashCode of any other exception; errorMessage is its
     * message.
     */
    void onError(int errorCode, String errorMessage);
}
