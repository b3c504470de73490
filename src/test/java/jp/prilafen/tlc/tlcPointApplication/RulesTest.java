/*
 * Checks the app's rules for where links go and how dialogs are answered, running real activities
 * under Robolectric with the shared AppHost rule. One group fetches the browser URL rules from S3
 * or the API through ConfigFetcher and checks that WebViewActivity either loads a URL itself or
 * hands it to an external browser tab, depending on the "all" list and the page's screen config.
 * Other tests cover mailto, tel and form-post handling, the offline error dialog, the 300 ms click
 * guard, the HTTP auth dialog and the logout confirmations. The helpers build pages and the main
 * screen, turn the next started intent into a custom-tab URL, and read dialogs found by fragment
 * tag.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TermOfServiceActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.callback.ResponseCallback;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.ConfigFetcher;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Screen config passed to a page as extra_screen_name_config; a privacy URL goes out to a tab
     * with this config and stays in the web view without it.
     */
    private static final String BANNER_CONFIG = "banner-event,banner-top,information-detail";
    @Rule
    public final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    // S3 URL rules send a URL to a custom tab by "all", by the page's screen config, after stripping a trailing slash
    @Test
    public void urlRulesMatchAllPerScreenAndTrailingSlash() {
        AtomicReference<ScreenUrlRules> fetched = new AtomicReference<>();
        // The S3 fetch must finish before any page is built, since WebViewActivity decides routing
        // from the rules held in AppDataManager.
        ConfigFetcher.getInstance(app).fetchFrom(ConfigFetcher.DataSource.AMAZON_S3, new ResponseCallback() {
            @Override
            public void onResponse(ScreenUrlRules rules) {
                fetched.set(rules);
            }

            @Override
            public void onError(int status, String error) {
            }
        });
        assertTrue(host.waitFor(() -> fetched.get() != null, 10));
        assertTrue(Arrays.asList(AppDataManager.getInstance().getBrowserUrls().allUrls).contains("https://twitter.com/share"));

        String privacy = "https://www.corp.example/privacy.html";
        // Same URL, two outcomes: with BANNER_CONFIG it opens in a tab, while the privacy policy
        // page with no config loads it in its own web view, so customTab returns null.
        assertEquals(privacy, customTab(page(privacy, "キャンペーン", BANNER_CONFIG)));
        assertNull(customTab(page(privacy, "プライバシーポリシー", null)));
        // With no screen config on these pages, only the "all" list can send these two URLs out;
        // the query string is kept in the URL handed to the tab.
        assertEquals("https://twitter.com/share?text=a", customTab(page("https://twitter.com/share?text=a", "ご利用ガイド", null)));
        assertEquals("https://www.facebook.com", customTab(page("https://www.facebook.com", "ご利用ガイド", null)));

        WebViewActivity banner = page("https://points.example/campaign/1", "春のポイントアップ", BANNER_CONFIG);
        WebView web = banner.findViewById(R.id.webViewId);
        assertEquals("https://points.example/campaign/1", shadowOf(web).getLastLoadedUrl());
        // A link inside the same site returns false and stays in the web view, while the privacy
        // link returns true, goes to a tab and finishes the banner page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://points.example/campaign/2"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, privacy));
        assertEquals(privacy, customTab(banner));
        assertTrue(banner.isFinishing());
    }

    // A failed rules fetch is reported and retried; once fetched, the rules answer from the cache that day
    @Test
    public void urlRulesFetchErrorIsRetriedAndSuccessIsCachedForTheDay() {
        host.server.failNext("config/urls", 500, "server_error");
        // A 500 from the config endpoint reaches onError as "status:error", and nothing is cached,
        // so the URL list stays empty.
        assertEquals("500:server_error", fetchRules(ConfigFetcher.DataSource.API));
        assertEquals(0, AppDataManager.getInstance().getBrowserUrls().allUrls.length);
        assertEquals("rules", fetchRules(ConfigFetcher.DataSource.API));
        assertTrue(Arrays.asList(AppDataManager.getInstance().getBrowserUrls().allUrls).contains("https://faq.example/"));
        host.server.failNext("config/urls", 500, "server_error");
        // A failure is armed again, but the fetch still reports the stored rules, because a
        // successful fetch on the same day is answered from the cache.
        assertEquals("rules", fetchRules(ConfigFetcher.DataSource.API));
    }

    // An empty S3 rules object is reported as an error and the cached rules stay
    @Test
    public void emptyS3RulesObjectIsReportedAsError() throws Exception {
        // Builds a one-off S3 directory holding an empty rules file at the path the fetcher reads,
        // so the fetch finds the object but gets no content.
        Path dir = Files.createTempDirectory("s3");
        Files.createDirectories(dir.resolve("app.example/config/urls"));
        Files.createFile(dir.resolve("app.example/config/urls/browser_in_app_android.json"));
        String s3 = System.getProperty("tlc.s3.dir", "stubs/s3");
        // The S3 directory comes from a system property, so it is swapped for this test and
        // restored in finally; a failed assertion would otherwise leave later tests reading the
        // empty directory.
        System.setProperty("tlc.s3.dir", dir.toString());
        try {
            assertNotEquals("rules", fetchRules(ConfigFetcher.DataSource.AMAZON_S3));
        } finally {
            System.setProperty("tlc.s3.dir", s3);
        }
        // No rules were cached by the failed read, so the URL list is still empty.
        assertEquals(0, AppDataManager.getInstance().getBrowserUrls().allUrls.length);
    }

    // Web page rule: with no mail app or dialer a mailto or tel link does nothing; a form post is left to the web view
    @Test
    public void linksWithoutAppAndPostsStayWithWebView() {
        WebViewActivity page = page("https://points.example/campaign/1", "春のポイントアップ", null);
        WebView web = page.findViewById(R.id.webViewId);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Makes startActivity fail when no app can handle the intent, standing for a device with
        // no mail app or dialer; the overrides must still return true without finishing the page.
        shadowOf((Application) app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@points.example"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0120000000"));
        assertFalse(page.isFinishing());
        Uri form = Uri.parse(host.server.baseUrl() + "config/urls");
        // Returning null from shouldInterceptRequest lets the web view perform the POST itself
        // instead of the app answering it.
        assertNull(client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return form; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));
    }

    // Offline rule: with no network the top screen shows the common error dialog and requests nothing
    @Test
    public void offlineShowsCommonErrorDialog() {
        host.signIn("uuid-0001");
        // No active network means the top screen must show the common error instead of requesting
        // data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = main();
        // Advances the UI clock so the delayed dialog has time to appear.
        AppHost.pass(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.error_dialog_msg_001), message(dialog));
        // The member's name is still empty, which shows the point info request was never made.
        assertEquals("", AppDataManager.getInstance().getPointInfo().nameKanji);
    }

    // Click guard: a second tap within 300 ms is ignored, a tap after 300 ms is handled
    @Test
    public void clickGuardIgnoresTapWithin300Ms() {
        host.signIn("uuid-0001");
        MainActivity main = main();
        // Waits for point info to load so the screen is settled before the click timing starts.
        assertTrue(host.waitFor(() -> !AppDataManager.getInstance().getPointInfo().nameKanji.isEmpty(), 10));
        // 350 ms clears the guard window left by any earlier tap, so the tab button tap below is
        // handled.
        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_3).performClick();
        // This tap comes within 300 ms of the tab tap, so the guard swallows it and no activity
        // starts.
        main.findViewById(R.id.menu_item_billing_statement).performClick();
        assertNull(AppHost.nextStarted(main));
        // After exactly 300 more ms the same tap is accepted and opens the billing page with its
        // URL in extra_url.
        AppHost.pass(300);
        main.findViewById(R.id.menu_item_billing_statement).performClick();
        assertEquals("https://service.example/member_service/billing/details/", AppHost.nextStarted(main).getStringExtra("extra_url"));
    }

    // Dialog answer: the HTTP auth dialog's sign-in reaches the web page, cancel shows the error view; My Page is answered itself
    @Test
    public void webLoginDialogAnswerReachesWebPage() {
        WebViewActivity page = page("https://points.example/campaign/1", "春のポイントアップ", null);
        WebView web = page.findViewById(R.id.webViewId);
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<String> answers = new ArrayList<>();
        client.onReceivedHttpAuthRequest(web, handler(answers), "points.example", "members");
        AppHost.pass(100);
        Dialog login = dialog(page, "dialog_authentication_tag");
        assertEquals(page.getString(R.string.tv_require_login, "points.example"),
                AppHost.text(login.getWindow().getDecorView(), R.id.tvContent));
        ((EditText) login.findViewById(R.id.tvUserName)).setText(" taro ");
        ((EditText) login.findViewById(R.id.tvPassword)).setText("secret");
        login.findViewById(R.id.tvSignIn).performClick();
        AppHost.pass(100);
        assertEquals(Arrays.asList("taro", "secret"), answers);
        // Signing in also dismisses the dialog fragment.
        assertNull(page.getSupportFragmentManager().findFragmentByTag("dialog_authentication_tag"));

        List<String> cancelled = new ArrayList<>();
        client.onReceivedHttpAuthRequest(web, handler(cancelled), "points.example", "members");
        AppHost.pass(100);
        dialog(page, "dialog_authentication_tag").findViewById(R.id.tvCancel).performClick();
        AppHost.pass(100);
        // Cancel never calls proceed, so the list stays empty, and the page shows its error layout
        // with the web view hidden.
        assertTrue(cancelled.isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        List<String> myPage = new ArrayList<>();
        // For this host and realm no dialog is shown; the client answers at once with its fixed
        // credentials.
        client.onReceivedHttpAuthRequest(web, handler(myPage), "mypage.example", "mypage");
        assertEquals(Arrays.asList("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD"), myPage);
    }

    // Dialog answer: the terms screen's logout confirmation answers No to the terms screen
    @Test
    public void alertDialogButtonsReachTermsScreen() {
        // Written before the activity is built so its setup reads the flag.
        AppPreferences.getEditor().putBoolean("PREF_KEY_TUTORIAL_SHOWN", true).commit();
        TermOfServiceActivity terms = Robolectric.buildActivity(TermOfServiceActivity.class,
                new Intent(app, TermOfServiceActivity.class)).setup().get();
        AppHost.pass(350);
        terms.findViewById(R.id.disagreeBtn).performClick();
        AppHost.pass(100);
        AlertDialog confirm = (AlertDialog) dialog(terms, "confirm_logout");
        assertEquals(terms.getString(R.string.msg_027_confirm_logout), message(confirm));
        // Choosing No dismisses the confirmation and keeps the user on the terms screen: nothing
        // is started and the activity is not finishing.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.pass(100);
        assertNull(terms.getSupportFragmentManager().findFragmentByTag("confirm_logout"));
        assertNull(AppHost.nextStarted(terms));
        assertFalse(terms.isFinishing());
    }

    // Dialog answer: the menu's logout confirmation keeps the session on No
    @Test
    public void logoutConfirmationAnswers() {
        host.signIn("uuid-0001");
        MainActivity main = main();
        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_3).performClick();
        AppHost.pass(350);
        main.findViewById(R.id.menu_item_logout).performClick();
        AppHost.pass(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_dialog_msg_010), message(confirm));
        // No on the logout confirmation closes it and keeps the session, so the refresh token is
        // still held and no screen is opened.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.pass(100);
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(TokenManager.getInstance().hasRefreshToken());
        assertNull(AppHost.nextStarted(main));
    }

    private MainActivity main() {
        // The intro flag is written before the main screen is built so that setup sees it.
        AppPreferences.getEditor().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        return host.buildMain();
    }

    /**
     * Returns "rules" when the callback gets the very instance AppDataManager now holds (an
     * identity check, not equality), "other" for any other rules object, and "status:error" from
     * onError, for example "500:server_error".
     */
    private String fetchRules(ConfigFetcher.DataSource source) {
        AtomicReference<String> result = new AtomicReference<>();
        ConfigFetcher.getInstance(app).fetchFrom(source, new ResponseCallback() {
            @Override
            public void onResponse(ScreenUrlRules rules) {
                result.set(rules == AppDataManager.getInstance().getBrowserUrls() ? "rules" : "other");
            }

            @Override
            public void onError(int status, String error) {
                result.set(status + ":" + error);
            }
        });
        assertTrue(host.waitFor(() -> result.get() != null, 10));
        return result.get();
    }

    /**
     * Opens a WebViewActivity the way the app does, with its URL, screen name and optional screen
     * config; auto login is off and the footer focus index is 0.
     */
    private WebViewActivity page(String url, String name, String config) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("extra_url", url).putExtra("extra_footer", true)
                .putExtra("extra_screen_name", name).putExtra("extra_screen_name_config", config)
                .putExtra("extra_auto_login", false).putExtra("extra_focus_index", 0);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Reads the next started intent; null means the page kept the URL, which is checked by the web
     * view having loaded something. Otherwise the intent must be a VIEW to the fixed browser
     * package, and its data URL is returned.
     */
    private static String customTab(WebViewActivity page) {
        Intent tab = AppHost.nextStarted(page);
        if (tab == null) {
            assertTrue(shadowOf((WebView) page.findViewById(R.id.webViewId)).getLastLoadedUrl() != null);
            return null;
        }
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        return tab.getDataString();
    }

    /**
     * Records proceed's user name and password in order; cancel is not overridden, so a cancelled
     * request leaves the list untouched.
     */
    private static HttpAuthHandler handler(List<String> answers) {
        return new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username);
                answers.add(password);
            }
        };
    }

    /**
     * Finds the dialog through its DialogFragment tag; if no fragment has that tag, the cast
     * result is null and getDialog throws.
     */
    private static Dialog dialog(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Reads the text of the standard message view inside an alert dialog's window.
     */
    private static String message(Dialog dialog) {
        return AppHost.text(dialog.getWindow().getDecorView(), android.R.id.message);
    }
}
