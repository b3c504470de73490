/*
 * Shows one announcement and reports it as read. onCreateView takes the Announcement and a
 * from-notification flag from the arguments. When opened from a notification it asks the API for
 * the detail and renders the reply; otherwise it renders the passed announcement directly.
 * Rendering shows either plain text with tappable links in a scroll view or a rich-text URL in a
 * WebView, and links from either path open in a WebViewFragment on the back stack. A failed fetch
 * sends message 1 after two seconds, and onMessage then leaves the screen.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.DateUtil;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;

/**
 * お知らせ詳細画面
 */
public class InformationDetailFragment extends AuthenticatedFragment2 {

    private static final String TAG = InformationDetailFragment.class.getSimpleName();

    private Announcement information;
    /**
     * Decides both where the content comes from and where a failed fetch returns to (see
     * onMessage).
     */
    private boolean fromNotification = false;
    /**
     * Set when the WebView finishes a page; until then handleUrl opens nothing.
     */
    private boolean pageLoaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_information_detail;
    }

    @Override
    protected String getTitle() {
        return "お知らせ詳細";
    }

    /**
     * onCreateView reads the arguments back under the keys "InformationDetail" and
     * "isFromNotification", which must match the ones used here; the Announcement is stored as a
     * Serializable.
     */
    public static InformationDetailFragment newInstance(Announcement information, boolean fromNotification) {
        InformationDetailFragment fragment = new InformationDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("InformationDetail", information);
        args.putBoolean("isFromNotification", fromNotification);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * LinkMovementMethod variant that sends URLSpan taps to a listener instead of the span's own
     * handling; other clickable spans, or any span when no listener is set, still run their own
     * onClick.
     */
    public static class UrlClickMovementMethod extends LinkMovementMethod {
        public interface OnUrlClickListener {
            void onUrlClick(TextView widget, Uri uri);
        }

        OnUrlClickListener listener = null;

        public UrlClickMovementMethod() {
        }

        public void setLinkListener(OnUrlClickListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Maps the touch point into layout coordinates by subtracting padding and adding
                // scroll; for example, a tap at x=120 with 16 px left padding and scrollX 0 lands
                // at x=104.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                // Character offset under the touch; getSpans with start and end both at off
                // returns the spans that cover that one position.
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // Only the up event opens a link; the down event just highlights the span, so
                    // the press is visible before release acts on it.
                    if (action == MotionEvent.ACTION_UP) {
                        if (link[0] instanceof URLSpan && listener != null) {
                            Uri uri = Uri.parse(((URLSpan) link[0]).getURL());
                            listener.onUrlClick(widget, uri);
                        } else {
                            link[0].onClick(widget);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    // Consuming the event keeps the superclass from also handling a touch on a
                    // link.
                    return true;
                } else {
                    // A touch outside any link clears a highlight left by an earlier down event.
                    Selection.removeSelection(buffer);
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * Posted from onCreateView with a 2000 ms delay; both callbacks only log, and the local isRead
     * flag is not changed here.
     */
    private void markAsRead() {
        // Only announcements whose isRead flag is false are reported to the API.
        if (information != null && !information.isRead) {
            TlcApi.markNotificationRead(AppDataManager.getInstance().getMemberCard(), information, new TlcApi.MarkReadCallback() {
                @Override
                public void onError(int errorCode, String message) {
                    AppLog.logError(TAG, "RestApi.changeInformationReadStatus() failed error:" + message);
                }

                @Override
                public void onSuccess() {
                    AppLog.logWarning(TAG, "RestApi.changeInformationReadStatus() success");
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            information = (Announcement) args.getSerializable("InformationDetail");
            fromNotification = args.getBoolean("isFromNotification", false);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        notifyDismiss();
        notifyComplete();
        notifyOpen();
        notifyDialogDismiss();
        setActivityTitle(R.string.fragment_information_detail_title);

        // 通知からの遷移かどうかで表示内容取得先を切り替えるための処理
        // APP内の一覧画面からの遷移のケース：引き継がれた情報元で表示を行う
        // プッシュ通知からの場合：お知らせ詳細APIにより情報取得して表示を行う
        if (fromNotification) {
            fetchInformation();
        } else {
            showInformation(information);
        }
        // Reads information.id, so the arguments need a non-null Announcement; the same id names
        // the system notification that is cancelled.
        NotificationHelper.cancelNotification(App.getAppContext(), information.id);
        new Handler(Looper.getMainLooper()).postDelayed(() -> markAsRead(), 2000);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notifyRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // On API 21 and lower the content is loaded again each time onResume runs, before
        // super.onResume.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (fromNotification) {
                fetchInformation();
            } else {
                showInformation(information);
            }
        }
        super.onResume();
    }

    @Override
    public void onMessage(Message msg) {
        // Message 1 comes from the failed-fetch path; it goes to showMain when opened from a
        // notification and showInformationList otherwise.
        if (msg.what == 1) {
            if (fromNotification) {
                showMain();
            } else {
                showInformationList();
            }
        }
    }

    /**
     * Back always returns to the information list, even for a screen opened from a notification,
     * unlike the failure path in onMessage.
     */
    @Override
    public void onBackPressed(int code) {
        showInformationList();
    }

    /**
     * The URL also serves as the new screen's name; adding the transaction to the back stack lets
     * back return to this detail screen.
     */
    private void openInternalLink(TextView widget, Uri uri) {
        WebViewFragment webViewFragment = WebViewFragment.newInstance(uri.toString(), uri.toString(), "banner-event,banner-top,information-detail");
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack("InformationDetailWebView");
        fragmentTransaction.replace(R.id.realtabcontent, webViewFragment);
        fragmentTransaction.commit();
    }

    /**
     * The progress shown here is hidden by showInformation on the text path, by onPageFinished on
     * the web path, or by finishLoading after a failure. Only information.id is sent to the API.
     */
    private void fetchInformation() {
        showProgress();
        TlcApi.getNotificationDetail(AppDataManager.getInstance().getMemberCard(), information.id, callback);
    }

    private void showInformation(Announcement info) {
        TextView subject = rootView.findViewById(R.id.subject);
        subject.setText(info.title);
        TextView date = rootView.findViewById(R.id.date);
        // pushDatetime holds a UTC ISO-8601 timestamp, which DateUtil turns into a local date for
        // display.
        date.setText(DateUtil.utcIso8601ToLocalDate(info.pushDatetime));
        ScrollView scrollView = rootView.findViewById(R.id.scroll);
        WebView webView = rootView.findViewById(R.id.web);

        // An empty info.richTextUrl shows info.text as text in the scroll view; any other value is
        // loaded as a URL in the web view.
        if ("".equals(info.richTextUrl)) {
            scrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            TextView content = rootView.findViewById(R.id.content);
            content.setText(info.text);
            // The match filter accepts every WEB_URL match and only logs it, so each URL found in
            // the text becomes a link.
            Linkify.addLinks(content, Patterns.WEB_URL, null, new Linkify.MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    String text = s.subSequence(start, end).toString();
                    AppLog.logDebug(TAG, "Information has a link:" + text);

                    return true;
                }
            }, null);
            UrlClickMovementMethod linkMovement = new UrlClickMovementMethod();
            // URLSpan taps in the plain text go to openInternalLink and open inside the app.
            linkMovement.setLinkListener((widget, uri) -> openInternalLink(widget, uri));

            content.setMovementMethod(linkMovement);
            hideProgress();
        } else {
            scrollView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            WebSettings wvSettings = webView.getSettings();
            wvSettings.setJavaScriptEnabled(true);
            String ua = wvSettings.getUserAgentString();
            // Drops the "; wv" part from the default user agent and appends " tlc-app-android".
            wvSettings.setUserAgentString(ua.replace("; wv", "") + " tlc-app-android");

            WebViewClient wbClient = new WebViewClient() {
                // Always returns true, so the WebView never follows a URL it asks about; a URL
                // opens in a new WebViewFragment only once pageLoaded is set.
                protected boolean handleUrl(String url) {
                    if (pageLoaded) {

                        WebViewFragment webViewFragment = WebViewFragment.newInstance(url , url, "banner-event,banner-top,information-detail");
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.addToBackStack("InformationDetailWebView");
                        fragmentTransaction.replace(R.id.realtabcontent, webViewFragment);
                        fragmentTransaction.commit();
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pageLoaded = true;
                    hideProgress();
                }

                // Both overloads go through handleUrl; the platform calls the WebResourceRequest
                // form on API 24 and later and the String form on older versions.
                @TargetApi(24)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(Uri.parse(url).toString());
                }
            };
            webView.setWebViewClient(wbClient);
            webView.loadUrl(info.richTextUrl);
        }
    }

    /**
     * Both results go to the UI thread through runOnUi before any view is touched.
     */
    private TlcApi.NotificationDetailCallback callback = new TlcApi.NotificationDetailCallback() {

        @Override
        public void onError(int errorCode, String message) {
            runOnUi(() -> scheduleFinish());
        }

        @Override
        public void onSuccess(Announcement info) {
            runOnUi(() -> showInformationFromCallback(info));
        }

        private void showInformationFromCallback(Announcement info) {
            InformationDetailFragment.this.showInformation(info);
        }

        private void scheduleFinish() {
            // On failure the progress stays up for 2000 ms; then finishLoading hides it and sends
            // message 1 to onMessage.
            new Handler(Looper.getMainLooper()).postDelayed(() -> finishLoading(), 2000);
        }

        private void finishLoading() {
            hideProgress();
            sendMessage(1);
        }
    };
}
