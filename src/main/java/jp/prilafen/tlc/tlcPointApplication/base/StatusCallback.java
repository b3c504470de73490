package jp.prilafen.tlc.tlcPointApplication.base;

/**
 * Reports the outcome of an operation; neither method carries a reason or a value.
 */
public interface StatusCallback {
    void onSuccess();
    void onFailure();
}
