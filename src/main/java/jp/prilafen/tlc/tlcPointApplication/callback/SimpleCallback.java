/*
 * Callback with two outcomes, success or failure, carrying no data.
 */
package jp.prilafen.tlc.tlcPointApplication.callback;

public interface SimpleCallback {

    void onSuccess();
    void onFailure();
}
