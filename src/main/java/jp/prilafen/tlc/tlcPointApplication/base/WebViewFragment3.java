/*
 * Configures a WebViewFragment2 page through arguments packed by newInstance, with the screenTop
 * flag deciding where going home leads. When screenTop is true, reloadOrGoHome selects tab 0 and
 * returns to the top screen; otherwise it selects tab 2 and shows the point exchange screen, which
 * is where PointExchangeFragment, passing false, sends its users back.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.os.Bundle;
import android.view.View;

import jp.prilafen.tlc.tlcPointApplication.R;

public class WebViewFragment3 extends WebViewFragment2 {
    private boolean screenTop;

    public static WebViewFragment3 newInstance(String url, String screenName,
                                               boolean screenTop) {
        Bundle args = new Bundle();
        args.putString("extra_url", url);
        args.putString("extra_screen_name", screenName);
        // Every instance carries automatic login enabled and the same fixed screen name
        // configuration, whatever the caller passes.
        args.putString("extra_screen_name_config", "banner-event,banner-top,information-detail");
        args.putBoolean("extra_auto_login", true);
        args.putBoolean("extra_screen_top", screenTop);
        WebViewFragment3 fragment = new WebViewFragment3();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void selectHomeTab() {
        setLogo(R.drawable.loginlogo);
        listener.selectTab(2, true);
    }

    @Override
    protected void reloadOrGoHome() {
        selectTab(this.screenTop ? 0 : 2);
        if (this.screenTop) {
            listener.returnToTop();
        } else {
            listener.showPointExchange();
        }
    }

    @Override
    protected void selectTab(int tabIndex) {
        listener.selectTab(tabIndex, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Left false when arguments are missing. Read before super, whose first load may
            // already call reloadOrGoHome.
            this.screenTop = args.getBoolean("extra_screen_top");
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
