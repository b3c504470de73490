/*
 * Three-way callback: success, failure, or a message string for the listener.
 */
package jp.prilafen.tlc.tlcPointApplication.callback;

public interface AuthCallback {

    void onSuccess();
    void onFailure();
    void onMessage(String message);
}
