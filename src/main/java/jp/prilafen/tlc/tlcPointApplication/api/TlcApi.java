/*
 * Wraps each member endpoint in one static method that names a path, an optional body, the query
 * pairs and how to parse the JSON answer, and passes them to send. send builds the URL on
 * getBaseUrl, adds the bearer token for signed-in calls and enqueues the call. dispatch then turns
 * the response into either a parsed model for the typed callback or an error code and message. The
 * access token is read when a request is built, so a refresh must finish before calls that need
 * the new token are made. fetchUrlsConfig also writes preferences and clears ConfigFetcher's
 * inProgress flag on both outcomes.
 */
package jp.prilafen.tlc.tlcPointApplication.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.callback.ResponseCallback;
import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.ApiError;
import jp.prilafen.tlc.tlcPointApplication.model.CampaignList;
import jp.prilafen.tlc.tlcPointApplication.model.DeviceInfoBuilder;
import jp.prilafen.tlc.tlcPointApplication.model.InformationList;
import jp.prilafen.tlc.tlcPointApplication.model.LoginHistoryInfo;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.model.PointHistoryList;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.ConfigFetcher;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the member API.
 * <p>
 * Every call is asynchronous through HttpClientHolder's OkHttp client, so callbacks arrive on
 * OkHttp's thread, not the UI thread. onError receives the HTTP status, or -1 on a timeout or
 * network failure, with the server's error code (JSON {"error": code}) as the message.
 * Member calls send the access token as "Authorization: Bearer".
 */
public class TlcApi {

    /**
     * Content type of the small JSON bodies built by jsonBody.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Hosts of the member pages; auto-login applies to their URLs.
     */
    private static final List<String> LOGIN_HOSTS = Arrays.asList("points.example", "acme.example", "service.example");

    /**
     * The query values for these enums are their name() strings, so renaming a constant changes
     * what the server receives.
     */
    public enum PointStatus { ALL, GET, PERIOD, EXCHANGE, LOST }

    public enum SortItem { DATE, EXPIRATION, POINT }

    public enum SortOrder { ASC, DSEC }

    public enum CampaignFlag { CAMPAIGN_FLAG_TOPPAGE, CAMPAIGN_FLAG_STOCKEVENTPAGE }

    public interface AuthCallback {
        void onSuccess(AccessToken accessToken, MemberCard memberCard);
        void onError(int code, String message);
    }

    public interface TokenRefreshCallback {
        void onSuccess(AccessToken accessToken);
        void onError(int code, String message);
    }

    public interface PointInfoCallback {
        void onSuccess(PointInfo pointInfo);
        void onError(int code, String message);
    }

    public interface PointExchangeCallback {
        void onSuccess(PointHistoryList list);
        void onError(int code, String message);
    }

    public interface CampaignListCallback {
        void onSuccess(CampaignList campaignList);
        void onError(int code, String message);
    }

    public interface LoginHistoryCallback {
        void onSuccess(LoginHistoryInfo loginHistory);
        void onError(int code, String message);
    }

    public interface NotificationListCallback {
        void onSuccess(InformationList list);
        void onError(int code, String message);
    }

    public interface NotificationDetailCallback {
        void onSuccess(Announcement announcement);
        void onError(int code, String message);
    }

    public interface MarkReadCallback {
        void onSuccess();
        void onError(int code, String message);
    }

    public interface DestinationGroupsCallback {
        void onSuccess(ApiError groups);
        void onError(int code, String message);
    }

    public interface DeviceInfoCallback {
        void onSuccess(JSONObject json);
        void onError(int code, String message);
    }

    /**
     * Lets send take any typed callback's onError as a method reference.
     */
    private interface ErrorHandler {
        void onError(int code, String message);
    }

    /**
     * The parsing step handed to dispatch. A JSONException thrown here is reported as
     * invalid_response and is not passed on as an exception.
     */
    private interface JsonHandler {
        void onJson(JSONObject json) throws JSONException;
    }

    public static String getBaseUrl() {
        // The system property, when set, replaces the default base. Paths are appended by plain
        // concatenation, so the base must end with a slash: a base ending in "api" plus
        // "login/uuid" gives "apilogin/uuid".
        return System.getProperty("tlc.api.base", "https://app.example/api/");
    }

