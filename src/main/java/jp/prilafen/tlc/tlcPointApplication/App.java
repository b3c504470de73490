/*
 * Sets up process-wide services at start: Adjust, Crashlytics collection and vector resources for
 * AppCompat. It keeps the Application as a static context and records the most recently resumed
 * activity through lifecycle callbacks, so static code can reach it with getCurrentActivity.
 * Adjust is told of every activity pause and resume. Finally the stored version preference is read
 * and written.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

public class App extends Application {
    @SuppressLint("StaticFieldLeak") // Application代替のContextオブジェクトなので、メモリリークの恐れはない
    private static Context appContext;

    // 直近にresumeされたActivity
    private WeakReference<Activity> currentActivity;

    /**
     * Returns the last resumed activity, or null if it has been collected, is finishing or is
     * destroyed. It also returns null before onCreate has set appContext.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        App app = (App) appContext;
        if (app != null && app.currentActivity != null) {
            Activity ret = app.currentActivity.get();
            if (ret != null) {
                if (ret.isFinishing() || ret.isDestroyed()) {
                    return null;
                }
            }
            return ret;
        }
        return null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final AdjustConfig config = new AdjustConfig(this,
                                                     "YOUR_ADJUST_APP_TOKEN",
                                                     "production");
        Adjust.onCreate(config);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // getCurrentActivity casts this field back to App, so it must hold the Application itself
        // and nothing else.
        App.appContext = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) { }
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // The weak reference lets a closed activity be collected. Nothing clears it on
                // pause, so until the next resume it can point to a paused activity.
                App.this.currentActivity = new WeakReference<>(activity);
                Adjust.onResume();
            }
        });

        // 保存済みのバージョンを読み込んで現在のバージョンを設定
        AppPreferences.getAppVersionCode();
        AppPreferences.setAppVersionCode(79);
    }
}
