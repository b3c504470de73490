/*
 * Hosts the signed-in screens and routes every navigation to showScreen. Requests come from footer
 * taps, notification intents, web view results and child screens calling through
 * ActivityCallbacks. showScreen swaps the fragment in realtabcontent and, once the swap commits,
 * marks the matching footer tab. The AppDataManager listeners are registered in onCreate and
 * cleared in onDestroy; they push point-info and setting changes onto the UI thread to refresh the
 * drawer's MenuFragment. The menu fragment reaches this activity through setMenuFragment, and the
 * current page registers a StatusCallback so it hears of drawer opening and the end of the intro.
 * takeStartupChecks hands the one-time start-up flag to the first screen that asks.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.base.AuthenticatedFragment;
import jp.prilafen.tlc.tlcPointApplication.base.InformationDetailFragment;
import jp.prilafen.tlc.tlcPointApplication.base.MenuFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PayTopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointExchangeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.QrCodeReaderFragment;
import jp.prilafen.tlc.tlcPointApplication.base.StatusCallback;
import jp.prilafen.tlc.tlcPointApplication.base.StockEventFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment2;
import jp.prilafen.tlc.tlcPointApplication.location.LocationTracker;
import jp.prilafen.tlc.tlcPointApplication.location.LocationTrackerHost;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.InformationList;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

/**
 * Signed-in main screen: the screens go into R.id.realtabcontent, the five-tab footer switches
 * between top (0), stock events (1), exchange (2), the menu drawer (3) and pay (4), and the drawer
 * holds MenuFragment, whose header follows the stored point info.
 */