    /**
     * Signs the member in with the login page's uuid. One answer carries both the tokens and the card.
     */
    public static void loginWithUuid(String uuid, AuthCallback callback) {
        // Sent without a bearer header, since no token exists yet. Both models are parsed from the
        // same JSON object.
        send("POST", "login/uuid", jsonBody("uuid", uuid), false, callback::onError,
                json -> callback.onSuccess(AccessToken.fromJson(json), MemberCard.fromJson(json)));
    }

    /**
     * Renews the tokens with the stored refresh token.
     */
    public static void refreshToken(TokenRefreshCallback callback) {
        // The refresh token is read at the moment of the call, and the request carries no bearer
        // header.
        send("POST", "token/refresh", jsonBody("refresh_token", TokenManager.getInstance().getRefreshToken()), false,
                callback::onError, json -> callback.onSuccess(AccessToken.fromJson(json)));
    }

    public static void getPointInfo(PointInfoCallback callback) {
        send("GET", "point/info", null, true, callback::onError, json -> callback.onSuccess(PointInfo.fromJson(json)));
    }

    public static void getPointExchangeHistory(int start, int count, PointStatus status, SortItem sortItem,
                                               SortOrder order, int fromYYYYMM, int toYYYYMM,
                                               PointExchangeCallback callback) {
        // Numbers and enum names go out as strings, so start 0, count 20 and PointStatus.ALL
        // become start=0&count=20&status=ALL.
        send("GET", "point/history", null, true, callback::onError,
                json -> callback.onSuccess(PointHistoryList.fromJson(json)),
                "start", String.valueOf(start), "count", String.valueOf(count), "status", status.name(),
                "sortItem", sortItem.name(), "order", order.name(),
                "fromYYYYMM", String.valueOf(fromYYYYMM), "toYYYYMM", String.valueOf(toYYYYMM));
    }

    public static void getCampaignList(CampaignFlag flag, CampaignListCallback callback) {
        send("GET", "campaigns", null, true, callback::onError,
                json -> callback.onSuccess(CampaignList.fromJson(json)), "flag", flag.name());
    }

    /**
     * Gets the login history (stamps). The server records today's login on the first call of the day.
     */
    public static void getLoginHistory(LoginHistoryCallback callback) {
        send("GET", "login/history", null, true, callback::onError,
                json -> callback.onSuccess(LoginHistoryInfo.fromJson(json)));
    }

    public static void getNotificationList(MemberCard card, NotificationListCallback callback) {
        // card must not be null; its membersId and serialNumber name the member in the query.
        send("GET", "notices", null, true, callback::onError,
                json -> callback.onSuccess(InformationList.fromJson(json)),
                "membersId", card.membersId, "serialNumber", card.serialNumber);
    }

    public static void getNotificationDetail(MemberCard card, String id, NotificationDetailCallback callback) {
        send("GET", "notices/detail", null, true, callback::onError,
                json -> callback.onSuccess(Announcement.fromJson(json)),
                "membersId", card.membersId, "serialNumber", card.serialNumber, "id", id);
    }

    public static void markNotificationRead(MemberCard card, Announcement announcement, MarkReadCallback callback) {
        // OkHttp requires a body for POST, so an empty one without a content type is sent and the
        // notice is named only in the query. Any 2xx JSON object counts as success.
        send("POST", "notices/read", RequestBody.create(null, new byte[0]), true, callback::onError,
                json -> callback.onSuccess(),
                "membersId", card.membersId, "serialNumber", card.serialNumber, "id", announcement.id);
    }

    /**
     * Gets this device's notification groups. 404 means the device is not registered yet.
     */
    public static void getDestinationGroups(MemberCard card, DestinationGroupsCallback callback) {
        // This device's installation id goes as uuid.
        send("GET", "device/groups", null, true, callback::onError,
                json -> callback.onSuccess(ApiError.fromJson(json)),
                "membersId", card.membersId, "serialNumber", card.serialNumber,
                "uuid", DeviceInfoBuilder.getInstallationId(App.getAppContext()));
    }

    /**
     * Registers the device information (the JSON that NotificationHelper builds).
     */
    public static void sendDeviceInfo(String membersId, String serialNumber, RequestBody body, DeviceInfoCallback callback) {
        // body is sent as the caller built it, and the raw JSON answer is passed on unparsed.
        send("POST", "device", body, true, callback::onError, callback::onSuccess,
                "membersId", membersId, "serialNumber", serialNumber);
    }

