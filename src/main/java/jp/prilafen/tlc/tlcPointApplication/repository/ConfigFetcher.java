/*
 * Obtains browser URL rules from one of two sources. The AMAZON_S3 path forwards to S3ConfigClient
 * through an adapter callback and does not touch this class's inProgress flag. The API path, used
 * by fetch, returns without any callback while inProgress is set, answers synchronously with the
 * cached rules when AppPreferences.isBrowserUrlUpdateNeeded is true, and otherwise sets inProgress
 * and calls TlcApi.fetchUrlsConfig.
 */
package jp.prilafen.tlc.tlcPointApplication.repository;

import android.content.Context;

import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.callback.ResponseCallback;
import jp.prilafen.tlc.tlcPointApplication.common.ApiCallback;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

public final class ConfigFetcher {

    public enum DataSource {
        AMAZON_S3,
        API
    }

    private static ConfigFetcher instance;
    private Context context;

    public volatile boolean inProgress = false;
    public ConfigFetcher(Context context) { this.context = context; }

    /**
     * Not synchronized; the first caller's context is kept for the life of the instance.
     */
    public static ConfigFetcher getInstance(final Context context) {
        if (null == instance) {
            instance = new ConfigFetcher(context);
        }
        return instance;
    }

    public void fetch(final ResponseCallback callback) {
        fetchFrom(DataSource.API, callback);
    }

    public void fetchFrom(final DataSource src, final ResponseCallback callback) {

        if (src == DataSource.AMAZON_S3) {
            // Hands S3ConfigClient's answer on to the caller's callback.
            final ApiCallback s3Callback = new ApiCallback() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
                @Override
                public void onResponse(ScreenUrlRules info) {
                    callback.onResponse(info);
                }
            };
            S3ConfigClient.getInstance(context).requestBrowserInAppUrls(s3Callback);
            return;
        }

        // A second call during a fetch is dropped, so its callback never runs.
        if (this.inProgress) return;

        if (AppPreferences.isBrowserUrlUpdateNeeded()) {
            callback.onResponse(AppDataManager.getInstance().getBrowserUrls());
            this.inProgress = false;
            return;
        }

        this.inProgress = true;
        TlcApi.fetchUrlsConfig(callback);
    }

}
