// Stands in for the member API server that api.TlcApi calls (plus the RSS feed InformationFragment reads and the
// network probe): a small working server on the JDK's HttpServer for tests and local runs. Its state is seeded from
// stubs/data/members.json (System property "tlc.stub.data") and every answer is computed from the request and state.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints under {@link #baseUrl()} (the access token as "Authorization: Bearer" unless noted):
 * POST login/uuid {"uuid"} (no token), POST token/refresh {"refresh_token"} (no token), GET point/info,
 * GET point/history?start&count&status&sortItem&order&fromYYYYMM&toYYYYMM, GET campaigns?flag, GET login/history,
 * GET notices?membersId&serialNumber, GET notices/detail?..&id, POST notices/read?..&id,
 * GET device/groups?..&uuid, POST device?membersId&serialNumber (device JSON), GET config/urls (no token),
 * GET GetRssInformation (no token), GET login/byid?uuid&token&redirect (the WebView's token login: 302 to redirect).
 * Any path outside the base answers 200 (network probe). Errors are JSON {"error": code}.
 */
public class MemberApiServer {

    private static final String BASE = "/api/";
    private static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Map<String, String> TYPE_LABELS = Map.of("GET", "ポイント獲得", "PERIOD", "期間限定ポイント獲得",
            "EXCHANGE", "ポイント交換", "LOST", "ポイント失効");

    /** A member's state; card holds the seed record (MembersId, SerialNumber, NameKanji, ...). */
    private static final class Member {
        JSONObject card;
        int normalPoint, limitedPoint;
        final List<JSONObject> history = new ArrayList<>();
        final List<Integer> loginDates = new ArrayList<>();
        final Set<String> read = new HashSet<>(), participated = new HashSet<>(), devices = new HashSet<>();
        final Set<Long> groups = new HashSet<>();
    }

    /** An error answer: status and error code. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "member-api-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final JSONObject seed;
    private final Map<String, String[]> accessTokens = new HashMap<>();   // token -> {membersId, expiry millis}
    private final Map<String, String> refreshTokens = new HashMap<>();    // token -> membersId
    private final Map<String, ArrayDeque<Fail>> failures = new HashMap<>();
    private volatile int expiresIn = 3600;

    public MemberApiServer(int port) {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("tlc.stub.data", "stubs/data/members.json"))), StandardCharsets.UTF_8));
            load();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed data", e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on port (0 = any free port). */
    public static MemberApiServer start(int port) {
        return new MemberApiServer(port);
    }

    /** The API base URL, ending in "/": pass it as System property "tlc.api.base". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** A URL answering 200, for System property "tlc.probe.url". */
    public String probeUrl() {
        // This path answers 200 with the body OK, while the public generate_204 connectivity
        // checks answer 204 with no body.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The next call to path (relative to the base, e.g. "token/refresh") answers status with {"error": errorCode}.
     * Status -1 cuts the answer off mid-body, so the client sees a network failure.
     */
    public synchronized void failNext(String path, int status, String errorCode) {
        failures.computeIfAbsent(key(path), k -> new ArrayDeque<>()).add(new Fail(status, errorCode));
    }

    /** expires_in of tokens issued from now on (the app treats 60 or less as expired at once). */
    public void setExpiresIn(int seconds) {
        expiresIn = seconds;
    }

    /** Every refresh token issued so far is revoked: token/refresh answers 400 "invalid_refresh_token". */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    private static String key(String path) {
        String p = path.startsWith(BASE) ? path.substring(BASE.length()) : path.replaceFirst("^/", "");
        return p.replaceFirst("\\?.*", "");
    }

    private void load() throws JSONException {
        LocalDate today = LocalDate.now(JST);
        JSONArray list = seed.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject card = list.getJSONObject(i);
            Member m = new Member();
            m.card = card;
            m.normalPoint = card.getInt("NormalPoint");
            m.limitedPoint = card.getInt("LimitedPoint");
            JSONArray records = card.getJSONArray("History");
            for (int j = 0; j < records.length(); j++) {
                JSONObject r = records.getJSONObject(j);
                addHistory(m, today.minusDays(r.getInt("DaysAgo")), r.getString("Type"), r.getInt("Point"),
                        r.optString("Note"), r.optString("PointMemo"),
                        r.has("ExpireInDays") ? today.plusDays(r.getInt("ExpireInDays")) : null);
            }
            JSONArray days = card.getJSONArray("LoginDaysAgo");
            for (int j = 0; j < days.length(); j++) m.loginDates.add(ymd(today.minusDays(days.getInt(j))));
            addAll(m.read, card.optJSONArray("ReadNotices"));
            addAll(m.participated, card.optJSONArray("Participated"));
            JSONArray groups = card.optJSONArray("Groups");
            for (int j = 0; groups != null && j < groups.length(); j++) m.groups.add(groups.getLong(j));
            members.put(card.getString("MembersId"), m);
        }
        // Notices and RSS items carry DaysAgo; fix their dates once, so list and detail agree.
        JSONArray notices = seed.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            n.put("pushDatetime", ZonedDateTime.now(ZoneOffset.UTC).minusDays(n.getInt("DaysAgo")).withNano(0)
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z");
        }
        JSONArray rss = seed.getJSONArray("rss");
        for (int i = 0; i < rss.length(); i++) {
            rss.getJSONObject(i).put("date", today.minusDays(rss.getJSONObject(i).getInt("DaysAgo")).toString());
        }
    }

    private static void addAll(Set<String> set, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) set.add(values.getString(i));
    }

    private static int ymd(LocalDate date) {
        return Integer.parseInt(date.format(YMD));
    }

    private static void addHistory(Member m, LocalDate day, String type, int point, String note, String memo,
                                   LocalDate expire) throws JSONException {
        if (!TYPE_LABELS.containsKey(type)) throw new JSONException("unknown history type " + type);
        m.history.add(new JSONObject().put("ProcessDate", day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")))
                .put("Day", ymd(day)).put("Type", type).put("PointType", TYPE_LABELS.get(type)).put("Point", point)
                .put("Note", note).put("PointMemo", memo).put("ExpireDate", expire == null ? 0 : ymd(expire)));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = key(path);
        Fail fail;
        synchronized (this) {
            ArrayDeque<Fail> queue = failures.get(key);
            fail = queue == null ? null : queue.poll();
        }
        try {
            if (fail != null && fail.status == -1) {
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().write('{');
                ex.close();                 // fewer bytes than announced: the client's read fails
                return;
            }
            if (fail != null) {
                send(ex, fail.status, new JSONObject().put("error", fail.code));
            } else if (!path.startsWith(BASE)) {
                send(ex, 200, null);
            } else if (key.equals("login/byid")) {
                loginById(ex, query(ex));
            } else {
                int status = 200;
                JSONObject answer;
                try {
                    synchronized (this) {
                        answer = route(ex.getRequestMethod() + " " + key, query(ex), body(ex),
                                ex.getRequestHeaders().getFirst("Authorization"));
                    }
                } catch (Fail f) {
                    status = f.status;
                    answer = new JSONObject().put("error", f.code);
                }
                send(ex, status, answer);
            }
        } catch (JSONException e) {
            send(ex, 500, null);
        } catch (IOException e) {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = (json == null ? "OK" : json.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", json == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw new Fail(400, "invalid_request");
        }
    }

    private synchronized void loginById(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] session = accessTokens.get(q.getOrDefault("token", ""));
        boolean valid = session != null && Long.parseLong(session[1]) > System.currentTimeMillis()
                && session[0].equals(q.get("uuid")) && q.containsKey("redirect");
        if (valid) {
            ex.getResponseHeaders().set("Location", q.get("redirect"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else {
            send(ex, 401, null);
        }
    }

    // ---- API ----

    private JSONObject route(String call, Map<String, String> q, JSONObject body, String auth) throws JSONException {
        switch (call) {
            case "POST login/uuid":
                return login(body.optString("uuid"));
            case "POST token/refresh":
                return refresh(body.optString("refresh_token"));
            case "GET config/urls":
                return seed.getJSONObject("urlRules");
            case "GET GetRssInformation":
                return rss();
            default:
                break;
        }
        Member m = member(auth);
        switch (call) {
            case "GET point/info":
                return pointInfo(m);
            case "GET point/history":
                return history(m, q);
            case "GET campaigns":
                return campaigns(m, q.get("flag"));
            case "GET login/history":
                return loginHistory(m);
            case "GET notices":
                return notices(card(m, q), null);
            case "GET notices/detail":
                return notices(card(m, q), q.get("id"));
            case "POST notices/read":
                notices(card(m, q), q.get("id"));
                m.read.add(q.get("id"));
                return new JSONObject().put("id", q.get("id")).put("isRead", true);
            case "GET device/groups":
                return groups(card(m, q), q.get("uuid"));
            case "POST device":
                if (body.optString("uuid").isEmpty()) throw new Fail(400, "invalid_request");
                card(m, q).devices.add(body.getString("uuid"));
                return new JSONObject().put("uuid", body.getString("uuid")).put("registered", true);
            default:
                throw new Fail(404, "not_found");
        }
    }

    private JSONObject issueTokens(String membersId) throws JSONException {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, new String[]{membersId, String.valueOf(System.currentTimeMillis() + expiresIn * 1000L)});
        refreshTokens.put(refresh, membersId);
        return new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", expiresIn).put("refresh_token", refresh);
    }

    private JSONObject login(String uuid) throws JSONException {
        for (Member m : members.values()) {
            if (m.card.getString("Uuid").equals(uuid)) {
                return issueTokens(m.card.getString("MembersId")).put("MembersId", m.card.getString("MembersId"))
                        .put("SerialNumber", m.card.getString("SerialNumber"))
                        .put("WaonNumber", m.card.optString("WaonNumber"));
            }
        }
        throw new Fail(400, "invalid_uuid");
    }

    /** The used refresh token is replaced by a new one. */
    private JSONObject refresh(String token) throws JSONException {
        String membersId = refreshTokens.remove(token);
        if (membersId == null) throw new Fail(400, "invalid_refresh_token");
        return issueTokens(membersId);
    }

    private Member member(String auth) {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String[] session = accessTokens.get(token);
        if (session == null || Long.parseLong(session[1]) <= System.currentTimeMillis()) {
            throw new Fail(401, "invalid_access_token");
        }
        return members.get(session[0]);
    }

    /** The card named by the query must be the signed-in member's. */
    private static Member card(Member m, Map<String, String> q) throws JSONException {
        if (!m.card.getString("MembersId").equals(q.get("membersId"))
                || !m.card.getString("SerialNumber").equals(q.get("serialNumber"))) {
            throw new Fail(403, "forbidden");
        }
        return m;
    }

    private JSONObject pointInfo(Member m) throws JSONException {
        int today = ymd(LocalDate.now(JST));
        long expireDate = 0;
        int expirePoint = 0, monthExpirePoint = 0;
        for (JSONObject r : m.history) {
            long expire = r.getLong("ExpireDate");
            int point = r.getInt("Point");
            if (point <= 0 || expire < today) continue;
            if (expire / 100 == today / 100) monthExpirePoint += point;
            if (expireDate == 0 || expire < expireDate) {
                expireDate = expire;
                expirePoint = 0;
            }
            if (expire == expireDate) expirePoint += point;
        }
        JSONObject c = m.card;
        return new JSONObject().put("NameKanji", c.getString("NameKanji"))
                .put("UsablePoint", m.normalPoint + m.limitedPoint)
                .put("MembersExchangeStatus", c.getString("MembersExchangeStatus"))
                .put("ExpireDate", expireDate).put("ExpirePoint", expirePoint).put("MonthExpirePoint", monthExpirePoint)
                .put("NormalPoint", m.normalPoint).put("LimitedPoint", m.limitedPoint)
                .put("LoginId", c.getString("LoginId")).put("BillingUpdateDate", c.getString("BillingUpdateDate"));
    }

    private JSONObject history(Member m, Map<String, String> q) throws JSONException {
        int start, count, from, to;
        try {
            start = Integer.parseInt(q.getOrDefault("start", "0"));
            count = Integer.parseInt(q.getOrDefault("count", "10"));
            from = Integer.parseInt(q.getOrDefault("fromYYYYMM", "0"));
            to = Integer.parseInt(q.getOrDefault("toYYYYMM", "0"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_parameter");
        }
        String status = q.getOrDefault("status", "ALL");
        String sortKey = Map.of("DATE", "Day", "EXPIRATION", "ExpireDate", "POINT", "Point")
                .get(q.getOrDefault("sortItem", "DATE"));
        String order = q.getOrDefault("order", "DSEC");
        if (sortKey == null || !(status.equals("ALL") || TYPE_LABELS.containsKey(status))
                || !(order.equals("ASC") || order.equals("DSEC")) || start < 0 || count < 0) {
            throw new Fail(400, "invalid_parameter");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : m.history) {
            int month = r.getInt("Day") / 100;
            if ((status.equals("ALL") || status.equals(r.getString("Type")))
                    && (from == 0 || month >= from) && (to == 0 || month <= to)) {
                hits.add(r);
            }
        }
        Comparator<JSONObject> byKey = Comparator.comparingLong(r -> r.optLong(sortKey));
        hits.sort((order.equals("ASC") ? byKey : byKey.reversed())
                .thenComparing(Comparator.comparingInt((JSONObject r) -> r.optInt("Day")).reversed()));
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(hits.size(), start + count); i++) page.put(hits.get(i));
        return new JSONObject().put("PointDetailCount", hits.size()).put("PointDetail", page);
    }

    private JSONObject campaigns(Member m, String flag) throws JSONException {
        String key = "CAMPAIGN_FLAG_TOPPAGE".equals(flag) ? "Top" : "CAMPAIGN_FLAG_STOCKEVENTPAGE".equals(flag) ? "StockEvent" : null;
        if (key == null) throw new Fail(400, "invalid_parameter");
        JSONArray all = seed.getJSONArray("campaigns"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (!c.optBoolean(key)) continue;
            out.put(new JSONObject().put("ImageURL", c.getString("ImageURL")).put("LinkURL", c.getString("LinkURL"))
                    .put("Summary", c.getString("Summary"))
                    .put("Participated", m.participated.contains(c.getString("Id")) ? "1" : "0"));
        }
        return new JSONObject().put("Campaigns", out);
    }

    /**
     * Records today's (JST) login on the first call of the day: ReturnCode "00", FirstLogin 1, and a login bonus of
     * 1 point (5 on every 5th stamp) added to the normal points. Later calls that day: "01". A member without a login
     * id has no stamp sheet: "09", nothing recorded.
     */
    private JSONObject loginHistory(Member m) throws JSONException {
        LocalDate day = LocalDate.now(JST);
        int today = ymd(day);
        String code = "01";
        int granted = 0;
        if (m.card.getString("LoginId").isEmpty()) {
            code = "09";
        } else if (m.loginDates.isEmpty() || m.loginDates.get(0) != today) {
            m.loginDates.add(0, today);
            granted = m.loginDates.size() % 5 == 0 ? 5 : 1;
            m.normalPoint += granted;
            addHistory(m, day, "GET", granted, "ログインボーナス", "", day.plusYears(1));
            code = "00";
        }
        JSONArray dates = new JSONArray();
        for (int d : m.loginDates) dates.put(d);
        return new JSONObject().put("ReturnCode", code).put("GrantedPoint", granted)
                .put("NextLoginCount", 5 - m.loginDates.size() % 5).put("NextGrantPoint", 5)
                .put("WaonNumber", m.card.optString("WaonNumber")).put("FirstLogin", code.equals("00") ? 1 : 0)
                .put("LoginDates", dates);
    }

    /** The list (id == null), or the one notice with that id; isRead is this member's. */
    private JSONObject notices(Member m, String id) throws JSONException {
        JSONArray all = seed.getJSONArray("notices"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            JSONObject notice = new JSONObject().put("id", n.getString("id")).put("title", n.getString("title"))
                    .put("text", n.getString("text")).put("pushDatetime", n.getString("pushDatetime"))
                    .put("isRead", m.read.contains(n.getString("id")));
            if (!n.optString("richTextUrl").isEmpty()) {
                notice.put("richTextContent", new JSONObject().put("url", n.getString("richTextUrl")));
            }
            if (id == null) out.put(notice);
            else if (id.equals(n.getString("id"))) return notice;
        }
        if (id != null) throw new Fail(404, "not_found");
        return new JSONObject().put("data", out);
    }

    private JSONObject groups(Member m, String uuid) throws JSONException {
        if (uuid == null || !m.devices.contains(uuid)) throw new Fail(404, "device_not_registered");
        JSONArray all = seed.getJSONArray("groups"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (m.groups.contains(all.getJSONObject(i).getLong("id"))) out.put(all.getJSONObject(i));
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject rss() throws JSONException {
        JSONArray all = seed.getJSONArray("rss"), items = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            items.put(new JSONObject().put("date", r.getString("date")).put("title", r.getString("title"))
                    .put("url", r.getString("url")));
        }
        return new JSONObject().put("items", items);
    }
}
