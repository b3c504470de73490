/*
 * Robolectric tests of the member session: signing in through the login web view, refreshing an
 * expired access token, the error dialogs a failed refresh shows, sign-in from an app link, and
 * logout from the menu. Each test drives activities through the AppHost rule. The rule supplies a
 * stub server, whose answers the tests set with setExpiresIn, failNext and revokeRefreshTokens,
 * along with sign-in and polling. Results are read back from TokenManager, AppPreferences,
 * MemberCard and the intents each activity started. Within a test the steps run in order, and each
 * case depends on the state the previous one left.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;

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
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.model.LocalTopics;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.SnsTopicManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registered as a JUnit rule, so it is applied around every test in the class.
     */
    @Rule
    public final AppHost host = new AppHost();

    // A login page URL with a uuid signs the member in, stores the session and opens the terms; an unknown uuid closes the page
    @Test
    public void loginWebViewStoresSessionThenOpensTerms() throws Exception {
        // The same relogin intent serves both launches; host.launch returns the activity whose
        // R.id.webViewId the test then drives.
        Intent relogin = new Intent(context, LoginActivity.class).putExtra("PARAM_RELOGIN", true);
        Activity web = host.launch(relogin);
        // Only onPageStarted is fired, so the app must act on the done URL and its uuid as soon as
        // loading starts.
        openPage(web, "https://members.example/member_service/user/login/done?uuid=uuid-0001");
        // waitFor polls the condition; the sign-in against the stub server has to complete before
        // the page closes.
        assertTrue(host.waitFor(web::isFinishing, 10));
        // A known uuid leads to the terms screen, not straight to the top screen.
        assertEquals(TermOfServiceActivity.class.getName(), AppHost.nextActivity(web).getComponent().getClassName());
        assertTrue(TokenManager.getInstance().hasRefreshToken());
        assertFalse(TokenManager.getInstance().isTokenExpired());
        // Reloading a card from the preferences proves the member was stored; it and the last
        // logged-in user both carry the id the stub server returns for uuid-0001.
        MemberCard saved = new MemberCard();
        saved.loadFromPreferences();
        assertEquals("M0001", saved.membersId);
        assertEquals("M0001", AppPreferences.getLastLoggedInUser());

        // The session is cleared first, so the refresh-token check below proves the unknown uuid
        // stored nothing rather than seeing the token from the first half.
        TokenManager.getInstance().clear();
        web = host.launch(relogin);
        openPage(web, "https://members.example/member_service/user/login/done?uuid=uuid-9999");
        assertTrue(host.waitFor(web::isFinishing, 10));
        // An unknown uuid only closes the page; no activity is started.
        assertNull(AppHost.nextActivity(web));
        assertFalse(TokenManager.getInstance().hasRefreshToken());
    }

    // An expired access token is refreshed (the refresh token is replaced) before the top screen loads
    @Test
    public void expiredAccessTokenIsRefreshedForTopScreen() throws Exception {
        // With the token lifetime set to 60, the access token from signIn must be refreshed before
        // the top screen loads; the changed refresh token below is the proof.
        host.server.setExpiresIn(60);
        host.signIn("uuid-0001");
        // Kept for comparison, because a refresh replaces the refresh token.
        String before = TokenManager.getInstance().getRefreshToken();
        Activity main = host.launch(new Intent(context, MainActivity.class));
        // The member's name appearing in the view tree shows that the member data loaded after the
        // refresh.
        assertTrue(host.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains("山田 太郎様"), 10));
        assertNotEquals(before, TokenManager.getInstance().getRefreshToken());
        assertTrue(TokenManager.getInstance().hasRefreshToken());
        assertFalse(ErrorDialogs.isShowing());
    }

    // Refresh errors on the top screen: timeout, other -> error008, maintenance (link opens the notice page), invalid refresh token -> relogin
    @Test
    public void tokenRefreshErrors() {
        host.server.setExpiresIn(60);
        host.signIn("uuid-0001");
        // Fails only the next token/refresh call; status -1 with an empty body is the case that
        // must show the timeout message.
        host.server.failNext("token/refresh", -1, "");
        // Built with a controller rather than host.launch, so the test can later drive the
        // lifecycle by hand to trigger another refresh.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup();
        Activity main = controller.get();
        assertTrue(dialogShows(context.getString(R.string.error_dialog_msg_timeout)));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        host.server.failNext("token/refresh", 500, "server_error");
        // Tapping the first tab reloads the top screen, which refreshes again and so consumes the
        // next queued failure.
        AppHost.tap(main.findViewById(R.id.tabbtn_0));
        // A 500 answer falls into the generic case, error008.
        assertTrue(dialogShows(context.getString(R.string.error_dialog_msg_008)));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // A 400 answer whose error is maintenance shows the maintenance dialog instead, matched by
        // its title text.
        host.server.failNext("token/refresh", 400, "maintenance");
        AppHost.tap(main.findViewById(R.id.tabbtn_0));
        assertTrue(dialogShows(context.getString(R.string.error_dialog_msg_012_title)));
        // The link is the first ClickableSpan in the dialog message; calling its onClick must
        // start WebViewActivity with the information page.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Intent page = AppHost.nextActivity(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://points.example/information", page.getStringExtra("extra_url"));

        // Revoking every refresh token on the stub server makes the next refresh fail as an
        // invalid refresh token.
        host.server.revokeRefreshTokens();
        // Cycling the activity through pause, stop, restart, start and resume triggers the refresh
        // when the screen comes back.
        controller.pause().stop().restart().start().resume();
        assertTrue(dialogShows(context.getString(R.string.error_dialog_msg_017)));
        // The stored refresh token is already gone while the dialog shows, before its button is
        // tapped.
        assertFalse(TokenManager.getInstance().hasRefreshToken());
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = AppHost.nextActivity(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("PARAM_RELOGIN", false));
        // The main screen finishes, so it does not stay behind the relogin screen.
        assertTrue(main.isFinishing());
    }

    // A link with a uuid reaching the open start screen signs that member in through the login page
    @Test
    public void linkUuidSignsInThroughLoginPage() throws Exception {
        // The start screen is already open when the link arrives, so the uuid comes in through
        // newIntent rather than the launch intent.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class)).setup();
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tlcpointapplication://login?uuid=uuid-0001")));
        // The WebViewActivity intent that LoginActivity started for the link is built here into an
        // activity of its own.
        Activity web = Robolectric.buildActivity(WebViewActivity.class, AppHost.nextActivity(login.get())).setup().get();
        // The URL that the web view last loaded is fed back to onPageStarted, so the sign-in for
        // the link's uuid runs as if that page had loaded.
        openPage(web, shadowOf((WebView) web.findViewById(R.id.webViewId)).getLastLoadedUrl());
        assertTrue(host.waitFor(web::isFinishing, 10));
        assertTrue(TokenManager.getInstance().hasRefreshToken());
    }

    // Menu logout, confirmed -> relogin screen, tokens and stored member cleared, SNS subscriptions removed
    @Test
    public void menuLogoutClearsSessionAndUnsubscribes() throws Exception {
        host.signIn("uuid-0001");
        // Registers an endpoint for a device token and subscribes it to a group topic, then
        // records the subscription in the stored group list: the state that logout must undo.
        AmazonSNSClient sns = SnsTopicManager.createSnsClient();
        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setToken("fcm-token-1");
        request.setPlatformApplicationArn("arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION");
        String endpoint = sns.createPlatformEndpoint(request).getEndpointArn();
        String subscription = sns.subscribe("arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:group-1", "application", endpoint)
                .getSubscriptionArn();
        LocalTopics local = new LocalTopics();
        local.add(subscription);
        AppPreferences.setNotificationGroupList(local);

        Activity main = host.launch(new Intent(context, MainActivity.class));
        // The fourth tab, tabbtn_3, holds the menu that has the logout item.
        AppHost.tap(main.findViewById(R.id.tabbtn_3));
        AppHost.tap(main.findViewById(R.id.menu_item_logout));
        // Logout first asks for confirmation with confirm_dialog_msg_010.
        assertTrue(dialogShows(context.getString(R.string.confirm_dialog_msg_010)));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = AppHost.nextActivity(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("PARAM_RELOGIN", false));
        assertTrue(main.isFinishing());
        assertFalse(TokenManager.getInstance().hasRefreshToken());
        MemberCard saved = new MemberCard();
        saved.loadFromPreferences();
        // After logout the reloaded card's members id is an empty string, not null.
        assertEquals("", saved.membersId);
        // The unsubscribe is polled for, and the locally stored group list must be emptied too.
        assertTrue(host.waitFor(() -> !AmazonSNSClient.subscriptions().containsKey(subscription), 10));
        assertTrue(AppPreferences.getNotificationGroupList().arns.isEmpty());
    }

    /**
     * Robolectric's WebView does not fetch pages, so the client's onPageStarted is called directly
     * with the URL and a null favicon.
     */
    private static void openPage(Activity web, String url) {
        WebView view = web.findViewById(R.id.webViewId);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    }

    /**
     * Polls until the newest dialog is showing and one of the texts collected from its view tree
     * equals the whole string.
     */
    private boolean dialogShows(String text) {
        return host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(text);
        }, 10);
    }
}
