/*
 * Hosts a WebView screen whose URL, origin label, screen name and auto-login flag come from the
 * arguments built by newInstance. onViewCreated wires a WebViewHelper to webViewListener, then
 * either runs a token login (runWithToken, then buildLoginByTokenUrl, then loadUrl) or checks the
 * URL against ScreenUrlRules. Allowed URLs go to openInBrowser and the screen leaves through
 * reloadOrGoHome; all other URLs load in the WebView. The same check runs on every intercepted
 * navigation, and HTTP auth prompts go through a login dialog whose outcome arrives in onMessage
 * or onNegative.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.dialog.WebLoginDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.util.WebViewHelper;

public class WebViewFragment2 extends AuthenticatedFragment2 {
  protected WebViewHelper webViewController;
  private ScreenUrlRules urlChecker = new ScreenUrlRules();
  /**
   * Latest result of the URL rule check; true means a URL is routed through onPageUrl instead of
   * the WebView.
   */
  private boolean handledInApp = false;
  /**
   * Overwritten from extra_from_screen in onViewCreated, which may make it null; reloadOrGoHome
   * calls equals on the literal, so a null value takes the showMain branch.
   */
  private String fromScreen = "ログイン後トップ";
  private WebViewHelper.WebViewCallback webViewListener = new WebViewHelper.NoOpWebViewCallback() {
    @Override
    public void onPageUrl(String url) {
      openInBrowser(url);
      reloadOrGoHome();
    }

    @Override
    public void onExitUrl(WebView view, String url) {
      listener.hideProgress();
    }

    @Override
    public void onAuthRequest(WebView view, String host, String realm) {
      WebLoginDialogFragment.show(WebViewFragment2.this, "dialog_authentication_tag", host);
    }

    @Override
    public void onShareLink(String url) {
      super.onShareLink(url);

      // Tries the Chrome launcher component first and, if no such activity exists, falls back to
      // an ACTION_VIEW intent for the URL; nothing is started once the fragment is detached.
      if (getActivity() != null) {
        try {
          Intent chromeIntent = new Intent(Intent.ACTION_MAIN);
          chromeIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
          chromeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          chromeIntent.setData(Uri.parse(url));
          startActivity(chromeIntent);
        } catch (ActivityNotFoundException e) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(url));
          startActivity(browserIntent);
        }
      }

    }

    @Override
    public boolean onUrlIntercepted(WebView view, String url) {
      // Returns true only for URLs the rules allow for this screen, after routing them through
      // onPageUrl, and false for all others.
      handledInApp = urlChecker.isUrlAllowed(getScreenNameConfig(), getTitle(), url);
      if (handledInApp) {
        onPageUrl(url);
      }
      return handledInApp;
    }
  };

  private void loadUrl(String url) {
    if (webViewController == null) {
      return;
    }
    // Returns silently until onViewCreated has built the helper.
    if (!handledInApp) {
      webViewController.loadUrl(url);
    } else {
      webViewListener.onPageUrl(url);
    }
  }

  /**
   * Hides the progress shown by autoLoginAndLoad, then defers the load through runWhenActive.
   */
  private void buildAuthUrlAndLoad(String url) {
    hideProgress();
    String authUrl = TlcApi.buildLoginByTokenUrl(url, AppDataManager.getInstance().getMemberCard());

    runWhenActive(() -> loadUrl(authUrl));
  }

  public static WebViewFragment2 newInstance(String url, String fromScreen, String screenName, boolean loginByToken) {
    Bundle args = new Bundle();
    args.putString("extra_url", url);
    args.putString("extra_from_screen", fromScreen);
    args.putString("extra_screen_name", screenName);
    args.putBoolean("extra_auto_login", loginByToken);
    WebViewFragment2 fragment = new WebViewFragment2();
    fragment.setArguments(args);
    return fragment;
  }

  private void autoLoginAndLoad(String url) {
    showProgress();
    runWithToken(() -> buildAuthUrlAndLoad(url));
  }


  /**
   * Reads extra_screen_name_config, a key newInstance never sets, so arguments built there always
   * yield the empty default.
   */
  protected String getScreenNameConfig() {
    Bundle arguments = getArguments();
    if (arguments != null) {
      return arguments.getString("extra_screen_name_config", "");
    }

    return "";
  }

  @Override
  public void onDestroyView() {
    returnToHome();
    super.onDestroyView();
  }

  /**
   * @param dialogTag        - dialog Tag identity
   * @param resultCode       - result code
   * @param additionalParams - args
   */
  @Override
  public void onMessage(String dialogTag, int resultCode, Object... additionalParams) {
    if ("dialog_authentication_tag".equals(dialogTag)) {
      // Only the sign-in result carries credentials: index 0 is the user name and index 1 the
      // password, which resume the pending HTTP auth.
      if (resultCode == R.id.tvSignIn) {
        String username = (String) additionalParams[0];
        String password = (String) additionalParams[1];
        webViewController.proceedHttpAuth(username, password);
      }
    }
  }

  protected void selectHomeTab() {
    listener.highlightTab(4, true);
  }

  /**
   * @param dialogTag        - dialog Tag identity
   * @param additionalParams - args
   */
  @Override
  public void onNegative(String dialogTag, Object... additionalParams) {
    if ("dialog_authentication_tag".equals(dialogTag)) {
      // Cancelling the login dialog shows the helper's error view in place of the page.
      webViewController.showErrorView();
    }
  }

  protected void reloadOrGoHome() {
    // Coming from that screen keeps the user in place, highlighting tab 4 and hiding progress; any
    // other origin returns to the main screen.
    if ("TLC Pay トップ".equals(fromScreen)) {
      listener.highlightTab(4, true);
      listener.hideProgress();
    } else {
      listener.showMain();
    }

  }

  protected void returnToHome() {
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).removeProgressBar();
    }
    selectTab(4);
    notifyRefresh();
  }

  protected void selectTab(int index) {
    if (listener != null) {
      listener.highlightTab(index, true);
    }
  }

  @Override
  public void onViewCreated(View userView, Bundle savedInstanceState) {
    super.onViewCreated(userView, savedInstanceState);

    prepareWebScreen();
    notifyOpen();
    notifyDialogDismiss();
    selectHomeTab();
    WebView view = userView.findViewById(R.id.webViewId);
    ProgressBar progressBar = null;
    if (getActivity() instanceof MainActivity) {
      progressBar = ((MainActivity) getActivity()).getProgressBar();
    }
    SwipeRefreshLayout swipeRefresh = userView.findViewById(R.id.refreshLayout);
    View errorView = userView.findViewById(R.id.errorLayout);
    View loginError = userView.findViewById(R.id.waitLoginLayout);

    webViewController = new WebViewHelper(view, progressBar, swipeRefresh);
    // All setup happens before any load, and the callback is attached first so the very first
    // navigation is routed through webViewListener.
    webViewController.setRefreshEnabled(false);
    webViewController.clearWebData();
    webViewController.setCallback(webViewListener);
    webViewController.setErrorView(errorView);
    webViewController.setLoginErrorView(loginError);

    Bundle arguments = this.getArguments();
    if (arguments != null) {
      fromScreen = arguments.getString("extra_from_screen");
      String url = arguments.getString("extra_url");
      boolean isAutoLogin = arguments.getBoolean("extra_auto_login");
      // The rule set from AppDataManager replaces the default instance only when arguments exist.
      urlChecker = AppDataManager.getInstance().getBrowserUrls();
      handledInApp = urlChecker.isUrlAllowed(getScreenNameConfig(), getTitle(), url);

      // Token login runs only when auto-login was requested and TlcApi.isLoginHostUrl accepts the
      // URL. Otherwise the routing matches loadUrl, minus its null check.
      if (isAutoLogin && TlcApi.isLoginHostUrl(url)) {
        autoLoginAndLoad(url);
      } else {
        if (!handledInApp) {
          webViewController.loadUrl(url);
        } else {
          webViewListener.onPageUrl(url);
        }
      }
    }
  }

  @Override
  protected String getTitle() {
    Bundle arguments = this.getArguments();
    if (arguments != null) {
      return arguments.getString("extra_screen_name", "");
    }

    return "";
  }

  /**
   * position selected
   * @param position - selected position
   * */
  @Override
  public void onPositionSelected(int position) {
    selectTab(position);
  }

  @Override
  public void onBackPressed(int code) {
    // Code 0 leaves at once; otherwise the WebView steps back through its history and leaves only
    // when goBack reports no history.
    if (code == 0) {
      reloadOrGoHome();
    } else {
      if (!webViewController.goBack()) {
        reloadOrGoHome();
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_webview;
  }
}
