/*
 * Hosts a web page in realtabcontent. It uses LoginVerifyFragment, tagged MY_FRAGMENT, when the
 * start intent carries a ScreenType, and WebPageFragment otherwise. The static start methods put
 * the URL, screen names, auto-login flag, footer visibility and selected tab into the intent, and
 * onCreate reads them back. An optional bottom bar of five tab buttons ends the activity with the
 * clicked view id as its result. The system back key passes -1 and the on-screen back button
 * passes 0 to whichever fragment is shown. The ActivityCallbacks methods have empty bodies or
 * return constant results.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.base.LoginVerifyFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebPageFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment2;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.ScreenType;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, ActivityCallbacks {
    /**
     * Looked up once in onCreate and returned by getProgressBar.
     */
    private ProgressBar progressBar;
    /**
     * Key of the result extra that holds the id of the tab button that ended the activity.
     */
    public static String EXTRA_RESULT = "extra_result";

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * This method and getLoginVerifyFragment read the same container; only the cast that matches
     * the fragment committed in onCreate succeeds.
     */
    private WebPageFragment getWebFragment() {
        return (WebPageFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private LoginVerifyFragment getLoginVerifyFragment() {
        return (LoginVerifyFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes no layout space.
     */
    public void setBackButtonVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.back_button).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The tagged login-verify fragment is used only while it is visible; otherwise the
        // container is treated as a WebPageFragment. Both are handled as WebViewFragment2.
        LoginVerifyFragment verifyFragment = (LoginVerifyFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        if (verifyFragment != null && verifyFragment.isVisible()) {
            WebViewFragment2 fragment = getLoginVerifyFragment();
            if (fragment != null) {
                fragment.onBackPressed(-1);
            }
        } else {
            WebViewFragment2 fragment = getWebFragment();
            if (fragment != null) {
                fragment.onBackPressed(-1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, v.getId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        progressBar = findViewById(R.id.progress_bar);

        Intent intent = getIntent();
        // When an extra is missing, the footer is shown, auto-login is off, and the strings and
        // the type are null.
        String url = intent.getStringExtra("extra_url");
        boolean isBottomNavigationVisible = intent.getBooleanExtra("extra_footer", true);
        String originalScreenName = intent.getStringExtra("extra_screen_name");
        String screenNameConfig = intent.getStringExtra("extra_screen_name_config");
        boolean isAutoLogin = intent.getBooleanExtra("extra_auto_login", false);
        // Among the start methods here, only startReplacing sets this extra, so only that path
        // gets the login-verify fragment.
        ScreenType type = (ScreenType) intent.getSerializableExtra("type_fragment");


        // The fragment and the back-button visibility are set only on first creation, because the
        // fragment manager restores the fragment later. The tab bar below is configured on every
        // create.
        if (savedInstanceState == null) {
            if (type != null) {

                // The login-verify flow hides the back button, while the plain web page shows it.
                setBackButtonVisible(false);

                LoginVerifyFragment frag = LoginVerifyFragment.newInstance(url,
                        originalScreenName, screenNameConfig, isAutoLogin);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.realtabcontent, frag, "MY_FRAGMENT");
                transaction.commit();
            } else {

                setBackButtonVisible(true);
                WebPageFragment frag = WebPageFragment.newInstance(url, originalScreenName,
                        screenNameConfig, isAutoLogin);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.realtabcontent, frag);
                transaction.commit();
            }
        }



        ViewGroup tabbtnGrp = findViewById(R.id.tabbtn_grp);
        tabbtnGrp.setVisibility(isBottomNavigationVisible ? View.VISIBLE : View.GONE);
        final int[] tabIds = {R.id.tabbtn_0, R.id.tabbtn_1, R.id.tabbtn_2, R.id.tabbtn_3, R.id.tabbtn_4};
        if (isBottomNavigationVisible) {
            adjustTabHeight(tabbtnGrp);
            // The default of -1 means no tab is marked as selected; only the start variants that
            // take bottomMenuIndex set this extra.
            int focusIndex = intent.getIntExtra("extra_focus_index", -1);

            //交換不可判定
            boolean isNotExchangeable = false;
            MemberCard card = AppDataManager.getInstance().getMemberCard();
            // Because || binds more loosely than &&, the empty-login-id test applies even when
            // there is no member card. Example: a null card with loginId "" disables the tab,
            // while a null card with a non-empty login id leaves it enabled. A card that is not
            // primary, or an exchange status that contains 交換不可, also disables the tab.
            if(card != null && (card.isNotPrimaryCard() || AppDataManager.getInstance().getPointInfo().membersExchangeStatus.contains("交換不可"))
            || AppDataManager.getInstance().getPointInfo().loginId.isEmpty()){
                isNotExchangeable = true;
            }

            if(isNotExchangeable){
                // Only the third tab is disabled; it stays visible and keeps its click listener.
                findViewById(tabIds[2]).setEnabled(false);
            }
            // The 0..4 bound keeps getChildAt within the five tabs of the group.
            if (focusIndex >= 0 && focusIndex < 5) {
                tabbtnGrp.getChildAt(focusIndex).setSelected(true);
            }
        }
        // Listeners are attached even when the bar is hidden, so the tab ids are wired in every
        // case.
        for (int i = 0; i < 5; i++) {
            findViewById(tabIds[i]).setOnClickListener(this);
        }

        findViewById(R.id.back_button).setOnClickListener(v -> {
            onBackButtonClicked(v);
        });
    }

    /**
     * Picks the fragment the same way as onBackPressed, but passes 0 so the fragment can tell the
     * on-screen button from the system back key, which passes -1.
     */
    private void onBackButtonClicked(View v) {
        LoginVerifyFragment verifyFragment = (LoginVerifyFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        if (verifyFragment != null && verifyFragment.isVisible()) {
            WebViewFragment2 fragment = getLoginVerifyFragment();
            if (fragment != null) {
                fragment.onBackPressed(0);
            }
        } else {
            WebViewFragment2 fragment = getWebFragment();
            if (fragment != null) {
                fragment.onBackPressed(0);
            }
        }
    }

    /**
     * Sizes each tab button to one fifth of the screen width while keeping the aspect ratio of the
     * navihome01 image.
     */
    private void adjustTabHeight(View tabbtnGrp) {
        try {
            final int[] tabIds = {R.id.tabbtn_0, R.id.tabbtn_1, R.id.tabbtn_2, R.id.tabbtn_3, R.id.tabbtn_4};

            Drawable drawable = getResources().getDrawable(R.drawable.navihome01);
            // The bitmap is created only to read the drawable's intrinsic size through the canvas.
            // A drawable without an intrinsic size makes createBitmap throw, and the catch below
            // records that.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            double imageHeight = canvas.getHeight();
            double imageWidth = canvas.getWidth();

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);

            // widthPixels / 5 is an integer division done before the double division. Example: a
            // 150 x 120 image on a 1080-pixel-wide screen gives 1080 / 5 = 216, then 216 / 150.0 =
            // 1.44, and 120 * 1.44 = 172.8, which is cast to 172.
            int newHeight = (int)(imageHeight * (outMetrics.widthPixels / 5 / imageWidth));
            // A zero result leaves the layout heights unchanged.
            if (newHeight <= 0) {
                return;
            }

            for (int i = 0; i < 5; i++) {
                ViewGroup.LayoutParams params = tabbtnGrp.findViewById(tabIds[i]).getLayoutParams();
                // Only the height of the existing layout params is changed; the width stays as the
                // layout defines it.
                params.height = newHeight;
            }
        } catch (Exception ex) {
            // Any failure is recorded to Crashlytics, and the tabs keep their layout heights.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * context must be an Activity, because it is cast to call startActivityForResult; the result
     * reaches the caller's onActivityResult with requestCode.
     */
    public static void start(final Context context, String url, String originalScreenName, int requestCode, boolean showBottomMenu, boolean isAutoLogin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_footer", showBottomMenu);
        intent.putExtra("extra_screen_name", originalScreenName);
        intent.putExtra("extra_auto_login", isAutoLogin);

        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the tab to mark as selected; onCreate ignores indices outside 0..4.
     */
    public static void start(final Context context, String url, String originalScreenName, int requestCode, boolean showBottomMenu, boolean isAutoLogin, int bottomMenuIndex) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_footer", showBottomMenu);
        intent.putExtra("extra_screen_name", originalScreenName);
        intent.putExtra("extra_auto_login", isAutoLogin);
        intent.putExtra("extra_focus_index", bottomMenuIndex);

        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * Finishes the calling activity first, so the new screen replaces it, and sets the ScreenType
     * that selects LoginVerifyFragment.
     */
    public static void startReplacing(final Context context, String url, String originalScreenName, int requestCode, boolean showBottomMenu, boolean isAutoLogin, ScreenType type) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_footer", showBottomMenu);
        intent.putExtra("extra_screen_name", originalScreenName);
        intent.putExtra("extra_auto_login", isAutoLogin);
        intent.putExtra("type_fragment", type);

        ((Activity)context).finish();
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * The only variant that sets extra_screen_name_config, which is passed on to the hosted
     * fragment.
     */
    public static void startWithConfig(final Context context, String url, String originalScreenName, String urlConfig, int requestCode, boolean showBottomMenu, boolean isAutoLogin, int bottomMenuIndex ) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_footer", showBottomMenu);
        intent.putExtra("extra_screen_name", originalScreenName);
        intent.putExtra("extra_screen_name_config", urlConfig);
        intent.putExtra("extra_auto_login", isAutoLogin);
        intent.putExtra("extra_focus_index", bottomMenuIndex);

        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void trackScreen(String screenName) {
        super.trackScreen(screenName);
    }

    // The callbacks below are not used on this screen.
    @Override
    public void showHome() {}

    @Override
    public void clearStack() {}

    @Override
    public void showItem(Announcement announcement) {}

    @Override
    public void closeDrawer() {}

    /**
     * Does not call finish(), so this callback leaves the activity open.
     */
    @Override
    public void finishActivity() {}

    @Override
    public void showDialog(int requestCode, String url, String screenName, String screenNameConfig, boolean autoLogin) {}

    @Override
    public void openSettings() {}

    @Override
    public void hideToolbar() {}

    @Override
    public void setPositionListener(PositionCallback listener) {}

    @Override
    public void hideKeyboard() {}

    @Override
    public void showBack() {}

    @Override
    public void selectTab(int index) {}

    @Override
    public void showLogin() {}

    @Override
    public void logout() {}

    @Override
    public void replaceFragment(Fragment fragment) {}

    /**
     * Replaces BaseActivity's store opening with an empty body, so a call through this activity
     * opens nothing.
     */
    @Override
    public void openStorePage() {}

    @Override
    public void markBillingNoticeShown(Boolean success, String message) {}

    @Override
    public void refresh() {}

    @Override
    public void showError() {}

    @Override
    public void openUrl(String url, String screenName) {}

    @Override
    public void showTutorial() {}

    @Override
    public void setRefreshEnabled(boolean visible) {}

    @Override
    public void showPage(int count) {}

    @Override
    public void showLoading() {}

    @Override
    public void hideProgress() {}

    @Override
    public void reloadData() {}

    @Override
    public void selectTab(int index, boolean selected) {}

    @Override
    public void returnToTop() {}

    @Override
    public void showPointExchange() {}

    @Override
    public void openPayment() {}

    @Override
    public void refreshMenu() {}

    @Override
    public boolean checkNetwork() {
        return false;
    }

    @Override
    public void showMain() {}

    @Override
    public boolean isClickAcceptable() {
        return false;
    }

    @Override
    public void showNavigation() {}

    @Override
    public void highlightTab(int index, boolean enabled) {}

    @Override
    public void showScanner() {}

    @Override
    public void showSplash() {}

    @Override
    public void showWebView() {}
}
