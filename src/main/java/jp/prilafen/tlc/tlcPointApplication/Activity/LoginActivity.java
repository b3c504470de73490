/*
 * Decides where the app goes at launch or when a link arrives: straight to the web login page,
 * straight to the main screen, or a splash screen. onCreate takes one of three paths. A relogin
 * launch opens the login page at once. A VIEW link that carries a uuid, when a refresh token is
 * already stored, opens MainActivity and closes this screen. Otherwise the link is passed on for
 * banner handling, a SplashFragment holding the uuid is shown, and the notification permission is
 * requested. startForRelogin clears the session and then starts this activity with the relogin
 * flag set, and onNewIntent handles links that arrive while this screen is already open.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.base.AuthenticatedFragment;
import jp.prilafen.tlc.tlcPointApplication.base.SplashFragment;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.BannerLink;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;
import jp.prilafen.tlc.tlcPointApplication.util.ScreenType;
import jp.prilafen.tlc.tlcPointApplication.util.SnsTopicManager;
import jp.prilafen.tlc.tlcPointApplication.common.WebHosts;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Tears down the signed-in state before login is shown again: topic subscriptions, stored
     * tokens, app data and posted notifications are cleared. Then this activity is started with
     * PARAM_RELOGIN set, so onCreate skips the splash. The calling activity is not finished here.
     */
    public static void startForRelogin(Activity context)
    {
        AppLog.logDebug(TAG, "Call unsubscribeTopics() from startForRelogin(" + context.getClass().getSimpleName() + ")");
        SnsTopicManager.unsubscribeAllTopics();
        TokenManager.getInstance().clear();
        AppDataManager.getInstance().reset();
        NotificationHelper.cancelAllNotifications(context);

        // Cookies are cleared too so the login web page does not carry over the old web session;
        // null means no completion callback is wanted.
        CookieManager.getInstance().removeAllCookies(null);

        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("PARAM_RELOGIN", true);

        context.startActivity(loginIntent);
    }

    /* --------------------------------------
     * Lifecycle..
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppLog.logDebug(TAG, "onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature has to be requested before setContentView, so this must stay ahead of
        // the layout call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);

        Intent loginIntent = getIntent();
        Boolean isRelogin = loginIntent.getBooleanExtra("PARAM_RELOGIN", false);

        // 再ログインの場合、即時Login画面へ遷移
        if (isRelogin) {
            openLoginWebView(null);
            return;
        }

        // A uuid is read only from VIEW intents: first as a string extra, then from the link's
        // query parameter of the same name, so the extra wins when both are present.
        String uuid = null;
        if (Intent.ACTION_VIEW.equals(loginIntent.getAction())) {
            String paramName = getString(R.string.app_intent_param_uuid);
            Uri appLinkData = loginIntent.getData();
            uuid = loginIntent.getStringExtra(paramName);
            if (null == uuid && appLinkData != null) {
                uuid = appLinkData.getQueryParameter(paramName);
            }
        }

        // Both conditions must hold, and the non-short-circuit & evaluates both sides. A plain
        // launch with a stored token has a null uuid, so it still reaches the splash.
        boolean isExistAuthInfo = (uuid != null) & TokenManager.getInstance().hasRefreshToken();
        if (isExistAuthInfo) {
            AppLog.logError(TAG, "already logged in");

            // すでにログイン済みならメイン画面を開いて閉じる
            MainActivity.start(this);
            finish();
            return;
        }

        handleAppLinkIntent(loginIntent);

        // A splash is added only on a fresh start; after recreation the fragment manager restores
        // the existing one, and adding another would replace it.
        if (savedInstanceState == null) {
            showSplashFragment(uuid);
        }

        // From API 33 on, posting notifications needs a runtime grant; the request is repeated
        // each time this screen is created while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        AppLog.logDebug(TAG, "onNewIntent");

        super.onNewIntent(intent);

        // Later getIntent calls then return this link instead of the one that first created the
        // activity.
        setIntent(intent);

        String uuid = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri appLinkData = intent.getData();
            String paramName = getString(R.string.app_intent_param_uuid);
            uuid = intent.getStringExtra(paramName);
            if (null == uuid && appLinkData != null) {
                uuid = appLinkData.getQueryParameter(paramName);
            }

            // uuidがあればLogin画面へ遷移
            if (uuid != null) {
                // Unlike onCreate, a uuid alone triggers login here; with a refresh token already
                // stored, the main screen is opened instead.
                if (TokenManager.getInstance().hasRefreshToken()) {
                    AppLog.logError(TAG, "onNewIntent() called but already logged in");
                    MainActivity.start(this);
                    finish();
                    return;
                }
                openLoginWebView(uuid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");

        // AuthenticatedFragmentに、戻るを伝える
        AuthenticatedFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            // Back is passed to the fragment as code -1. super is never called, so back does
            // not close this Activity by itself.
            contentFragment.onBackPressed(-1);
        }
    }

    /* --------------------------------------
     * Private..
     */

    private void handleAppLinkIntent(Intent intent) {

        String action = intent.getAction();
        Uri data = intent.getData();

        // Both a VIEW action and data are required; the full link text goes to BannerLink.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {

            AppLog.logDebug(TAG, "handleIntentAppLink::" + data);

            BannerLink.setBannerUrl(data.toString());
        }
    }

    /**
     * Builds two addresses: loginURL is the plain login page, and verifyURL is the same page plus
     * the uuid query parameter when one is given. For example, uuid abc gives login/?<param>=abc.
     * Both are handed to WebViewActivity with the verify-fragment screen type.
     */
    private void openLoginWebView(@Nullable String uuid) {
        String verifyURL;
        String loginURL;

        verifyURL = loginURL = "https://members.example/member_service/user/login/";
        if (uuid != null) {
            // The link's uuid goes along, so the login page signs that member in.
            verifyURL = Uri.parse(loginURL).buildUpon()
                    .appendQueryParameter(getString(R.string.app_intent_param_uuid), uuid).build().toString();
        }
        WebHosts.normalize(verifyURL);
        WebHosts.normalize(loginURL);

        WebViewActivity.startReplacing(this, verifyURL, loginURL, 0, false, false, ScreenType.VERIFY_FRAGMENT);
    }

    /**
     * Puts a new SplashFragment carrying the uuid, which may be null, into the realtabcontent
     * container, replacing any fragment already there.
     */
    private void showSplashFragment(String uuid)
    {
        SplashFragment contentFragment;
        contentFragment = SplashFragment.newInstance(uuid);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.realtabcontent, contentFragment);
        transaction.commit();
    }
}
