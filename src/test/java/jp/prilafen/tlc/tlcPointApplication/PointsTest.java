/*
 * Covers the point-history screen and the exchange targets, comparing them with the test server's
 * own answers. start builds an AppHost for a member, optionally with an exchange status, and opens
 * the main screen. api signs in to the same server to fetch the expected history rows. display and
 * scrollToEnd press the display button and scroll until no more rows arrive. openExchange turns
 * the 22 target icons, the pay button and the cancel icon into a short string, so a whole screen
 * state fits in one assertion.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.widget.NestedScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.prilafen.tlc.tlcPointApplication.base.PayTopFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointExchangeFragment;
import jp.prilafen.tlc.tlcPointApplication.base.PointHistoryFragment;
import jp.prilafen.tlc.tlcPointApplication.base.WebViewFragment3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    private AppHost host;

    @After
    public void stop() {
        host.server.stop();
    }

    private void start(String uuid, String status) throws Exception {
        // The status is passed through as MembersExchangeStatus; most tests pass null.
        host = AppHost.withMember(uuid, "MembersExchangeStatus", status);
        host.openMain(uuid);
    }

    private JSONObject api(String pathAndQuery) throws Exception {
        // Always signs in as uuid-0001, so expected data only matches tests that open the main
        // screen as that member.
        HttpURLConnection login = (HttpURLConnection) new URL(host.server.baseUrl() + "login/uuid").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("{\"uuid\":\"uuid-0001\"}".getBytes(StandardCharsets.UTF_8));
        String token = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("access_token");
        // The access token from the login answer is sent as a Bearer header on the real query.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + pathAndQuery).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private List<String> rows() {
        ViewGroup list = (ViewGroup) host.find(R.id.history_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's texts are joined with | so that they can be compared against the lines built
            // by expectedRows.
            rows.add(String.join("|", AppHost.texts(list.getChildAt(i))));
        }
        return rows;
    }

    private List<String> expectedRows(String query) throws Exception {
        // count=100 fetches the whole expected list in one request, while the screen pages through
        // it.
        JSONArray page = api("point/history?start=0&count=100&" + query).getJSONArray("PointDetail");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) {
            JSONObject r = page.getJSONObject(i);
            int point = r.getInt("Point");
            String row = r.getString("ProcessDate") + "|" + r.getString("PointType") + "|" + r.getString("Note")
                    + "|" + (point >= 0 ? "+" : "") + point;
            // A memo is appended as a fifth field only when it is non-empty, matching rows that
            // show no memo text.
            rows.add(r.getString("PointMemo").isEmpty() ? row : row + "|" + r.getString("PointMemo"));
        }
        return rows;
    }

    private int month(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -back);
        // Calendar.MONTH is zero-based, hence the +1; add rolls the year, so two months back from
        // month 1 of year Y gives (Y-1)*100+11.
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }

    private List<String> display() throws InterruptedException {
        host.click(R.id.disp_button);
        // Waiting for the progress bar to go away marks the end of the load; the wait's result
        // isn't checked, and the row comparison catches a timeout.
        host.waitFor(() -> host.find(R.id.progress_bar).getVisibility() != View.VISIBLE, 10);
        return rows();
    }

    private List<String> scrollToEnd() throws InterruptedException {
        NestedScrollView scroll = (NestedScrollView) host.find(R.id.scrollview);
        // shown starts at -1, so the loop runs at least once, and it stops when a scroll to the
        // bottom adds no rows.
        for (int shown = -1; shown != rows().size(); ) {
            shown = rows().size();
            host.idle(1);
            // Scrolling to the content's full height reaches the bottom, which loads the next
            // page.
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            host.waitFor(() -> host.find(R.id.progress_bar).getVisibility() != View.VISIBLE, 10);
        }
        return rows();
    }

    private void select(int spinnerId, String label) {
        Spinner spinner = (Spinner) host.find(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                host.idle(1);
                return;
            }
        }
        // An absent label fails the test instead of leaving the spinner on its old choice.
        throw new AssertionError(label + " not offered");
    }

    /**
     * The order of these 22 ids fixes the position of each character in openExchange's result.
     */
    private static final int[] TARGETS = {R.id.exchange_waon, R.id.exchange_luluca, R.id.exchange_mi,
            R.id.exchange_dotmoney, R.id.exchange_honto, R.id.exchange_alls, R.id.exchange_tlc_selection,
            R.id.exchange_pay, R.id.exchange_donate, R.id.exchange_nanaco, R.id.exchange_tpoint, R.id.exchange_dpoint,
            R.id.exchange_wallet, R.id.exchange_ana, R.id.exchange_japan_airlines, R.id.exchange_amazon,
            R.id.exchange_ginkou_bank, R.id.exchange_paypay, R.id.exchange_apple_gift, R.id.exchange_r_point,
            R.id.exchange_line_pay, R.id.exchange_quopay};

    private String openExchange() {
        host.click(R.id.tabbtn_2);
        assertTrue(host.content() instanceof PointExchangeFragment);
        host.idle(1);
        StringBuilder state = new StringBuilder();
        for (int id : TARGETS) {
            state.append(state(id) ? 'o' : '-');
        }
        // Example: all targets greyed, pay off and cancel shown gives "---------------------- -
        // cancel".
        return state.append(host.find(R.id.payBtn).isEnabled() ? " pay" : " -")
                .append(state(R.id.exchange_tlc_cancelauto) ? " cancel" : " -").toString();
    }

    private boolean state(int id) {
        ImageView image = (ImageView) host.find(id);
        // Robolectric keeps the resource a drawable was created from, so each icon's state is read
        // from its resource name.
        String name = image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
        boolean greyed = name.endsWith("no") || name.endsWith("_disabled");
        // A greyed icon must have no click listener and an active one must have one, so the state
        // is checked twice.
        assertEquals(name, greyed, !image.hasOnClickListeners());
        return !greyed;
    }

    // Point history summary, first page of 10 by default filters, then paging by scroll to totalCount
    @Test
    public void pointHistory() throws Exception {
        start("uuid-0001", null);
        host.click(R.id.view_top_point_history);
        assertTrue(host.content() instanceof PointHistoryFragment);
        JSONObject info = api("point/info");
        // The total, 1,550, is the sum of the normal 1,250 and the limited 300.
        assertTrue(host.waitFor(() -> host.text(R.id.total_point).equals("1,550"), 10));
        assertEquals("1,250", host.text(R.id.normal_point));
        assertEquals("300", host.text(R.id.limited_point));
        // %,3d groups thousands and pads to three characters: 5 gives "  5" and 1200 gives
        // "1,200".
        assertEquals(String.format("%,3d", info.getInt("MonthExpirePoint")), host.text(R.id.lose_point_in_a_month));
        assertEquals(String.format("%,3d", info.getInt("ExpirePoint")), host.text(R.id.recent_lost_point));
        long d = info.getLong("ExpireDate");
        // ExpireDate is a yyyymmdd number: 12345678 splits into 1234, 56 and 78 and is shown as
        // 1234/56/78.
        assertEquals(String.format("%04d/%02d/%02d", d / 10000, d / 100 % 100, d % 100), host.text(R.id.recent_lost_point_date));

        // The default filters are all statuses, newest date first, and the months from two back to
        // the current one.
        List<String> expected = expectedRows("status=ALL&sortItem=DATE&order=DSEC&fromYYYYMM=" + month(2) + "&toYYYYMM=" + month(0));
        // More than 10 expected rows ensure the first page is full and that scrolling has more to
        // load.
        assertTrue(expected.size() > 10);
        assertEquals(expected.subList(0, 10), display());
        assertEquals(expected, scrollToEnd());
    }

    // Status, sort (one case per sort table) and month range pick the server's rows, paged to the end
    @Test
    public void pointHistoryFilters() throws Exception {
        start("uuid-0001", null);
        host.click(R.id.view_top_point_history);
        // The range runs from four months back to one month back, sent as yyyymm.
        String range = "&fromYYYYMM=" + month(4) + "&toYYYYMM=" + month(1);
        select(R.id.select_to, String.format("%d年%d月", month(1) / 100, month(1) % 100));
        select(R.id.select_from, String.format("%d年%d月", month(4) / 100, month(4) % 100));
        String[][] cases = {{"すべて", "日付（古い順）", "ALL&sortItem=DATE&order=ASC"},
                {"獲得", "有効期限（遅い順）", "GET&sortItem=EXPIRATION&order=DSEC"},
                {"交換", "ポイント（多い順）", "EXCHANGE&sortItem=POINT&order=DSEC"}};
        for (String[] c : cases) {
            select(R.id.select_status, c[0]);
            select(R.id.sort_order, c[1]);
            List<String> expected = expectedRows("status=" + c[2] + range);
            // An empty expected list would let a blank screen pass, so each case must have rows.
            assertFalse(expected.isEmpty());
            display();
            assertEquals(c[0], expected, scrollToEnd());
        }
    }

    // Exchange targets by status, a target opens its acme.example page, the pay button opens pay top
    @Test
    public void exchange() throws Exception {
        start("uuid-0001", null);
        // uuid-0001 with no status override gets every target active and pay on, with no cancel.
        assertEquals("oooooooooooooooooooooo pay -", openExchange());
        host.click(R.id.exchange_waon);
        assertTrue(host.content() instanceof WebViewFragment3);
        assertEquals("https://acme.example/exchange/waon/", host.loadedUrl(2));
        // Going back to the exchange tab comes before the pay button can be clicked.
        openExchange();
        host.click(R.id.payBtn);
        assertTrue(host.content() instanceof PayTopFragment);
    }

    // 交換不可 / 自動交換中 lock the targets, only 交換不可 turns pay off, cancel is offered outside 交換可能/交換中/自動交換中
    @Test
    public void exchangeLocks() throws Exception {
        start("uuid-0002", null);
        // uuid-0002 gets every target locked and pay off, with cancel offered.
        assertEquals("---------------------- - cancel", openExchange());
        host.click(R.id.exchange_tlc_cancelauto);
        assertEquals("https://acme.example/acme_service/exchange/cancel", host.loadedUrl(2));
        String[][] cases = {{"自動交換中", "---------------------- pay -"}, {"交換中", "oooooooooooooooooooooo pay -"},
                {"交換保留", "oooooooooooooooooooooo pay cancel"}};
        for (String[] c : cases) {
            // start replaces host without stopping its server, so the old one is stopped here
            // before each status case.
            host.server.stop();
            start("uuid-0001", c[0]);
            assertEquals(c[0], c[1], openExchange());
        }
    }
}
