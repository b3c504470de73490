/*
 * Gives every screen one set of host hooks. onAttach records the activity as ActivityCallbacks
 * and, when it is a MainActivity, as mainNavigator; onDetach clears both, so every helper checks
 * for null and does nothing while detached. onResume runs the one-time start-up checks through the
 * main activity's flag, then calls proceedWithoutLogin when a refresh token exists or shows the
 * logout confirmation when none does. Subclasses override the empty hooks, and the navigation
 * helpers all end in MainActivity.showScreen with the footer tab to mark.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;

import jp.prilafen.tlc.tlcPointApplication.Activity.ActivityCallbacks;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.PositionCallback;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;

/**
 * Base for the screens of the main and web view activities. It keeps the host as listener (and as
 * mainNavigator when the host is the main screen), runs the start-up checks and the screen's load
 * on every resume, and turns the screens' notify calls into host navigation.
 */
abstract public class AuthenticatedFragment2 extends AuthenticatedFragment implements PositionCallback {

    // インターフェース
    protected ActivityCallbacks listener;
    /**
     * Null under any host that is not MainActivity, so the logo, drawer and screen-switch helpers
     * do nothing there.
     */
    protected MainActivity mainNavigator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityCallbacks) {
            listener = (ActivityCallbacks) context;
        }
        if (context instanceof MainActivity) {
            mainNavigator = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both are cleared so that no call reaches the activity after detach.
        listener = null;
        mainNavigator = null;
    }

    /**
     * The start-up checks run once per main screen, from the first screen that does not skip
     * them. Every resume then loads the screen, or reports that nobody is signed in.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Order matters: shouldSkipStartup is tested first so a skipping screen does not use up
        // the flag, which leaves the checks for the next screen that does not skip.
        if (!shouldSkipStartup() && mainNavigator != null && mainNavigator.takeStartupChecks()) {
            runStartupChecks();
        }
        // Checked on every resume, not just the first, so a refresh token that is gone by the time
        // the screen returns leads to the logout confirmation.
        if (TokenManager.getInstance().hasRefreshToken()) {
            proceedWithoutLogin();
        } else {
            showLoginError();
        }
    }

    @Override
    public void onPositionSelected(int position) {
    }

    protected void proceedWithoutLogin() {
    }

    protected void runStartupChecks() {
        checkAppVersion();
        fetchScreenUrlRules();
    }

    protected void showLoginError() {
        confirmLogout(getActivity());
    }

    protected boolean shouldSkipStartup() {
        return false;
    }

    protected void onLoginDone() {
    }

    /**
     * A member has just signed in: the device is registered for push and its topics synced.
     */
    protected void onLoginCompleted(MemberCard memberCard) {
        registerDeviceInfo(memberCard);
    }

    /**
     * Handles an API error as a failed token refresh is handled. It may be called off the UI
     * thread.
     */
    public void showApiError(int code, String body) {
        // runOnUi moves the handling to the UI thread, since TlcApi callbacks arrive on OkHttp's
        // thread. A null body is replaced before it is handed on.
        runOnUi(() -> handleRefreshError(code, body == null ? "" : body));
    }

    // 画面の設定: the main screen has no toolbar, so only the title and the logo change anything.
    protected void prepareScreen() {
    }

    protected void prepareView() {
    }

    protected void setupToolbar() {
    }

    protected void setupLayout() {
    }

    protected void finishView() {
    }

    protected void prepareWebScreen() {
    }

    protected void notifyComplete() {
    }

    protected void notifyOpen() {
    }

    protected void notifyClose() {
    }

    protected void notifyDialogDismiss() {
    }

    protected void setToolbarTitle(int titleRes) {
        setActivityTitle(titleRes);
    }

    protected void setTitleRes(int titleRes) {
        setActivityTitle(titleRes);
    }

    protected void setActivityTitle(int titleRes) {
        // getActivity() is null while detached, so the title is left unchanged then.
        if (getActivity() != null) {
            getActivity().setTitle(titleRes);
        }
    }

    protected void setLogo(int logoRes) {
        if (mainNavigator != null) {
            mainNavigator.setLogo(logoRes);
        }
    }

    public void notifyUpdate() {
    }

    public void notifyRefresh() {
    }

    public void notifyDismiss() {
    }

    protected void closeDrawer() {
        if (listener != null) {
            listener.closeDrawer();
        }
    }

    protected void showInformationDetail(Announcement announcement) {
        if (listener != null) {
            listener.showItem(announcement);
        }
    }

    protected void markBillingNoticeShown(Boolean isShown, String billingUpdateDate) {
        if (listener != null) {
            listener.markBillingNoticeShown(isShown, billingUpdateDate);
        }
    }

    protected void showMain() {
        if (listener != null) {
            listener.showMain();
        }
    }

    protected void registerMenuFragment(MenuFragment menuFragment) {
        if (mainNavigator != null) {
            mainNavigator.setMenuFragment(menuFragment);
        }
    }

    protected void toggleMenu(boolean open) {
        if (mainNavigator != null) {
            mainNavigator.toggleMenu(open);
        }
    }

    protected void notifyIntroFinished() {
        if (mainNavigator != null) {
            mainNavigator.onIntroFinished();
        }
    }

    // 画面遷移
    protected void showPointHistory() {
        // Point history and the QR code screen mark the top tab (0). The notice list, push
        // settings and licenses pass -1, so no tab is marked.
        showScreen(PointHistoryFragment.newInstance(), 0);
    }

    protected void showQrCodeScreen() {
        showScreen(QrCodeFragment.newInstance(), 0);
    }

    protected void showQrCodeReader() {
        // The QR reader and the pay top screen both sit under the pay tab (4).
        showScreen(QrCodeReaderFragment.newInstance(), 4);
    }

    protected void showPayTop() {
        showScreen(PayTopFragment.newInstance(), 4);
    }

    protected void showPointExchange() {
        showScreen(PointExchangeFragment.newInstance(), 2);
    }

    protected void showStockEvents() {
        showScreen(StockEventFragment.newInstance(), 1);
    }

    protected void showInformationList() {
        showScreen(InformationFragment.newInstance(), -1);
    }

    protected void showPushSetting() {
        showScreen(PushSettingFragment.newInstance(), -1);
    }

    protected void showLicenses() {
        showScreen(LicenseFragment.newInstance(), -1);
    }

    /**
     * Only AuthenticatedFragment2 screens open this way. Without a MainActivity host the request
     * is dropped without notice.
     */
    private void showScreen(AuthenticatedFragment2 fragment, int tab) {
        if (mainNavigator != null) {
            mainNavigator.showScreen(fragment, tab);
        }
    }
}
