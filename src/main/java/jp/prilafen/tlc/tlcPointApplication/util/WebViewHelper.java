/*
 * Wraps a WebView together with its progress bar, pull-to-refresh layout and optional error views.
 * The constructor applies the settings and a user agent carrying an app token, installs
 * PageClient, and wires the refresh gestures. PageClient reports page starts, finishes, errors,
 * auth requests and link taps to the WebViewCallback, and it passes URLs to the AuthCallback. It
 * also refetches page GET requests itself through OkHttp, sending the web view's cookies and the
 * app headers. Whether the page or the error view is shown is handled in setWebContentVisible,
 * using a loadFailed flag that errors set and each page start clears.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.callback.AuthCallback;

public final class WebViewHelper {

    /**
     * Hooks for the screen hosting the WebView. onLoadError and onUrlIntercepted return true to
     * take a case over from the helper.
     */
    public interface WebViewCallback {
        void onPageUrl(String url);

        void onExitUrl(WebView view, String url);

        void onPageLoaded(WebView view, String url, boolean isError);

        void onPageStart(WebView view, String url, Bitmap favicon);

        void onAuthRequest(WebView view, String host, String realm);

        void onShareLink(String url);

        boolean onLoadError(WebView view, int errorCode, String description, String failingUrl);

        boolean onUrlIntercepted(WebView view, String url);
    }

    /**
     * Does nothing and returns false from every boolean hook, so the helper's default handling
     * always runs. Subclasses override only the hooks they need.
     */
    public static class NoOpWebViewCallback implements WebViewCallback {
        @Override
        public void onPageUrl(String url) {}

        @Override
        public void onExitUrl(WebView view, String url) {}

        @Override
        public void onPageLoaded(WebView view, String url, boolean isError) {}

        @Override
        public void onPageStart(WebView view, String url, Bitmap favicon) {}

        @Override
        public void onAuthRequest(WebView view, String host, String realm) {}

        @Override
        public void onShareLink(String url) {}
        @Override
        public boolean onLoadError(WebView view, int errorCode, String description, String failingUrl) {
            return false;
        }

        @Override
        public boolean onUrlIntercepted(WebView view, String url) {
            return false;
        }
    }

    /**
     * The WebViewClient installed by the constructor. It reads and changes the views held by the
     * enclosing helper.
     */
    class PageClient extends WebViewClient {
        /**
         * Set only in onReceivedHttpAuthRequest, so onReceivedError can hide the view only after
         * an auth request has happened.
         */
        private WebView webView;
        /**
         * Set by onReceivedError and showErrorView, and cleared by onPageStarted. onPageFinished
         * and showWebContent check it so that a failed page keeps showing the error view.
         */
        private boolean loadFailed;

        public void onPageFinished(WebView view, String url) {
            if (WebViewHelper.this.progressBar != null) {
                WebViewHelper.this.progressBar.setVisibility(View.GONE);
            }

            if (WebViewHelper.this.swipeRefresh != null) {
                WebViewHelper.this.swipeRefresh.setRefreshing(false);
            }

            // The callback gets loadFailed as isError, so it can tell a failed page from one that
            // loaded.
            if (WebViewHelper.this.callback != null && url != null) {
                Log.d("WebPageHelper", "page finished: " + url);
                WebViewHelper.this.callback.onPageLoaded(view, url, this.loadFailed);
            }

            // A failed page is not made visible here, so the error view set by onReceivedError
            // stays up.
            if (!this.loadFailed) {
                WebViewHelper.this.setWebContentVisible(true);
            }
            // The listener is told even when url is null.
            if (WebViewHelper.this.pageListener != null) {
                WebViewHelper.this.pageListener.onMessage(url);
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebPageHelper", "page started: " + url);
            // Each navigation starts out not failed. Otherwise an earlier error would hide the
            // next page.
            this.loadFailed = false;

            // An exit URL goes only to the callback, and the progress bar and address bar are left
            // unchanged.
            if (WebViewHelper.isExitUrl(url)) {
                if (WebViewHelper.this.callback != null) {
                    WebViewHelper.this.callback.onExitUrl(view, url);
                }
                return;
            }
            if (WebViewHelper.this.progressBar != null) {
                WebViewHelper.this.progressBar.setVisibility(View.VISIBLE);
            }
            if (WebViewHelper.this.addressBar != null) {
                WebViewHelper.this.addressBar.setText(url);
            }
            if (WebViewHelper.this.callback != null) {
                WebViewHelper.this.callback.onPageStart(view, url, favicon);
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("WebPageHelper", "onReceivedError: " + failingUrl);
            this.loadFailed = true;
            // When the callback returns true, it has taken the error over, and none of the view
            // changes below happen.
            boolean errorHandled = WebViewHelper.this.callback != null && WebViewHelper.this.callback.onLoadError(view, errorCode, description, failingUrl);
            if (!errorHandled) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // For the login URL, the login error view is shown and the web view is left as it
                // is.
                if (failingUrl.contains("login/byid?uuid")) {
                    if (WebViewHelper.this.loginErrorView != null) {
                        WebViewHelper.this.loginErrorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    WebViewHelper.this.setWebContentVisible(false);
                }

                // For an exit URL, both the web view and the error view are hidden.
                if (WebViewHelper.isExitUrl(failingUrl)) {
                    if (this.webView != null) {
                        this.webView.setVisibility(View.GONE);
                    }
                    if (WebViewHelper.this.errorView != null) {
                        WebViewHelper.this.errorView.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d("WebPageHelper", "onReceivedAuthRequest: " + host);
            // The page area is made visible so the host can put a prompt over it. The handler is
            // stored so that proceedHttpAuth can answer it later.
            WebViewHelper.this.setWebContentVisible(true);
            WebViewHelper.this.authHandler = handler;
            this.webView = view;
            // For this one host, the request is answered at once with fixed credentials, and the
            // callback is still told about it.
            if (host.equals("mypage.example")) {
                handler.proceed("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
            }
            if (WebViewHelper.this.callback != null) {
                WebViewHelper.this.callback.onAuthRequest(view, host, realm);
            }
        }

        /**
         * Refetches every intercepted GET itself with the web view's cookies and the app headers
         * added, e.g. "v1.2.3" for the version and "<device>,android,33" for the device. Returning
         * null on any failure lets the WebView load the request itself.
         */
        private WebResourceResponse fetchWebResponse(WebView view, String urlString) {
            // Declared outside the try so that a response obtained before a later failure can
            // still be closed.
            Response res = null;
            try {
                // Each hop, redirects included, sends the web view's cookies and stores the ones set.
                OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
                    String url = chain.request().url().toString();
                    String cookie = CookieManager.getInstance().getCookie(url);
                    Response hop = chain.proceed(cookie == null ? chain.request()
                            : chain.request().newBuilder().header("Cookie", cookie).build());
                    for (String setCookie : hop.headers("Set-Cookie")) {
                        CookieManager.getInstance().setCookie(url, setCookie);
                    }
                    return hop;
                }).build();
                // A new OkHttpClient is built for each request.
                Request.Builder builder = new Request.Builder();
                builder.url(urlString);
                builder.addHeader("X-App-Version", "v" + PackageUtil.getVersionName());
                builder.addHeader("X-Device", WebViewHelper.deviceName + ",android," + WebViewHelper.sdkVersion);
                // Same agent form as the constructor sets: "; wv" stripped and " tlc-app-android"
                // appended. This runs off the UI thread, so the agent comes from the copy kept on it.
                builder.header("User-Agent", 
                    WebViewHelper.this.userAgent.replace("; wv", "") + " tlc-app-android");

                res = client.newCall(builder.build()).execute();
                ResponseBody body = res.body();
                // Splits the content type into its parts. For example, "text/html;
                // charset=Shift_JIS" gives "text/html" and "Shift_JIS", and a type with no charset
                // falls back to "UTF-8". A body with no content type throws here, and the catch
                // returns null.
                String contentType = body.contentType().type() + "/" + body.contentType().subtype();
                String encoding = body.contentType().charset(StandardCharsets.UTF_8).name();
                // On success the response is not closed, because its body stream is handed to the
                // WebView.
                return new WebResourceResponse(contentType, encoding, body.byteStream());
            }
            catch(Exception ex) {
                if (res != null) {
                    res.close();
                }
                return null; // 失敗時の扱い
            }
        }

        /**
         * API 21+ overload. Both overloads route through fetchWebResponse, so all requests get the
         * same headers, except that here a request other than GET is left to the WebView, which
         * alone has its body.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!"GET".equals(request.getMethod())) {
                return null;
            }
            return this.fetchWebResponse(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return this.fetchWebResponse(view, url);
        }

        /**
         * The page listener is told first. Then the callback is asked for every URL, including
         * those that the share, mail and phone branches handle, but its answer counts only when
         * none of those branches apply.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (WebViewHelper.this.pageListener != null) {
                WebViewHelper.this.pageListener.onMessage(url);
            }

            boolean result = WebViewHelper.this.callback != null 
                && WebViewHelper.this.callback.onUrlIntercepted(view, url);

            // --- Social Share handling
            if ((url.contains("https://social-plugins.line.me/lineit/share?") 
                    || url.contains("https://twitter.com/share") 
                    || url.contains("https://www.facebook.com/")) 
                    && WebViewHelper.this.callback != null) {
                
                // Share links go to the callback and do not load in the page. Without a callback,
                // they fall through to the later checks.
                WebViewHelper.this.callback.onShareLink(url);
                return true;
            }

            // --- mailto: handler
            if (url.contains("mailto:")) {
                // Uses contains, so "mailto:" anywhere in the URL opens the mail app. With no mail
                // app the link does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            // --- telephone dialer
            if (url.startsWith("tel:")) {
                // Opens the dialer with the number filled in, leaving the user to place the call.
                // With no dialer the link does nothing.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            // --- default
            if (result) {
                // The callback has handled this URL, so the WebView does not load it.
                return true;
            }

            // The default returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Only an exact match counts. The same URL with a query string added is not an exit URL.
     */
    private static final List<String> exitUrls = Collections.singletonList("tlcpointapplication://exitweb");
    /**
     * Read once when the class loads, then sent in the X-Device header of each intercepted
     * request.
     */
    private static final String deviceName = PackageUtil.getDeviceName();

    private static final String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    private EditText addressBar;
    private HttpAuthHandler authHandler;
    private WebViewCallback callback;
    private AuthCallback pageListener;
    private PageClient pageClient;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    // The agent as last set on the UI thread, for requests intercepted on a background thread.
    private volatile String userAgent;
    private View errorView;
    private View loginErrorView;
    /**
     * Starts as true. setRefreshEnabled turns both the gesture and this touch filter on or off.
     */
    private boolean refreshEnabled = true;

    public static boolean isExitUrl(String url) {
        // Exact string match against the list, so a null url gives false.
        return exitUrls.contains(url);
    }

    private void reload() {
        this.webView.reload();
    }

    private boolean isTouchBlocked(View view, MotionEvent event) {
        // Returning true uses up the touch before the refresh layout sees it, so pull-to-refresh
        // cannot start while it is disabled. The arguments are not used.
        return !this.refreshEnabled;
    }

    private void showWebContent() {
        // Runs 20 ms after retryLoad. If the reload has already failed by then, the error view
        // stays up.
        if (this.pageClient.loadFailed) {
            return;
        }
        if (this.webView != null) {
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the error view right away but keeps the page invisible until the reload has had 20 ms
     * to report an error. This way a page that fails again does not flash on screen.
     */
    private void retryLoad(View v) {
        this.webView.reload();
        setWebContentVisible(true);
        this.webView.setVisibility(View.INVISIBLE);
        // 0x14 is a delay of 20 milliseconds.
        v.postDelayed(() -> showWebContent(), 0x14);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public WebViewHelper(WebView webView, ProgressBar progressBar, SwipeRefreshLayout swipeRefreshLayout) {
        // The range 0 to 100 matches the progress values that WebChromeClient reports. A null
        // progress bar leaves the field unset, and the progress updates below then skip it.
        if (progressBar != null) {
            this.progressBar = progressBar;
            this.progressBar.setProgress(0);
            this.progressBar.setMax(100);
        }
        this.swipeRefresh = swipeRefreshLayout;
        this.webView = webView;

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // Every load goes to the network and the cache is not used.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // For example, "...(Linux; Android 13; wv) ..." becomes "...(Linux; Android 13) ...
        // tlc-app-android". The result is copied into userAgent for requests intercepted off the
        // UI thread.
        settings.setUserAgentString(settings.getUserAgentString().replace("; wv", "") + " tlc-app-android");
        this.userAgent = settings.getUserAgentString();

        this.pageClient = new PageClient();
        webView.setWebViewClient(this.pageClient);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (WebViewHelper.this.progressBar != null) {
                    WebViewHelper.this.progressBar.setProgress(newProgress);
                }
            }
        });

        if (this.swipeRefresh != null) {
            // A pull gesture reloads the current page. onPageFinished then turns the spinner off.
            this.swipeRefresh.setOnRefreshListener(() -> reload());
            this.swipeRefresh.setOnTouchListener((v, event) -> isTouchBlocked(v, event));
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Also turns off the refresh layout itself, and isTouchBlocked then stops touches from
     * reaching it.
     */
    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setEnabled(enabled);
        }
    }

    /**
     * Does nothing unless both the error view and the web view are set. INVISIBLE, rather than
     * GONE, keeps the web view's layout space while the error view is shown.
     */
    private void setWebContentVisible(boolean visible) {
        if (this.errorView != null && this.webView != null) {
            if (this.loginErrorView != null) {
                this.loginErrorView.setVisibility(View.GONE);
            }
            this.errorView.setVisibility(visible ? View.GONE : View.VISIBLE);
            this.webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setLoginErrorView(View view) {
        this.loginErrorView = view;
    }

    /**
     * Marks the page as failed so that onPageFinished and retryLoad leave the error view in place
     * until the next page starts.
     */
    public void showErrorView() {
        this.pageClient.loadFailed = true;
        this.setWebContentVisible(false);
    }

    /**
     * WebStorage and CookieManager are shared by the whole process, so this clears data for every
     * WebView in the app, not just this one. removeAllCookies with a null callback runs in the
     * background, and flush writes the cookie store to disk.
     */
    public void clearWebData() {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();
    }

    /**
     * Returns false when there is no history, so the caller can handle the back action itself.
     */
    public boolean goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return false;
    }

    public void loadUrl(String url) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(false);
        }

        if (url == null) {
            // A null url shows a blank page and leaves the user agent unchanged.
            webView.loadUrl("about:blank");
        }
        else {
            // The login URL gets the logout token and every other URL the normal one. The longer
            // token is stripped first because "tlc-app-android" is a prefix of it; the other order
            // would leave "-logout" behind. Each goes with the space before it, which is added back.
            String suffix = url.equals("https://points.example/point_service/user/login/") ? "tlc-app-android-logout" : "tlc-app-android";
            String userAgent = webView.getSettings().getUserAgentString()
                .replace("; wv", "")
                .replace(" tlc-app-android-logout", "")
                .replace(" tlc-app-android", "") 
                + " " + suffix;

            // The new agent is also copied to the field that intercepted requests read on a
            // background thread.
            webView.getSettings().setUserAgentString(userAgent);
            this.userAgent = userAgent;
            Log.d("User-agent-TEST===", webView.getSettings().getUserAgentString());

            String trimmed = url.trim();
            // Full web URLs load as given, after trimming. If the text is neither a web URL, an
            // asset file nor a bare host, it is shown as escaped text. For example, "a<b" appears
            // literally on a blank page.
            if (Patterns.WEB_URL.matcher(trimmed).matches()) {
                webView.loadUrl(trimmed);
            }
            else {
                Pattern assetUrlPattern = Pattern.compile("^file:///android_asset.");
                if (assetUrlPattern.matcher(trimmed).find()) {
                    webView.loadUrl(trimmed);
                }
                else {
                    Matcher hostMatcher = Patterns.DOMAIN_NAME.matcher(trimmed);
                    if (hostMatcher.matches()) {
                        webView.loadUrl("http://" + trimmed);
                    } else {
                        String html = "<html> <body> " + TextUtils.htmlEncode(trimmed) + "</body> </html>";
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    }
                }
            }
        }
    }

    /**
     * Answers the last auth request that PageClient stored. It does nothing if no request has been
     * seen.
     */
    public void proceedHttpAuth(String user, String pass) {
        if (this.authHandler != null) {
            this.authHandler.proceed(user, pass);
        }
    }

    public void setCallback(WebViewCallback cb) {
        this.callback = cb;
    }

    /**
     * Also hides the login error view, and it wires the view's reload button, if there is one, to
     * retryLoad.
     */
    public void setErrorView(View view) {
        this.errorView = view;
        if (this.loginErrorView != null) {
            this.loginErrorView.setVisibility(View.GONE);
        }
        if (view != null) {
            View reloadBtn = view.findViewById(R.id.reloadBtn);
            if (reloadBtn != null) {
                reloadBtn.setOnClickListener(btn -> retryLoad(btn));
            }
        }
    }
}
