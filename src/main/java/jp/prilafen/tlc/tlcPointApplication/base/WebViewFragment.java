/*
 * In-app web screen. newInstance stores the URL, screen name and screen-name config and always
 * turns auto login on. selectHomeTab also sets the login logo, and reloadOrGoHome just pops the
 * back stack, returning to the screen that opened this one.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;

import jp.prilafen.tlc.tlcPointApplication.R;

public class WebViewFragment extends WebViewFragment2 {

    @Override
    protected void selectHomeTab() {
        super.selectHomeTab();
        setLogo(R.drawable.loginlogo);
    }

    @Override
    protected void reloadOrGoHome(){
        getFragmentManager().popBackStack();
    }

    public static WebViewFragment newInstance(String url, String screenName, String screenNameConfig) {
        Bundle args = new Bundle();
        args.putString("extra_url", url);
        args.putString("extra_screen_name", screenName);
        args.putString("extra_screen_name_config", screenNameConfig);
        args.putBoolean("extra_auto_login", true);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
