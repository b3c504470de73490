/*
 * Covers the stock-event tabs, the notices list and notice details against the test server while
 * signed in as uuid-0001. Each test launches MainActivity through the AppHost rule. It then waits
 * on conditions because campaigns, notices and RSS items load asynchronously. push feeds a data
 * message straight into the messaging service to post a notification, and page finds a loaded tab
 * fragment inside the current content. Texts, badges, posted notifications and started intents are
 * compared with the data the server returns.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.Service.MyFirebaseMessagingService;
import jp.prilafen.tlc.tlcPointApplication.base.InformationDetailFragment;
import jp.prilafen.tlc.tlcPointApplication.base.InformationFragment;
import jp.prilafen.tlc.tlcPointApplication.base.ParticipatedFragment;
import jp.prilafen.tlc.tlcPointApplication.base.RecommendFragment;
import jp.prilafen.tlc.tlcPointApplication.base.RecommendFragment2;
import jp.prilafen.tlc.tlcPointApplication.base.StockEventFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Signing in before each test means every launch below starts as the member uuid-0001.
     */
    @Before
    public void setUp() {
        host.signIn("uuid-0001");
    }

    // The stock-event tabs split the stub's campaigns by participation; a tap opens the campaign page.
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void stockEventsShowThreeTabs() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.tabbtn_1).performClick();
        // Tab pages get their views lazily, so the test waits until the participated page exists
        // and holds its one row.
        assertTrue(host.waitFor(() -> page(ParticipatedFragment.class) != null
                && texts(page(ParticipatedFragment.class)).size() == 1, 15));
        assertTrue(host.content() instanceof StockEventFragment);
        // The three tabs split the same campaigns: recommended holds two, participated holds the
        // one joined campaign, and the full list holds all three in server order.
        assertEquals(Arrays.asList("おすすめ情報", "参加済み", "一覧"),
                AppHost.texts(host.content().getView().findViewById(R.id.tab_layout)));
        assertEquals(Arrays.asList("ポイント2倍デー", "スタンプラリー"), texts(page(RecommendFragment.class)));
        assertEquals(Collections.singletonList("アンケートに答えてポイント"), texts(page(ParticipatedFragment.class)));
        assertEquals(Arrays.asList("ポイント2倍デー", "アンケートに答えてポイント", "スタンプラリー"),
                texts(page(RecommendFragment2.class)));

        RecyclerView participated = page(ParticipatedFragment.class).getView().findViewById(R.id.recycler_view);
        participated.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(111, started.requestCode);
        assertEquals("https://points.example/campaign/3", started.intent.getStringExtra("extra_url"));
        assertEquals("アンケートに答えてポイント", started.intent.getStringExtra("extra_screen_name"));
        // The focus index is 1 here, and -1 as the default proves the extra was set.
        assertEquals(1, started.intent.getIntExtra("extra_focus_index", -1));

        // Switching to tab 0 and back rebuilds the stock-event pages, which must again show
        // exactly one participated row.
        main.findViewById(R.id.tabbtn_0).performClick();
        host.idle(1);
        main.findViewById(R.id.tabbtn_1).performClick();
        assertTrue(host.waitFor(() -> page(ParticipatedFragment.class) != null
                && texts(page(ParticipatedFragment.class)).size() == 1, 15));
    }

    // A page pulled down after the screen was recreated, its reload failed, loads the campaigns again
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void recreatedStockEventPageRefreshes() throws Exception {
        // The controller is built directly rather than through host.launch because recreate() is
        // only available on an ActivityController.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // host.current is updated after building and after recreating, so that the host's helpers
        // act on the live instance.
        host.current = controller.get();
        host.idle(1);
        controller.get().findViewById(R.id.tabbtn_1).performClick();
        assertTrue(host.waitFor(() -> page(ParticipatedFragment.class) != null, 15));
        // Only the next campaigns request fails, with status 500, so the reload after recreation
        // shows an error and the later pull-to-refresh succeeds.
        host.server.failNext("campaigns", 500, "server_error");
        host.current = controller.recreate().get();
        assertTrue(host.waitFor(ErrorDialogs::isShowing, 10));
        SwipeRefreshLayout swipe = page(ParticipatedFragment.class).getView().findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is read by reflection and called directly, because
        // SwipeRefreshLayout has no public call that runs a refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // isRefreshing turning false shows that the reload completed rather than staying stuck
        // after the earlier failure.
        assertTrue(host.waitFor(() -> !swipe.isRefreshing(), 10));
    }

    // The notices list from the stub with unread badges, the RSS header items, and posted notifications cleared.
    @Test
    public void noticesListShowsNoticesAndRss() throws Exception {
        // The notification is posted before the main screen opens, so the count can be seen going
        // from 1 to 0 once the notice list is shown.
        push("N9", "お知らせ");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        MainActivity main = openMain();
        ListView list = openNotices();

        assertEquals(3, list.getChildCount());
        // localDate(1) is yesterday, formatted the same way as the list shows it.
        assertEquals(localDate(1), AppHost.text(list.getChildAt(0), R.id.date));
        assertEquals("メンテナンスのお知らせ", AppHost.text(list.getChildAt(0), R.id.subject));
        assertEquals("新しい交換先が増えました", AppHost.text(list.getChildAt(1), R.id.subject));
        assertEquals("アプリをご利用いただきありがとうございます", AppHost.text(list.getChildAt(2), R.id.subject));
        // The two unread notices show their badges; the read one is INVISIBLE rather than GONE, so
        // it keeps its layout space.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.badge).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.badge).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.badge).getVisibility());
        assertEquals(0, shadowOf(manager).size());

        View root = host.content().getView();
        // The RSS header loads separately from the list, so the test waits until its second item
        // is visible.
        assertTrue(host.waitFor(() -> root.findViewById(R.id.item_2).getVisibility() == View.VISIBLE, 10));
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        // The RSS dates are computed in the Asia/Tokyo zone; items 3 and 30 days old are used, and
        // only the top one, 3 days old, gets the new mark.
        assertEquals(LocalDate.now(ZoneId.of("Asia/Tokyo")).minusDays(3).format(shown), AppHost.text(root, R.id.title_1));
        assertEquals("ポイントアップキャンペーン開催中", AppHost.text(root, R.id.sub_title_1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.img_new_top).getVisibility());
        assertEquals(LocalDate.now(ZoneId.of("Asia/Tokyo")).minusDays(30).format(shown), AppHost.text(root, R.id.title_2));
        assertEquals("年末年始の営業について", AppHost.text(root, R.id.sub_title_2));
        assertEquals(View.GONE, root.findViewById(R.id.img_new_bot).getVisibility());

        root.findViewById(R.id.item_1).performClick();
        // These are plain starts rather than starts for a result, so they are read with
        // getNextStartedActivity.
        assertEquals("https://portal.example/information/rss1",
                shadowOf(main).getNextStartedActivity().getStringExtra("extra_url"));
        root.findViewById(R.id.img_more).performClick();
        assertEquals("https://portal.example/information",
                shadowOf(main).getNextStartedActivity().getStringExtra("extra_url"));
    }

    // A notice opened from the list is shown and marked read on the stub; one opened from a notification is fetched by id.
    @Test
    public void noticeDetailFromListAndNotification() throws Exception {
        MainActivity main = openMain();
        ListView list = openNotices();
        // A pause lets the list finish binding before the first row is clicked.
        host.idle(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(() -> host.content() instanceof InformationDetailFragment, 5));
        View detail = host.content().getView();
        assertEquals("メンテナンスのお知らせ", AppHost.text(detail, R.id.subject));
        assertTrue(AppHost.text(detail, R.id.content).startsWith("システムメンテナンスを行います。"));
        // A text notice shows its body in a text view and keeps the WebView hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.web).getVisibility());
        host.idle(3);
        main.onBackPressed();
        // Going back reloads the list from the server; the first badge now being invisible proves
        // the opened notice was marked read there.
        assertTrue(host.waitFor(() -> host.content() instanceof InformationFragment
                && ((ListView) host.content().getView().findViewById(R.id.information_list)).getChildCount() == 3, 10));
        ListView reloaded = host.content().getView().findViewById(R.id.information_list);
        assertEquals(View.INVISIBLE, reloaded.getChildAt(0).findViewById(R.id.badge).getVisibility());
        assertEquals(View.VISIBLE, reloaded.getChildAt(1).findViewById(R.id.badge).getVisibility());

        push("N2", "プッシュの件名");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag N2 and id 1, and its pending intent is unwrapped to
        // the intent it would launch.
        Intent tap = shadowOf(shadowOf(manager).getNotification("N2", 1).contentIntent).getSavedIntent();
        host.launch(tap);
        assertTrue(host.waitFor(() -> host.content() instanceof InformationDetailFragment
                && "新しい交換先が増えました".equals(AppHost.text(host.content().getView(), R.id.subject)), 10));
        WebView web = host.content().getView().findViewById(R.id.web);
        assertEquals(View.VISIBLE, web.getVisibility());
        // A notice opened by id shows its page in the WebView, and opening it cancels the matching
        // notification.
        assertEquals("https://portal.example/information/2", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(manager).getNotification("N2", 1));
    }

    private MainActivity openMain() throws ClassNotFoundException {
        return (MainActivity) host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private ListView openNotices() {
        host.tapMenuItem(R.id.menu_item_info);
        assertTrue(host.waitFor(() -> host.content() instanceof InformationFragment
                && ((ListView) host.content().getView().findViewById(R.id.information_list)).getChildCount() > 0, 10));
        return host.content().getView().findViewById(R.id.information_list);
    }

    private void push(String messageId, String title) {
        // The bundle imitates a data message: the message id sits inside the JSON info field, and
        // google.sent_time is set to the current time.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", "本文");
        data.putString("category", "text");
        data.putString("info", "{\"message-id\": \"" + messageId + "\"}");
        data.putLong("google.sent_time", System.currentTimeMillis());
        // setupService creates the service through its lifecycle, and onMessageReceived is then
        // called directly without any transport.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private Fragment page(Class<? extends Fragment> type) {
        // Only child fragments of the current content that already have a view are matched; null
        // means the page isn't created yet.
        for (Fragment fragment : host.content().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    private static List<String> texts(Fragment page) {
        return AppHost.texts(page.getView().findViewById(R.id.recycler_view));
    }

    private static String localDate(int daysAgo) {
        // The L suffix makes the product a long: with int, 25 days would give 2,160,000,000, which
        // overflows past 2,147,483,647.
        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
    }
}
