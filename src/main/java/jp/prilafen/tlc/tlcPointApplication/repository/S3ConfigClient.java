/*
 * Downloads two JSON configuration objects, app version info and browser URL rules, from an S3
 * bucket using Cognito credentials in region AP_NORTHEAST_1. Each request method is synchronized
 * and returns at once while the shared inProgress flag is set. It answers from the cache in
 * AppDataManager when AppPreferences says that copy can be reused, and otherwise sets inProgress
 * and starts a new thread for the download. The worker parses the object, saves it through
 * AppPreferences, calls back on that worker thread and clears inProgress in finally. One flag
 * covers both requests, so either blocks the other while it runs.
 */
package jp.prilafen.tlc.tlcPointApplication.repository;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Scanner;

import jp.prilafen.tlc.tlcPointApplication.common.ApiCallback;
import jp.prilafen.tlc.tlcPointApplication.common.ApiHandler;
import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class S3ConfigClient extends AmazonS3Client {

    private static S3ConfigClient instance;
    /**
     * Static and built once by getCredentialsProvider, so every client created through getInstance
     * shares the same cached Cognito credentials.
     */
    private static CognitoCachingCredentialsProvider credentialsProvider;
    public volatile boolean inProgress = false;


    /**
     * コンストラクタ
     *
     * @param credentialsProvider
     *            Cognito CachingCredentialsProvider.
     */
    public S3ConfigClient(CognitoCachingCredentialsProvider credentialsProvider) {
        this(credentialsProvider, Region.getRegion(Regions.AP_NORTHEAST_1));
    }

    public S3ConfigClient(CognitoCachingCredentialsProvider credentialsProvider,
                          Region region) {
        super(credentialsProvider);
        setRegion(region);
    }

    /**
     * The context passed on the first call is the one kept; later contexts are ignored.
     */
    protected static CognitoCachingCredentialsProvider getCredentialsProvider(final Context context) {
        if (null == credentialsProvider) {
            //Amazon Cognitoの認証プロバイダーを取得する。
            //第二引数は Cognito の ID プール ID を指定
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    "ap-northeast-1:00000000-0000-0000-0000-000000000000",
                    Regions.AP_NORTHEAST_1
            );
        }
        return credentialsProvider;
    }

    /**
     * Not synchronized; the first call builds the client in the default region from the shared
     * credentials provider.
     */
    public static S3ConfigClient getInstance(final Context context) {
        if (null == instance) {
            instance = new S3ConfigClient(getCredentialsProvider(context));
        }
        return instance;
    }

    private void fetchAppVersionInfo(final ApiHandler callback) {
        InputStream input = null;
        Scanner scanner = null;
        try {
            // getObject is a blocking network call, which is why this runs on the thread started
            // by requestAppVersionInfo.
            input = getObject(new GetObjectRequest("app.example", "app-version-info/android_app_version_info.json")).getObjectContent();

            String str = "";
            scanner = new Scanner(input);
            // The \A delimiter makes the whole stream one token, so next() returns the full body;
            // an empty body makes next() throw, which the last catch handles.
            scanner.useDelimiter("\\A");
            str += scanner.next();

            Object jsonObject = new JSONTokener(str).nextValue();
            JSONObject jsonObjectResult = null;
            // A top-level object is used directly; for an array only its first element is used, so
            // any further elements are ignored.
            if (jsonObject instanceof JSONObject) {
                jsonObjectResult = new JSONObject(str);
            } else if (jsonObject instanceof JSONArray) {
                jsonObjectResult = new JSONArray(str).getJSONObject(0);
            }

            final AppVersionInfo appVersionInfo = AppVersionInfo.fromJson(jsonObjectResult);
            AppPreferences.saveAppVersionInfo(appVersionInfo);

            // Nothing is called back when no update is available, so callers hear only about
            // required updates or errors.
            if (appVersionInfo.isUpdateAvailable()) {
                callback.onUpdateRequired(appVersionInfo);
            }
            input.close();

        } catch (AmazonS3Exception e) {
            // S3 failures report the HTTP status code; the branches below use the exception's
            // hashCode, which is not a stable error code. Every branch stores an AppVersionInfo
            // built from blank and zero values before reporting.
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.getStatusCode(), e.getErrorMessage());
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.hashCode(), e.getMessage());
        } catch (SocketTimeoutException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.hashCode(), e.getMessage());
        } catch (ConnectTimeoutException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.hashCode(), e.getMessage());
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.hashCode(), e.getMessage());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppPreferences.saveAppVersionInfo(new AppVersionInfo("", 0, 0, ""));
            callback.onError(e.hashCode(), e.getMessage());
        } finally {
            // Closing the scanner also closes the S3 stream, which covers the failure paths that
            // skip input.close(); clearing inProgress here lets the next request run whatever
            // happened.
            if (scanner != null) scanner.close();
            this.inProgress = false;
        }
    }

    /**
     * The parsed rules are cached and then passed to onResponse; failures go to onError. A failure
     * here leaves the cached rules unchanged.
     */
    private void fetchBrowserInAppUrls(final ApiCallback callback) {
        InputStream input = null;
        Scanner scanner = null;
        try {
            input = getObject(new GetObjectRequest("app.example", "config/urls/browser_in_app_android.json")).getObjectContent();

            String str = "";
            scanner = new Scanner(input);
            scanner.useDelimiter("\\A");
            str += scanner.next();

            Object jsonObject = new JSONTokener(str).nextValue();
            JSONObject jsonObjectResult = null;
            if (jsonObject instanceof JSONObject) {
                jsonObjectResult = new JSONObject(str);
            } else if (jsonObject instanceof JSONArray) {
                jsonObjectResult = new JSONArray(str).getJSONObject(0);
            }

            final ScreenUrlRules urls = ScreenUrlRules.fromJson(jsonObjectResult);
            AppPreferences.saveBrowserInAppUrls(urls);
            // The callback runs on the worker thread, after the rules have been saved.
            callback.onResponse(urls);
            input.close();

        } catch (AmazonS3Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.onError(e.getStatusCode(), e.getErrorMessage());
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.onError(e.hashCode(), e.getMessage());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.onError(e.hashCode(), e.getMessage());
        } finally {
            if (scanner != null) scanner.close();
            this.inProgress = false;
        }
    }

    public synchronized void requestAppVersionInfo(final ApiHandler callback) {
        if (this.inProgress) return;

        // isBillingUpdateNeeded returns false for a null version info, so getVersionInfo() is
        // non-null in this branch. With the cache reused, the callback fires only when an update
        // is available.
        if (AppPreferences.isBillingUpdateNeeded()) {
            if (AppDataManager.getInstance().getVersionInfo().isUpdateAvailable()) {
                callback.onUpdateRequired(AppDataManager.getInstance().getVersionInfo());
            }
            this.inProgress = false;
            return;
        }

        this.inProgress = true;
        new Thread(() -> fetchAppVersionInfo(callback)).start();
    }

    public synchronized void requestBrowserInAppUrls(final ApiCallback callback) {
        if (this.inProgress) return;

        // Cached rules are handed back synchronously on the caller's thread, unlike the downloaded
        // path.
        if (AppPreferences.isBrowserUrlUpdateNeeded()) {
            callback.onResponse(AppDataManager.getInstance().getBrowserUrls());
            this.inProgress = false;
            return;
        }

        this.inProgress = true;
        new Thread(() -> fetchBrowserInAppUrls(callback)).start();
    }
}
