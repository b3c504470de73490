package jp.prilafen.tlc.tlcPointApplication.base;

/**
 * What the main screen tells its top screen: the side menu was opened, and the first-run intro
 * has finished.
 */
public interface StatusCallback {
    void onMenuOpened();
    void onIntroFinished();
}
