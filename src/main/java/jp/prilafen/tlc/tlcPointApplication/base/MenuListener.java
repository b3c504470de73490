package jp.prilafen.tlc.tlcPointApplication.base;

/**
 * Completion callback, plus a result delivered as a key with string data.
 */
interface MenuListener {
    void onComplete();

    void onResult(String key, String data);
}
