/*
 * The hosting activity's side of the screen contract. Fragments call these to move between screens
 * and tabs, to control the toolbar, drawer, keyboard, progress and refresh state, to show dialogs
 * and web pages, and to log out.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import androidx.fragment.app.Fragment;

import jp.prilafen.tlc.tlcPointApplication.model.Announcement;

public interface ActivityCallbacks {
    void clearStack();

    void closeDrawer();

    void finishActivity();

    void hideKeyboard();

    void hideProgress();

    void hideToolbar();

    void logout();

    void openSettings();

    void openUrl(String url, String title);

    void refresh();

    void reloadData();

    void replaceFragment(Fragment fragment);

    void selectTab(int i);

    void selectTab(int i, boolean selected);

    void returnToTop();

    void showPointExchange();

    void openPayment();

    void refreshMenu();

    void highlightTab(int i, boolean visible);

    /**
     * Registers a PositionCallback, whose only method takes the selected position as an int.
     */
    void setPositionListener(PositionCallback positionCallback);

    void setRefreshEnabled(boolean isEnabled);

    void showBack();

    /**
     * Takes a dialog type code with keys for the title and message, plus a referer and an isLocal
     * flag.
     */
    void showDialog(int dialogType, String titleKey, String msgKey, String referer, boolean isLocal);

    void showError();

    void showHome();

    void showItem(Announcement announcement);

    void showLoading();

    void showLogin();

    void showMain();

    void markBillingNoticeShown(Boolean isShown, String billingUpdateDate);

    void showNavigation();

    void showPage(int position);

    void showScanner();

    void showSplash();

    void showTutorial();

    void showWebView();
}
