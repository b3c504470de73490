/*
 * Robolectric tests of where the start screen sends the user. They cover the splash and permission
 * request on a cold launch, the relogin shortcut, app links with and without a session, pending
 * terms or tutorial, and the terms and tutorial screens themselves. Routing is checked by reading
 * each activity's next started intent through AppHost.nextActivity, often after afterSplash has
 * built a LoginActivity and idled past the splash. The stored flags for terms pending and tutorial
 * shown, together with the session from host.signIn, decide the route. Each case therefore sets
 * them before building its activity, and later cases in startRoutingCases inherit the session set
 * by earlier ones.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TermOfServiceActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.TutorialActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.base.LoginVerifyFragment;
import jp.prilafen.tlc.tlcPointApplication.base.SplashFragment;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.BannerLink;
import jp.prilafen.tlc.tlcPointApplication.util.ScreenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost host = new AppHost();

    // A fresh launch shows the splash, asks for notifications, then opens the login web view
    @Test
    public void launcherShowsSplashThenLoginWebView() throws Exception {
        // A cold launch as from the home screen: action MAIN with the launcher category, aimed at
        // LoginActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, LoginActivity.class.getName());
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // The splash is a SplashFragment placed in R.id.realtabcontent.
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SplashFragment);
        // Setting up the screen requests a permission with request code 101 right away.
        assertEquals(101, shadowOf(login).getLastRequestedPermission().requestCode);
        // After one idle step nothing has started yet. After two more, three in all (the same
        // amount afterSplash idles), the login screen has been started and the start screen
        // finishes.
        host.idle(1);
        assertNull(AppHost.nextActivity(login));
        host.idle(2);
        Intent next = AppHost.nextActivity(login);
        assertTrue(login.isFinishing());
        Activity web = host.launch(next);
        // The launched screen hosts a LoginVerifyFragment whose web view has loaded the login
        // page.
        assertTrue(host.content() instanceof LoginVerifyFragment);
        assertEquals("https://points.example/service/user/login/",
                shadowOf((WebView) web.findViewById(R.id.webViewId)).getLastLoadedUrl());
    }

    // Relogin, app links with and without a session, terms pending, tutorial pending or done
    @Test
    public void startRoutingCases() {
        // With PARAM_RELOGIN the start screen routes at once, with no idling past a splash, to
        // WebViewActivity in VERIFY_FRAGMENT mode.
        Intent relogin = new Intent(context, LoginActivity.class).putExtra("PARAM_RELOGIN", true);
        Activity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        Intent next = AppHost.nextActivity(login);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://members.example/member_service/user/login/", next.getStringExtra("extra_url"));
        assertEquals(ScreenType.VERIFY_FRAGMENT, next.getSerializableExtra("type_fragment"));
        assertTrue(login.isFinishing());

        // An app link carrying a uuid and a page, sent before any sign-in.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tlcpointapplication://open?uuid=uuid-0001&page=top"))
                .setClassName(context, LoginActivity.class.getName());
        // Without a session the link still leads to the login web view, and its full URL is kept
        // in BannerLink.
        assertEquals(WebViewActivity.class.getName(), afterSplash(link).getComponent().getClassName());
        assertEquals("tlcpointapplication://open?uuid=uuid-0001&page=top", BannerLink.getBannerUrl());

        // Once signed in, the same link goes to MainActivity straight after setup, with no idle.
        host.signIn("uuid-0001");
        login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals(MainActivity.class.getName(), AppHost.nextActivity(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The link reaching an already running start screen through newIntent also routes to
        // MainActivity.
        ActivityController<LoginActivity> running = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(context, LoginActivity.class.getName())).setup();
        running.newIntent(link);
        assertEquals(MainActivity.class.getName(), AppHost.nextActivity(running.get()).getComponent().getClassName());

        // With terms pending, the extras of the launch intent, here from=notification, must be
        // forwarded to TermOfServiceActivity.
        AppPreferences.setShowTermOfService(true);
        Intent withExtra = new Intent(context, LoginActivity.class).putExtra("from", "notification");
        next = afterSplash(withExtra);
        assertEquals(TermOfServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("notification", next.getStringExtra("from"));

        AppPreferences.setShowTermOfService(false);
        // The tutorial flag is written straight to the preferences. When it is false, the tutorial
        // opens with EXECPARAM_START_MAINACTIVITY set, so it continues to the main screen
        // afterwards.
        AppPreferences.getEditor().putBoolean("PREF_KEY_TUTORIAL_SHOWN", false).commit();
        next = afterSplash(new Intent(context, LoginActivity.class));
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXECPARAM_START_MAINACTIVITY", false));

        // Once the tutorial has been shown, the start screen goes straight to MainActivity.
        AppPreferences.getEditor().putBoolean("PREF_KEY_TUTORIAL_SHOWN", true).commit();
        assertEquals(MainActivity.class.getName(), afterSplash(new Intent(context, LoginActivity.class)).getComponent().getClassName());
    }

    // Terms opened from a notification: agree after the page loads -> main with the notice; disagree -> logout
    @Test
    public void termsAgreeForwardsNoticeAndDisagreeLogsOut() throws Exception {
        // Signed in first, so that disagreeing later has a session to clear.
        host.signIn("uuid-0001");
        AppPreferences.setShowTermOfService(true);
        Announcement notice = new Announcement();
        notice.id = "N1";
        notice.title = "メンテナンスのお知らせ";
        // With terms pending, the activity returned for a LoginActivity launch must already be
        // TermOfServiceActivity, carrying the notice under InformationDetail.
        Activity terms = host.launch(new Intent(context, LoginActivity.class).putExtra("InformationDetail", notice));
        assertTrue(terms instanceof TermOfServiceActivity);
        WebView page = terms.findViewById(R.id.webView);
        assertEquals("https://points.example/agreement", shadowOf(page).getLastLoadedUrl());
        Button agree = terms.findViewById(R.id.agreeBtn);
        // The agree button stays disabled until the web view client reports onPageFinished for the
        // agreement page, called here directly.
        assertFalse(agree.isEnabled());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://points.example/agreement");
        assertTrue(agree.isEnabled());
        AppHost.tap(agree);
        // Agreeing clears the terms-pending flag, and the notice reaches MainActivity intact,
        // checked by its id.
        assertFalse(AppPreferences.shouldShowTermOfService());
        Intent next = AppHost.nextActivity(terms);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("N1", ((Announcement) next.getSerializableExtra("InformationDetail")).id);
        assertTrue(terms.isFinishing());

        // TermOfServiceActivity launched directly, with no extras.
        terms = host.launch(new Intent(context, TermOfServiceActivity.class));
        AppHost.tap(terms.findViewById(R.id.disagreeBtn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Disagreeing asks for confirmation with msg_027_confirm_logout; confirming logs out.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.msg_027_confirm_logout)));
        AppHost.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        next = AppHost.nextActivity(terms);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("PARAM_RELOGIN", false));
        // Logout clears the refresh token and also resets the tutorial-shown flag.
        assertFalse(TokenManager.getInstance().hasRefreshToken());
        assertFalse(TutorialActivity.isTutorialShown());
        assertTrue(terms.isFinishing());
    }

    // Tutorial pages and close; main follows only when asked, and the flag is stored
    @Test
    public void tutorialPagesAndClose() {
        Intent first = new Intent(context, TutorialActivity.class).putExtra("EXECPARAM_START_MAINACTIVITY", true);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, first).setup().get();
        // The tutorial-shown flag is stored as soon as the screen is set up, before any page is
        // viewed or the screen is closed.
        assertTrue(TutorialActivity.isTutorialShown());
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        RadioGroup dots = tutorial.findViewById(R.id.indicator);
        Button close = tutorial.findViewById(R.id.btn_close);
        // Eight pages with one indicator dot each; the close button reads skip until the last
        // page.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(8, dots.getChildCount());
        assertEquals(context.getString(R.string.button_skip), close.getText().toString());
        // Moving left on the first page stays at index 0.
        AppHost.tap(tutorial.findViewById(R.id.cursor_left));
        assertEquals(0, pager.getCurrentItem());
        // Eight right taps from page 0 stop at the last index, 7; the extra tap does not wrap
        // around to the start.
        for (int i = 0; i < 8; i++) {
            AppHost.tap(tutorial.findViewById(R.id.cursor_right));
        }
        assertEquals(7, pager.getCurrentItem());
        assertTrue(((RadioButton) dots.getChildAt(7)).isChecked());
        // On the last page the button text changes to close.
        assertEquals(context.getString(R.string.button_close), close.getText().toString());
        AppHost.tap(close);
        // With EXECPARAM_START_MAINACTIVITY true, closing starts MainActivity and finishes the
        // tutorial.
        assertEquals(MainActivity.class.getName(), AppHost.nextActivity(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // With the extra false, closing only finishes the tutorial and starts nothing.
        tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(context, TutorialActivity.class).putExtra("EXECPARAM_START_MAINACTIVITY", false)).setup().get();
        AppHost.tap(tutorial.findViewById(R.id.btn_close));
        assertNull(AppHost.nextActivity(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Builds a start screen for the intent and idles three steps to get past the splash, as the
     * launcher test shows. It then asserts the screen finished and returns the intent it started,
     * which is null if nothing was started.
     */
    private Intent afterSplash(Intent intent) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        host.idle(3);
        assertTrue(login.isFinishing());
        return AppHost.nextActivity(login);
    }
}
