/*
 * Keeps one pending banner URL in a static field. openBanner opens it in WebViewActivity and then
 * clears it, so each value passed to setBannerUrl is opened at most once; when no URL is pending
 * or the context is null, openBanner does nothing.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;

import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;

public class BannerLink {
    private static String bannerUrl;

    public static String getBannerUrl() {
        return bannerUrl;
    }

    public static void openBanner(Context context) {
        if (bannerUrl != null && context != null) {
            WebViewActivity.startWithConfig(context, bannerUrl, bannerUrl, "banner-event,banner-top,information-detail", 111, true, true, 0);
            setBannerUrl(null);
        }
    }

    public static void setBannerUrl(String bannerUrl) {
        BannerLink.bannerUrl = bannerUrl;
    }
}
