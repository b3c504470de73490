/*
 * Drives the signed-in MainActivity through its side drawer, its footer tabs and its web pages
 * under Robolectric, and checks what each step starts or shows. signedInMain sets a preference and
 * opens the main screen through the AppHost rule. menuItem then opens the drawer with tab 3, taps
 * one item and hands back the activity it started for a result. Because Robolectric only records
 * started activities, each started intent is built into a real WebViewActivity by hand when its
 * behaviour matters. Results from that page are also passed back to the main screen by hand.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TutorialActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.base.InformationFragment;
import jp.prilafen.tlc.tlcPointApplication.base.LicenseFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointExchangeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointHistoryFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PushSettingFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment2;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuAndWebTest {
    /**
     * JUnit builds a new test-class instance for every test, so each test gets its own AppHost,
     * and that AppHost's state never carries over to the next test.
     */
    @Rule
    public final AppHost host = new AppHost();

    // The main screen fetches the URL rules from the API; a menu page matching them opens in a custom tab
    @Test
    public void urlRulesFromApiSendMatchingPageToCustomTab() {
        MainActivity main = signedInMain("uuid-0001");
        // The browser URL rules arrive asynchronously from the API, so the test waits until the
        // FAQ host shows up in the shared AppDataManager list before using it.
        assertTrue(host.waitFor(() -> Arrays.asList(AppDataManager.getInstance().getBrowserUrls().allUrls)
                .contains("https://faq.example/"), 10));
        // The screen rules are also kept in preferences; the empty default makes the check fail,
        // rather than throw, if the key was never written.
        assertTrue(AppPreferences.getPreferences().getString("PREF_KEY_SCREEN", "").contains("https://portal.example/"));

        Intent faq = menuItem(main, R.id.menu_item_contact_us).intent;
        // The menu only records the intent, so a WebViewActivity is built from it here to see what
        // the page does with a URL that matches the rules.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, faq).setup().get();
        // A matching URL goes out as a VIEW intent for the named browser package, with the URL's
        // path appended, instead of loading in the app.
        Intent tab = AppHost.nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://faq.example/app/web/Search.aspx", tab.getDataString());
        // A null last-loaded URL proves the in-app WebView never loaded the page before the
        // activity finished itself.
        assertNull(shadowOf((WebView) page.findViewById(R.id.webViewId)).getLastLoadedUrl());
        assertTrue(page.isFinishing());
    }

    // Drawer header from the point info, member-only items, items open their screens and pages
    @Test
    public void sideMenuShowsMemberAndOpensItems() {
        MainActivity main = signedInMain("uuid-0001");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened from footer tab 3 after a pause, and computeScroll settles its
        // slide so that isDrawerVisible reports the final state.
        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_3).performClick();
        AppHost.pass(500);
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.START));
        // The header's name, exchange state and point balance come from the member's point info,
        // with the balance grouped as 1,550.
        assertEquals("山田 太郎様", host.text(R.id.menu_username));
        assertEquals("ポイント交換：交換可能", host.text(R.id.menu_pointstate));
        assertEquals("1,550", host.text(R.id.menu_tlc_point_value));
        // For this member the member-info item is hidden and my-page has no click listener, while
        // mail delivery stays visible.
        assertEquals(View.GONE, main.findViewById(R.id.menu_item_member_info).getVisibility());
        assertFalse(main.findViewById(R.id.menu_item_my_page).hasOnClickListeners());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_item_mail_delivery).getVisibility());

        // Request code 111 is the code the main screen uses when it starts a web page it expects a
        // result from.
        ShadowActivity.IntentForResult billing = menuItem(main, R.id.menu_item_billing_statement);
        assertEquals(111, billing.requestCode);
        assertEquals(WebViewActivity.class.getName(), billing.intent.getComponent().getClassName());
        assertEquals("https://service.example/member_service/billing/details/", billing.intent.getStringExtra("extra_url"));
        assertEquals("ご請求明細", billing.intent.getStringExtra("extra_screen_name"));
        // The false default means a true result can only come from an extra the menu set; the same
        // holds for the footer flag.
        assertTrue(billing.intent.getBooleanExtra("extra_auto_login", false));
        assertTrue(billing.intent.getBooleanExtra("extra_footer", false));
        // Expecting -1 against a default of 0 shows that the focus index is set explicitly rather
        // than left out.
        assertEquals(-1, billing.intent.getIntExtra("extra_focus_index", 0));
        // Tapping an item also closes the drawer, which only reads as hidden after its slide has
        // run.
        AppHost.pass(600);
        drawer.computeScroll();
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        // Here the default is true, so false proves the privacy page is opened with auto-login
        // explicitly off.
        assertFalse(menuItem(main, R.id.menu_item_privacy_policy).intent.getBooleanExtra("extra_auto_login", true));
        Intent guide = menuItem(main, R.id.menu_item_about_operation).intent;
        assertEquals(TutorialActivity.class.getName(), guide.getComponent().getClassName());
        assertFalse(guide.getBooleanExtra("EXECPARAM_START_MAINACTIVITY", true));

        // These items replace the main content fragment instead of starting an activity, so
        // menuItem's return value is ignored.
        menuItem(main, R.id.menu_item_push_setting);
        assertTrue(host.content() instanceof PushSettingFragment);
        menuItem(main, R.id.menu_item_point_history);
        assertTrue(host.content() instanceof PointHistoryFragment);

        menuItem(main, R.id.menu_item_app_evaluation);
        // The app-evaluation item asks first in a dialog; pressing its positive button starts a
        // VIEW intent whose data ends with details?id= and the app's package name.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_dialog_msg_009), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pass(100);
        assertTrue(AppHost.nextStarted(main).getDataString().endsWith("details?id=" + main.getPackageName()));
    }

    // The menu marks unread notices; opening the notice list hides the mark
    @Test
    public void menuMarksUnreadNoticesUntilListOpened() {
        MainActivity main = signedInMain("uuid-0001");
        View mark = main.findViewById(R.id.menu_info_unread_mark);
        // The unread mark depends on notices fetched in the background, so it is waited for rather
        // than checked at once.
        assertTrue(host.waitFor(() -> mark.getVisibility() == View.VISIBLE, 5));
        host.tapMenuItem(R.id.menu_item_info);
        // Both conditions are polled together, because the mark is hidden only after the notice
        // list has been shown.
        assertTrue(host.waitFor(() -> host.content() instanceof InformationFragment && mark.getVisibility() != View.VISIBLE, 5));
    }

    // A page loads its URL, mailto/tel leave the app, footer taps switch the main tab, auto-login, exit URL
    @Test
    public void webPagesLoadReturnFooterTabAndLogInByToken() {
        MainActivity main = signedInMain("uuid-0001");
        String url = "https://portal.example/information/2";
        // With 111 as the request code and 0 as the last argument, the page starts for a result
        // and shows footer tab 0 as selected.
        WebViewActivity.start(main, url, "お知らせ詳細", 111, true, false, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.webViewId);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(page.findViewById(R.id.tabbtn_0).isSelected());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true tells the WebView to drop these URLs; mailto goes out as ACTION_VIEW and
        // tel as ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@points.example"));
        Intent mail = AppHost.nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@points.example", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0120000000"));
        Intent tel = AppHost.nextStarted(page);
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:0120000000", tel.getDataString());

        assertTrue(page.findViewById(R.id.tabbtn_2).isEnabled());
        // A footer tap ends the page with RESULT_OK so that the main screen can switch tabs.
        page.findViewById(R.id.tabbtn_2).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Robolectric does not deliver activity results by itself, so the page's code and data are
        // handed back to the main screen here.
        shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        AppHost.pass(100);
        assertTrue(host.content() instanceof PointExchangeFragment);
        assertTrue(main.findViewById(R.id.tabbtn_2).isSelected());

        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_4).performClick();
        AppHost.pass(350);
        host.content().getView().findViewById(R.id.flPayHelp).performClick();
        AppHost.pass(100);
        assertTrue(host.content() instanceof WebViewFragment2);
        WebView payWeb = host.content().getView().findViewById(R.id.webViewId);
        assertTrue(host.waitFor(() -> shadowOf(payWeb).getLastLoadedUrl() != null, 5));
        // The pay-guide page is loaded through TlcApi's login-by-token URL built from the member
        // card, which signs the member in automatically.
        assertEquals(TlcApi.buildLoginByTokenUrl("https://points.example/pay/guide", AppDataManager.getInstance().getMemberCard()),
                shadowOf(payWeb).getLastLoadedUrl());
        WebViewClient payClient = shadowOf(payWeb).getWebViewClient();
        // Calling onPageStarted directly shows the progress bar for a normal page and hides it for
        // the app's exit scheme.
        payClient.onPageStarted(payWeb, "https://points.example/pay/guide", null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar).getVisibility());
        payClient.onPageStarted(payWeb, "tlcpointapplication://exitweb", null);
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_0).performClick();
        AppHost.pass(100);
        assertTrue(host.content() instanceof TopFragment);
        assertTrue(main.findViewById(R.id.tabbtn_0).isSelected());
        assertFalse(main.findViewById(R.id.tabbtn_4).isSelected());
    }

    // A page's footer disables the exchange tab for a member whose exchange is blocked
    @Test
    public void pageFooterDisablesExchangeWhenBlocked() {
        MainActivity main = signedInMain("uuid-0002");
        WebViewActivity.start(main, "https://portal.example/information/2", "お知らせ詳細", 111, true, false, 0);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The member uuid-0002 is set up with a blocked exchange state, so the footer's exchange
        // tab is disabled.
        assertFalse(page.findViewById(R.id.tabbtn_2).isEnabled());
    }

    // The licence screen from the menu shows assets/licenses.txt
    @Test
    public void licenceScreenShowsLicenceText() throws Exception {
        MainActivity main = signedInMain("uuid-0001");
        menuItem(main, R.id.menu_item_license_info);
        assertTrue(host.content() instanceof LicenseFragment);
        // The path is resolved against the working directory, so this test only finds the file
        // when it runs from the module root.
        String file = new String(Files.readAllBytes(Paths.get("src/main/assets/licenses.txt")), StandardCharsets.UTF_8);
        // Runs of whitespace are collapsed on both sides, so line breaks and indentation in the
        // shown text don't affect the comparison.
        assertEquals(file.replaceAll("\\s+", " ").trim(), host.text(R.id.licenseText).replaceAll("\\s+", " ").trim());
        assertEquals("著作権情報", main.getTitle().toString());
    }

    // A resumed screen is tracked with its name in Firebase Analytics and Google Analytics
    @Test
    public void shownScreensAreTracked() {
        signedInMain("uuid-0001");
        // ShadowLog keeps the app's Log calls, so screen tracking is checked through the INFO line
        // under tag FA and a hit line under tag GAv4 that carries the screen name as &cd.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.type == Log.INFO
                && l.msg.equals("screen_view: name=ログイン後トップ, class=MainActivity")));
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.startsWith("hit: ")
                && l.msg.contains("&cd=ログイン後トップ")));
    }

    private MainActivity signedInMain(String uuid) {
        // commit() writes synchronously, so the flag is stored before the main screen reads it.
        AppPreferences.getEditor().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        return host.openMain(uuid);
    }

    /**
     * The drawer is reopened on every call; the 350 pauses come before the tab tap and before the
     * item tap.
     */
    private static ShadowActivity.IntentForResult menuItem(MainActivity main, int id) {
        AppHost.pass(350);
        main.findViewById(R.id.tabbtn_3).performClick();
        AppHost.pass(350);
        main.findViewById(id).performClick();
        AppHost.pass(100);
        // Robolectric removes the returned entry from its queue, so each call sees only what was
        // started since the last one, and gets null when the item started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }
}