public class MainActivity extends BaseActivity implements ActivityCallbacks, LocationTrackerHost, View.OnClickListener {
    /**
     * Footer buttons in tab order. The index into this array is the tab number that showScreen and
     * selectTab use, so reordering it changes which button lights up for each screen.
     */
    private static final int[] TAB_IDS = {R.id.tabbtn_0, R.id.tabbtn_1, R.id.tabbtn_2, R.id.tabbtn_3, R.id.tabbtn_4};

    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private MenuFragment menuFragment;
    /**
     * Holds whichever page called setPageCallback last, and is null until one does; drawer opening
     * and intro end reach only that page.
     */
    private StatusCallback pageCallback;
    /**
     * Set through registerLocationTracker; onDestroy stops its updates only if a tracker was
     * registered.
     */
    private LocationTracker locationTracker;
    /**
     * True for each new activity instance and cleared by the first takeStartupChecks call, so the
     * start-up checks run once per main screen.
     */
    private boolean startupChecksPending = true;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.progress_bar);
        // Every footer button shares this activity's onClick, which dispatches on the view id.
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The menu covers the top screen, so its "My TLC" notice is closed.
                if (pageCallback != null) {
                    pageCallback.onMenuOpened();
                }
            }
        });
        // Both listeners post their work with runOnUiThread before touching the menu's views;
        // onDestroy sets them back to null so the singleton stops calling into a finished
        // activity.
        AppDataManager.getInstance().setUpdateListener(() -> runOnUiThread(this::updateMenu));
        AppDataManager.getInstance().setSettingListener(enabled -> runOnUiThread(() -> setUnreadMark(enabled)));

        // Only on a fresh start: after a recreation the fragment manager restores the menu and the
        // current screen itself, and these would replace the restored ones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_container, MenuFragment.newInstance()).commit();
            // A launch from a notification opens the notice instead of the top screen, with no
            // footer tab marked (-1).
            if (!openInformationDetail(getIntent())) {
                showMain();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a notice returns false here and is ignored, so the current screen
        // stays.
        openInformationDetail(intent);
    }

    /**
     * A notification tap carries its notice as "InformationDetail"; the notice is then shown as
     * opened from a notification.
     */
    private boolean openInformationDetail(Intent intent) {
        // A missing extra gives null and so false, which makes onCreate fall back to the top
        // screen.
        Announcement announcement = (Announcement) intent.getSerializableExtra("InformationDetail");
        if (announcement == null) {
            return false;
        }
        showScreen(InformationDetailFragment.newInstance(announcement, true), -1);
        return true;
    }

    /**
     * The menu marks the notices as unread when any of the member's notices is not read. This
     * follows the screen's resume, so a token refresh of the screen goes first.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // No unread check happens until the menu fragment has registered itself through
        // setMenuFragment.
        if (menuFragment != null) {
            // The list call runs inside the menu fragment's runWithToken, and its answer arrives
            // in unreadCheck off the UI thread, hence the runOnUiThread there.
            menuFragment.runWithToken(() -> TlcApi.getNotificationList(AppDataManager.getInstance().getMemberCard(),
                    unreadCheck));
        }
    }

    private final TlcApi.NotificationListCallback unreadCheck = new TlcApi.NotificationListCallback() {
        @Override
        public void onSuccess(InformationList list) {
            // Stops at the first unread notice. A list where every notice is read, or an error,
            // leaves the mark as it is, so this check only ever turns the mark on.
            for (Announcement announcement : list.messages) {
                if (!announcement.isRead) {
                    runOnUiThread(() -> setUnreadMark(true));
                    return;
                }
            }
        }

        @Override
        public void onError(int code, String message) {
        }
    };

    private void setUnreadMark(boolean unread) {
        // The view check drops updates that arrive before the menu's view exists or after it is
        // gone.
        if (menuFragment != null && menuFragment.getView() != null) {
            menuFragment.setUnreadMark(unread);
        }
    }

    @Override
    protected void onDestroy() {
        // The singleton's listeners are cleared before the activity is torn down, so no later
        // update posts work to this activity.
        AppDataManager.getInstance().setUpdateListener(null);
        AppDataManager.getInstance().setSettingListener(null);
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the current content screen handles it with
        // -1 as the tab; when getContentFragment returns null, back does nothing here and the
        // activity stays.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        AuthenticatedFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.onBackPressed(-1);
        }
    }

    /**
     * A footer tap on a web page screen comes back as that tab's view id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result, missing data or missing EXTRA_RESULT leaves the screen as it is. The
        // default 0 matches no resource id, so openTab ignores it.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(WebViewActivity.EXTRA_RESULT)) {
            openTab(data.getIntExtra(WebViewActivity.EXTRA_RESULT, 0));
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that isClickAcceptable refuses is dropped, not queued.
        if (isClickAcceptable()) {
            openTab(v.getId());
        }
    }

    private void openTab(int viewId) {
        // Tab 3 replaces no content: it only opens the drawer, so the footer keeps the current
        // screen's tab marked.
        if (viewId == R.id.tabbtn_0) {
            showMain();
        } else if (viewId == R.id.tabbtn_1) {
            showScreen(StockEventFragment.newInstance(), 1);
        } else if (viewId == R.id.tabbtn_2) {
            showPointExchange();
        } else if (viewId == R.id.tabbtn_3) {
            toggleMenu(true);
        } else if (viewId == R.id.tabbtn_4) {
            openPayment();
        }
    }

    public void showScreen(Fragment fragment, int tab) {
        // The drawer closes even when the swap below is skipped.
        closeDrawer();
        FragmentManager manager = getSupportFragmentManager();
        // After the state is saved, commit would throw an IllegalStateException, so the navigation
        // is dropped without telling the caller.
        if (manager.isStateSaved()) {
            return;
        }
        // runOnCommit marks the footer only once the fragment is in place. A tab of -1 matches no
        // index, so every button is deselected, as for a notice detail.
        manager.beginTransaction().replace(R.id.realtabcontent, fragment)
                .runOnCommit(() -> selectTab(tab, true)).commit();
    }

    /**
     * Read and clear: the first caller gets true and every later caller gets false.
     */
    public boolean takeStartupChecks() {
        boolean pending = startupChecksPending;
        startupChecksPending = false;
        return pending;
    }

    public void setPageCallback(StatusCallback callback) {
        pageCallback = callback;
    }

    /**
     * The intro of the top screen is over: the top screen checks its billing notice again.
     */
    public void onIntroFinished() {
        if (pageCallback != null) {
            pageCallback.onIntroFinished();
        }
    }

    public void setMenuFragment(MenuFragment fragment) {
        // MenuFragment is itself a drawer listener. The previous one is removed first, so a
        // recreated menu fragment does not leave the old instance listening as well.
        if (menuFragment != null) {
            drawerLayout.removeDrawerListener(menuFragment);
        }
        menuFragment = fragment;
        drawerLayout.addDrawerListener(fragment);
    }

    private void updateMenu() {
        PointInfo pointInfo = AppDataManager.getInstance().getPointInfo();
        // pointInfo is read without a null check, so getPointInfo must not return null. A null
        // nameKanji skips the whole update, so name, state and points change together or not at
        // all.
        if (menuFragment != null && pointInfo.nameKanji != null && menuFragment.getView() != null) {
            menuFragment.setUserName(pointInfo.nameKanji);
            menuFragment.setPointState(pointInfo.membersExchangeStatus);
            menuFragment.setPointValue(pointInfo.usablePoint);
        }
    }

    public void toggleMenu(boolean open) {
        if (open) {
            // The header is filled from the stored point info just before the drawer opens, so it
            // is current even when no update event came.
            updateMenu();
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawers();
        }
    }

    public void setLogo(int logoRes) {
        ((ImageView) findViewById(R.id.header_logo)).setImageResource(logoRes);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void removeProgressBar() {
        // Same as hideProgress: the bar is set to GONE, not taken out of the layout.
        hideProgress();
    }

    public void openMyPage() {
        closeDrawer();
        // Unlike the other pages, the member page opens in a separate WebViewActivity, not in
        // realtabcontent; a footer tap there comes back through onActivityResult.
        WebViewActivity.start(this, "https://mypage.example/", "マイページ", 111, true, true, -1);
    }

    public void openWebPage(int requestCode, String url, String fromTitle, String screenName, boolean autoLogin) {
        // Opens as a WebViewFragment2 in the content area, with the pay tab (4) marked.
        showScreen(WebViewFragment2.newInstance(url, fromTitle, screenName, autoLogin), 4);
    }

    public void openPayCode() {
        showScreen(QrCodeReaderFragment.newInstance(), 4);
    }

    @Override
    public void registerLocationTracker(LocationTracker tracker) {
        locationTracker = tracker;
    }

    @Override
    public void selectTab(int i, boolean selected) {
        // With selected true and i from 0 to 4, exactly one button ends up selected. With selected
        // false, or any other i such as -1, all buttons are cleared.
        ViewGroup tabs = findViewById(R.id.tabbtn_grp);
        for (int index = 0; index < TAB_IDS.length; index++) {
            tabs.findViewById(TAB_IDS[index]).setSelected(selected && index == i);
        }
    }

    @Override
    public void highlightTab(int i, boolean visible) {
        // A highlight is the same selected state, so hiding it clears every tab.
        selectTab(i, visible);
    }

    @Override
    public void showMain() {
        showScreen(TopFragment.newInstance(), 0);
    }

    @Override
    public void returnToTop() {
        showMain();
    }

    @Override
    public void showPointExchange() {
        showScreen(PointExchangeFragment.newInstance(), 2);
    }

    @Override
    public void openPayment() {
        showScreen(PayTopFragment.newInstance(), 4);
    }

    @Override
    public void refreshMenu() {
        updateMenu();
    }

    @Override
    public void openUrl(String url, String title) {
        // The title serves as both fromTitle and screenName, and auto-login is always on.
        showScreen(WebViewFragment2.newInstance(url, title, title, true), 4);
    }

    @Override
    public void showItem(Announcement announcement) {
        // false marks the notice as opened inside the app, unlike the notification path in
        // openInformationDetail.
        showScreen(InformationDetailFragment.newInstance(announcement, false), -1);
    }

    @Override
    public void markBillingNoticeShown(Boolean isShown, String billingUpdateDate) {
        // The "My TLC" notice for this billing date has been shown; it is not shown again.
        if (Boolean.TRUE.equals(isShown)) {
            // Reached only for an explicit TRUE; null and false store nothing.
            AppPreferences.setBillingUpdateDate(billingUpdateDate);
        }
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showNavigation() {
        findViewById(R.id.tabbtn_grp).setVisibility(View.VISIBLE);
    }

    // The remaining calls change nothing here: the main screen has no toolbar, no back button and
    // no pull-to-refresh of its own, and no screen makes the others.
    @Override
    public void showBack() {}

    @Override
    public void showTutorial() {}

    @Override
    public void hideToolbar() {}

    @Override
    public void setRefreshEnabled(boolean isEnabled) {}

    @Override
    public void clearStack() {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void openSettings() {}

    @Override
    public void refresh() {}

    @Override
    public void reloadData() {}

    @Override
    public void showError() {}

    @Override
    public void showSplash() {}

    @Override
    public void showWebView() {}

    /**
     * Does nothing; footer marking goes through selectTab(int, boolean).
     */
    @Override
    public void selectTab(int i) {}

    @Override
    public void showHome() {}

    @Override
    public void showScanner() {}

    @Override
    public void replaceFragment(Fragment fragment) {}

    @Override
    public void showDialog(int requestCode, String url, String screenName, String screenNameConfig, boolean autoLogin) {}

    /**
     * No position callback is kept, so showPage has nothing to drive.
     */
    @Override
    public void setPositionListener(PositionCallback positionCallback) {}

    @Override
    public void showPage(int position) {}

    @Override
    public void showLoading() {}

    @Override
    public void showLogin() {}

    @Override
    public void logout() {}

    @Override
    public void finishActivity() {}
}
