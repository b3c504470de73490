package jp.prilafen.tlc.tlcPointApplication.Activity;

/**
 * Back, refresh, login state and page count that a screen reports.
 */
public interface ScreenController {

    void onBack();
    boolean isLoggedIn();
    int getPageCount();
    void onRefresh();
}