    /**
     * Gets the in-app browser's URL rules and stores them as the S3 path does before handing them on.
     * Either outcome ends ConfigFetcher's API fetch.
     */
    public static void fetchUrlsConfig(ResponseCallback callback) {
        send("GET", "config/urls", null, false, (code, message) -> {
            // inProgress is cleared before the callback runs on both paths, so the flag is already
            // down when the caller reacts.
            ConfigFetcher.getInstance(App.getAppContext()).inProgress = false;
            callback.onError(code, message);
        }, json -> {
            // If fromJson throws a JSONException, dispatch routes it to the error lambda above, so
            // inProgress is cleared on that path too.
            ScreenUrlRules rules = ScreenUrlRules.fromJson(json);
            AppPreferences.saveBrowserInAppUrls(rules);
            ConfigFetcher.getInstance(App.getAppContext()).inProgress = false;
            callback.onResponse(rules);
        });
    }

    /**
     * The URL that logs the WebView in by token and then opens url. A failed load of it shows the
     * login error view (WebViewHelper matches "login/byid?uuid").
     */
    public static String buildLoginByTokenUrl(String url, MemberCard card) {
        // addQueryParameter encodes each value, so the redirect URL's own ? and & stay inside the
        // redirect parameter. The member's membersId travels as uuid.
        return HttpUrl.get(getBaseUrl() + "login/byid").newBuilder()
                .addQueryParameter("uuid", card.membersId)
                .addQueryParameter("token", TokenManager.getInstance().getAccessToken())
                .addQueryParameter("redirect", url)
                .build().toString();
    }

    /**
     * true: the URL is a member page, so it is opened after a token login.
     */
    public static boolean isLoginHostUrl(String url) {
        // A null or unparsable URL gives false. The host must equal a listed host exactly, so a
        // subdomain of one does not match.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        return httpUrl != null && LOGIN_HOSTS.contains(httpUrl.host());
    }

    private static RequestBody jsonBody(String key, String value) {
        // JSONObject.quote escapes both strings, so a value holding a quote still gives valid
        // JSON.
        return RequestBody.create(JSON, "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}");
    }

    /**
     * Sends method to getBaseUrl() + path with the query given as name/value pairs, and hands the
     * answer to dispatch. signedIn adds the access token.
     */
    private static void send(String method, String path, RequestBody body, boolean signedIn,
                             ErrorHandler onError, JsonHandler onJson, String... query) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, on the caller's thread,
        // before any callback runs.
        HttpUrl.Builder url = HttpUrl.get(getBaseUrl() + path).newBuilder();
        // Pairs are read two at a time. A trailing name without a value is dropped, so three
        // strings send only the first pair.
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        // OkHttp's method() rejects a body on GET and a null body on POST; the callers above keep
        // to that.
        Request.Builder request = new Request.Builder().url(url.build()).method(method, body);
        if (signedIn) {
            request.header("Authorization", "Bearer " + TokenManager.getInstance().getAccessToken());
        }
        HttpClientHolder.getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1 marks a failure with no HTTP answer. String.valueOf turns a null exception
                // message into the text "null".
                onError.onError(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                dispatch(response, onError, onJson);
            }
        });
    }

    /**
     * A 2xx JSON object goes to onJson. Otherwise onError gets the status and the "error" code of
     * the answer (the reason phrase when it has none); an unreadable body gives -1.
     */
    private static void dispatch(Response response, ErrorHandler onError, JsonHandler onJson) {
        JSONObject json;
        // try-with-resources closes the body on every path, including the early return.
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            // An empty body reads as {}, so a 204 or an empty 200 reaches onJson with an empty
            // object.
            json = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (IOException e) {
            onError.onError(-1, String.valueOf(e.getMessage()));
            return;
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an array or an HTML page, is kept as null
            // and handled below by its status.
            json = null;
        }
        if (!response.isSuccessful()) {
            // For example, 400 with {"error":"x"} gives (400, "x"), while 500 with an HTML page
            // gives (500, reason phrase).
            onError.onError(response.code(), json == null ? response.message() : json.optString("error", response.message()));
            return;
        }
        try {
            // A 2xx answer that is not a JSON object is reported as invalid_response with its 2xx
            // status.
            if (json == null) throw new JSONException("not a JSON object");
            onJson.onJson(json);
        } catch (JSONException e) {
            // This also catches a JSONException from the handler's parsing, so a failing fromJson
            // reaches onError instead of escaping on OkHttp's thread.
            onError.onError(response.code(), "invalid_response");
        }
    }
}
