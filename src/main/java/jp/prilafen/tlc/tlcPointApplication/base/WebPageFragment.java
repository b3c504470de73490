/*
 * Shows a web page through WebViewFragment2, leaving the base class's startup, login, login-error,
 * home and maintenance hooks empty, and closes its host activity when asked to reload or go home.
 * newInstance packs the URL, screen name, config string and auto-login flag into the arguments.
 * onViewCreated points webViewController at the host WebViewActivity's progress bar.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import jp.prilafen.tlc.tlcPointApplication.Activity.BaseActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;

public class WebPageFragment extends WebViewFragment2 {
    /**
     * The four values go under fixed extra_* keys, with isAutoLogin stored as a boolean.
     */
    public static WebPageFragment newInstance(String url, String name, String config, boolean isAutoLogin) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("extra_url", url);
        args.putString("extra_screen_name", name);
        args.putString("extra_screen_name_config", config);
        args.putBoolean("extra_auto_login", isAutoLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void reloadOrGoHome() {
        // Finishing the activity is the whole response; no reload is attempted, and nothing
        // happens when the fragment is detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void runStartupChecks() {
        // nop
    }

    @Override
    protected void proceedWithoutLogin() {
        // nop
    }

    @Override
    protected void showLoginError() {
        // nop
    }

    @Override
    protected void returnToHome() {
        // nop
    }

    @Override
    public void showMaintenanceDialog(BaseActivity activity) {
        // nop
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs the base setup first; under any other host activity, the progress bar is not set
        // here.
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof WebViewActivity) {
            WebViewActivity webViewActivity = (WebViewActivity) activity;
            ProgressBar progressBar = webViewActivity.getProgressBar();
            webViewController.setProgressBar(progressBar);
        }
    }
}
