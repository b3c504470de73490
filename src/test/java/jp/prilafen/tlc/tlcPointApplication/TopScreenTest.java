/*
 * Robolectric tests of the main screen's top tab. They cover the S3 version check and update
 * dialog, the member's name, points and exchange status, the banner carousel, the stock-event
 * strip, exchange shortcuts, the top buttons, the intro overlay and the billing notice. Each test
 * builds its own AppHost through openTop, withSeed or the constructor, signs in, sets the intro
 * flag and calls launchMain. The tlc.s3.dir system property points the version check at a folder
 * of stub S3 objects, which s3Folder writes. The @After method restores the property and stops the
 * server. Tracking is counted from the Adjust log tag by adjust.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.base.PayTopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointExchangeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointHistoryFragment;
import jp.prilafen.tlc.tlcPointApplication.base.QrCodeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.QrCodeReaderFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment3;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {
    /**
     * Version info whose VersionCode and VersionCodeForUpdate are both 80, one above the installed
     * 79.
     */
    private static final String UPDATE = "{\"SequentialId\":2,\"Timestamp\":\"20240501000000\",\"CurrentVersion\":\"3.8.0\","
            + "\"VersionCode\":80,\"VersionCodeForUpdate\":80,\"Url\":\"https://app.example/download/android\"}";
    /**
     * Read when the test instance is created, so stop can restore it after a test repoints it;
     * stubs/s3 is used when the property is unset.
     */
    private final String s3Dir = System.getProperty("tlc.s3.dir", "stubs/s3");
    private AppHost host;

    /**
     * Every test assigns host before this runs, and the server stopped is that of the host the
     * test created last.
     */
    @After
    public void stop() {
        System.setProperty("tlc.s3.dir", s3Dir);
        host.server.stop();
    }

    // An update-required object in S3 brings the update dialog; "update" opens the store page
    @Test
    public void versionCheckShowsUpdateDialog() throws Exception {
        // Repoints the S3 stub folder before launching, so the version check reads UPDATE.
        System.setProperty("tlc.s3.dir", s3Folder(UPDATE));
        openTop("uuid-0001", null, null, true);
        assertTrue(host.waitFor(() -> updateDialog() != null, 10));
        // The check stores the 80 from the answer under PREF_KEY_VERSION_CODE_UPDATE.
        assertEquals(80, AppHost.prefs().getInt("PREF_KEY_VERSION_CODE_UPDATE", 0));
        ((AlertDialog) updateDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a VIEW intent whose data ends with details?id= and the app's
        // package.
        host.idle(1);
        Intent store = shadowOf(host.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=jp.prilafen.tlc.tlcPointApplication"));
    }

    // An update only above the installed 79; the S3 answer is kept for the JST day
    @Test
    public void forcedUpdateRuleAndDailyCache() throws Exception {
        openTop("uuid-0001", null, null, true);
        // With the default stub folder the stored update code is 79, and the JST date of the check
        // is saved as yyyyMMdd, matching today().
        assertTrue(host.waitFor(() -> AppHost.prefs().getInt("PREF_KEY_VERSION_CODE_UPDATE", 0) == 79, 10));
        assertEquals(today(), AppHost.prefs().getString("PREF_KEY_CURRENT_DATE", ""));
        host.idle(1);
        // 79 is not above the installed version, so no dialog shows.
        assertNull(updateDialog());

        // Even with UPDATE now in the folder, a second launch on the same day keeps 79 and shows
        // no dialog: the answer stored for the day is reused.
        System.setProperty("tlc.s3.dir", s3Folder(UPDATE));
        launchMain();
        host.idle(2);
        assertNull(updateDialog());
        assertEquals(79, AppHost.prefs().getInt("PREF_KEY_VERSION_CODE_UPDATE", 0));
    }

    // Name, balance, expiry and exchange status from the member API
    @Test
    public void topScreenShowsNamePointsExpiryAndStatus() throws Exception {
        openTop("uuid-0001", null, null, true);
        // The name, status line and formatted balance appear as separate texts under R.id.llPoint.
        List<String> texts = AppHost.texts(host.current.findViewById(R.id.llPoint));
        assertTrue(texts.toString(), texts.contains("山田 太郎様"));
        assertTrue(texts.contains("ポイント交換：交換可能"));
        assertTrue(texts.contains("1,550"));
        // The expiry text must hold 100 and end with a new line, today's JST date as yyyy/MM/dd,
        // and 期限, all inside full-width parentheses.
        String expiry = text(R.id.tv_point_expire);
        assertTrue(expiry, expiry.contains("100") && expiry.endsWith("\n（" + LocalDate.now(ZoneId.of("Asia/Tokyo"))
                .format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "期限）"));
    }

    // Banner pages from the top campaigns; a tap opens the current page's link and tracks it; they stop when the screen is left
    @Test
    public void bannerCarouselOpensLinkAndTracks() throws Exception {
        openTop("uuid-0001", null, null, true);
        ViewPager pager = host.current.findViewById(R.id.view_pager);
        // Two campaign pages with one indicator dot each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) host.current.findViewById(R.id.indicator)).getChildCount());
        String[] links = {"https://points.example/campaign/1", "https://points.example/campaign/2"};
        String[] titles = {"春のポイントアップ", "ポイント2倍デー"};
        // The current page is read after an idle step, and the links and titles are indexed by it,
        // since the carousel may already have moved.
        host.idle(1);
        int page = pager.getCurrentItem();
        // A tap on the pager's first child must open the link of whichever item is current.
        pager.getChildAt(0).performClick();
        Intent web = startedWebView();
        assertEquals(links[page], web.getStringExtra("extra_url"));
        assertEquals(titles[page], web.getStringExtra("extra_screen_name"));
        assertEquals("banner-event,banner-top,information-detail", web.getStringExtra("extra_screen_name_config"));
        // Three more idle steps advance the carousel one page; with two pages, 1 - page is the
        // other one, so 0 goes to 1 and 1 goes to 0.
        host.idle(3);
        assertEquals(1 - page, pager.getCurrentItem());
        // Exactly one banner event carrying a MembersId was logged.
        assertEquals(1, adjust("ADJUST_EVENT_TOKEN_BANNER"));
        // After leaving for the second tab and settling for one step, four more steps must not
        // move the pager: the auto-advance has stopped.
        host.current.findViewById(R.id.tabbtn_1).performClick();
        host.idle(1);
        int left = pager.getCurrentItem();
        host.idle(4);
        assertEquals(left, pager.getCurrentItem());
    }

    // The stock-event strip lists only campaigns the member has not joined, with their pictures; a tap opens the link
    @Test
    public void stockEventStripShowsNotParticipated() throws Exception {
        // A real 8x8 PNG replaces campaign 2's picture URL in the seed, so that picture comes from
        // a local file that decodes into a BitmapDrawable.
        File png = File.createTempFile("campaign", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        host = AppHost.withSeed(AppHost.seed().replace("https://points.example/img/campaign2.png", png.getPath()));
        host.signIn("uuid-0001");
        // Intro marked done, as openTop does, so no overlay covers the strip.
        AppPreferences.setShowIntro(true);
        launchMain();
        RecyclerView strip = host.current.findViewById(R.id.rv_osusume);
        ImageView picture = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imvImage);
        // The first card's picture turning into a BitmapDrawable proves the seeded file path was
        // loaded.
        assertTrue(host.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable, 10));
        List<String> titles = AppHost.texts(strip);
        assertTrue(titles.toString(), titles.contains("ポイント2倍デー") && titles.contains("スタンプラリー"));
        // The third campaign is absent because the member has already joined it.
        assertFalse(titles.contains("アンケートに答えてポイント"));
        // Position 1 opens campaign 4 with its title, so positions index the filtered list.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent web = startedWebView();
        assertEquals("https://points.example/campaign/4", web.getStringExtra("extra_url"));
        assertEquals("スタンプラリー", web.getStringExtra("extra_screen_name"));
    }

    // An exchange shortcut opens its page in WebViewFragment3 inside the main screen
    @Test
    public void exchangeShortcutOpensWebPage() throws Exception {
        openTop("uuid-0001", null, null, true);
        RecyclerView shortcuts = host.current.findViewById(R.id.rvExchangeTop);
        // Seven shortcuts in all.
        assertEquals(7, shortcuts.getAdapter().getItemCount());
        shortcuts.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The page opens as WebViewFragment3 inside the main screen rather than as a new activity.
        // The loaded URL is decoded first, so the check also matches the exchange address when it
        // is carried percent-encoded inside the URL.
        host.idle(2);
        assertTrue(host.content() instanceof WebViewFragment3);
        WebView web = host.content().requireView().findViewById(R.id.webViewId);
        String loaded = URLDecoder.decode(shadowOf(web).getLastLoadedUrl(), "UTF-8");
        assertTrue(loaded, loaded.contains("https://points.example/exchange/waon/"));
    }

    // Shortcuts are locked for the status 自動交換中 (PointsTest covers 交換不可); "more" stays open
    @Test
    public void exchangeLocksByStatus() throws Exception {
        // Overrides MembersExchangeStatus in the member answer with 自動交換中.
        openTop("uuid-0001", "MembersExchangeStatus", "自動交換中", true);
        // The status line is the first text under R.id.top_username.
        assertEquals("ポイント交換：自動交換中", text(R.id.top_username));
        RecyclerView shortcuts = host.current.findViewById(R.id.rvExchangeTop);
        View waon = shortcuts.findViewHolderForAdapterPosition(0).itemView;
        // A locked shortcut is drawn at half alpha, and tapping it leaves TopFragment in place.
        assertEquals(0.5f, waon.getAlpha(), 0.01f);
        waon.performClick();
        host.idle(1);
        assertTrue(host.content() instanceof TopFragment);
        // The last shortcut, at position 6, is scrolled into view first, because
        // findViewHolderForAdapterPosition finds only bound rows; it still opens
        // PointExchangeFragment while the others are locked.
        shortcuts.scrollToPosition(6);
        host.idle(1);
        shortcuts.findViewHolderForAdapterPosition(6).itemView.performClick();
        host.idle(1);
        assertTrue(host.content() instanceof PointExchangeFragment);
    }

    // Point history, QR code, pay and reading buttons open their screens and track an event each
    @Test
    public void topButtonsOpenTheirScreens() throws Exception {
        openTop("uuid-0001", null, null, true);
        // Parallel arrays: button i opens screen i and logs ADJUST_EVENT_TOKEN_ followed by event
        // i.
        int[] buttons = {R.id.view_top_point_history, R.id.top_qr_code, R.id.tlc_pay_btn, R.id.btn_reading_square};
        Class<?>[] screens = {PointHistoryFragment.class, QrCodeFragment.class, PayTopFragment.class, QrCodeReaderFragment.class};
        String[] events = {"POINT_HISTORY", "QR_CODE", "PAY", "READING_SQUARE"};
        for (int i = 0; i < buttons.length; i++) {
            host.current.findViewById(buttons[i]).performClick();
            host.idle(1);
            assertEquals(screens[i], host.content().getClass());
            // Exactly one event is counted per button, since each button is tapped once.
            assertEquals(1, adjust("ADJUST_EVENT_TOKEN_" + events[i]));
            // The test returns to the first tab and waits for TopFragment to resume, so the next
            // tap reaches a live top screen.
            host.current.findViewById(R.id.tabbtn_0).performClick();
            assertTrue(host.waitFor(() -> host.content() instanceof TopFragment && host.content().isResumed(), 5));
            host.idle(1);
        }
    }

    // The four intro steps follow one another by tap; the intro flag is stored at the first
    @Test
    public void introStepsThenFlag() throws Exception {
        // false is passed to setShowIntro, which brings up the intro overlay.
        openTop("uuid-0001", null, null, false);
        String[] steps = {"ここに現在の保有ポイント", "おすすめのイベント", "最新のキャンペーン情報", "毎日ログインして"};
        // For each step: wait for an overlay, check that its first text starts with the step's
        // opening words, check that shouldShowIntro is still true, then tap the overlay (the last
        // child of the content view).
        for (String step : steps) {
            assertTrue(host.waitFor(() -> overlay().size() > 0, 5));
            assertTrue(overlay().toString(), overlay().get(0).startsWith(step));
            assertTrue(AppPreferences.shouldShowIntro());
            ViewGroup content = host.current.findViewById(android.R.id.content);
            content.getChildAt(content.getChildCount() - 1).performClick();
            host.idle(1);
        }
        // After the fourth tap no overlay remains, and the billing notice is visible.
        assertEquals(Collections.emptyList(), overlay());
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.rlDialogMyTlc).getVisibility());
    }

    // The "My TLC" notice shows for a newer billing date, stores it, hides on tap and not again
    @Test
    public void myTlcBillingNoticeForNewerDate() throws Exception {
        // A plain AppHost with no member override, so the seed's billing date applies.
        host = new AppHost();
        host.signIn("uuid-0001");
        // A stored billing date older than the server's makes the notice show, and the newer date
        // is stored at once.
        AppPreferences.setBillingUpdateDate("20240301");
        AppPreferences.setShowIntro(true);
        launchMain();
        View notice = host.current.findViewById(R.id.rlDialogMyTlc);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("20240401", AppPreferences.getBillingUpdateDate());
        notice.performClick();
        assertEquals(View.GONE, notice.getVisibility());
        host.idle(1);
        // Returning to the first tab must build a new TopFragment view, recognised by a different
        // rlDialogMyTlc instance, so the check below sees a fresh screen.
        host.current.findViewById(R.id.tabbtn_0).performClick();
        assertTrue(host.waitFor(() -> host.content() instanceof TopFragment && host.content().isResumed()
                && host.content().requireView().findViewById(R.id.rlDialogMyTlc) != notice, 5));
        host.idle(2);
        // On that fresh screen the notice stays GONE, since the stored date is no longer older.
        assertEquals(View.GONE, host.content().requireView().findViewById(R.id.rlDialogMyTlc).getVisibility());
    }

    /**
     * Creates the host with the member answer's key set to value, signs in with the uuid, and
     * passes introDone to setShowIntro before launching.
     */
    private void openTop(String uuid, String key, Object value, boolean introDone) throws Exception {
        host = AppHost.withMember(uuid, key, value);
        host.signIn(uuid);
        AppPreferences.setShowIntro(introDone);
        launchMain();
    }

    /**
     * Waits up to 20 for TopFragment with the banner progress bar INVISIBLE, which the tests treat
     * as the top data being loaded, then idles one more step for posted work.
     */
    private void launchMain() throws Exception {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(host.waitFor(() -> host.content() instanceof TopFragment
                && host.current.findViewById(R.id.pbBanner).getVisibility() == View.INVISIBLE, 20));
        host.idle(1);
    }

    /**
     * Returns the first text in the view tree under the id; an empty list throws.
     */
    private String text(int id) {
        return AppHost.texts(host.current.findViewById(id)).get(0);
    }

    /**
     * Consumes the next started intent and requires it to be WebViewActivity.
     */
    private Intent startedWebView() {
        Intent intent = shadowOf(host.current).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Counts Adjust log lines for trackEvent with exactly this token that also carry a MembersId;
     * the comma after the token stops a longer token sharing the prefix from matching.
     */
    private static int adjust(String token) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            if (item.msg.startsWith("trackEvent: " + token + ",") && item.msg.contains("MembersId=")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The intro overlay is taken to be the last child added to the content view; when the layout
     * is its only child, the list is empty.
     */
    private List<String> overlay() {
        ViewGroup content = host.current.findViewById(android.R.id.content);
        return content.getChildCount() > 1 ? AppHost.texts(content.getChildAt(content.getChildCount() - 1))
                : Collections.emptyList();
    }

    /**
     * Scans every shown dialog, not only the latest, and returns the first showing one with the
     * update title, or null.
     */
    private static Dialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains("アップデートのお知らせ")) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The JST date as yyyyMMdd, the form stored under PREF_KEY_CURRENT_DATE.
     */
    private static String today() {
        return LocalDate.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Writes the JSON into a fresh temp folder at the relative path the version check looks up,
     * and returns the folder to be set as tlc.s3.dir.
     */
    private static String s3Folder(String versionJson) throws Exception {
        File dir = Files.createTempDirectory("s3").toFile();
        File file = new File(dir, "app.example/app-version-info/android_app_version_info.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), versionJson.getBytes(StandardCharsets.UTF_8));
        return dir.getPath();
    }
}
