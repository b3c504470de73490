/*
 * Base for the app's activities, supplying behavior they all inherit. A click debounce lets one
 * click through and then rejects further clicks until 300 ms pass with no new click, using a
 * Handler bound to the thread that created the activity. Work that must touch the UI, such as the
 * offline dialog, goes through a queue that runs tasks only while the activity is resumed and
 * holds them across a pause. Dialog button callbacks are forwarded to the AuthenticatedFragment in
 * the content container. Helper methods open URLs in a Chrome custom tab or open the Play Store,
 * and report screen names to two trackers.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.base.AuthenticatedFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.BaseDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.FirebaseTracker;
import jp.prilafen.tlc.tlcPointApplication.util.GaTracker;
import jp.prilafen.tlc.tlcPointApplication.util.ImageLoader;
import jp.prilafen.tlc.tlcPointApplication.util.PackageUtil;

public class BaseActivity extends HandlerActivity implements DialogHost, BaseDialogFragment.DialogListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the looper of the
     * thread that builds the activity; it carries only the click-guard reset posted by
     * isClickAcceptable.
     */
    private volatile Handler handler;
    /**
     * True when the next click may pass; each isClickAcceptable call clears it and resetClickGuard
     * sets it again.
     */
    private volatile boolean clickAcceptable;
    private ResumeTaskQueue pendingTasks;

    public BaseActivity() {
        clickAcceptable = true;
        handler = new Handler();
        pendingTasks = new ResumeTaskQueue();
    }

    private void showOfflineDialog(){
        ErrorDialogs.showCommonError(this, new ErrorDialogs.ActionListener() {
            @Override
            public void onOk() {
            }
        });
    }

    /**
     * Returns the connectivity state at once, but the offline dialog is deferred through
     * runWhenResumed; if this is called while the activity is paused, the dialog appears on the
     * next resume.
     */
    @Override
    public boolean checkNetwork() {
        boolean isNetworkConnected = ImageLoader.isNetworkConnected();
        if (!isNetworkConnected) {
            AppLog.logDebug(TAG, "Network is offline");
            runWhenResumed(() -> showOfflineDialog());
        }
        return isNetworkConnected;
    }

    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * Every call, accepted or not, clears the flag and restarts the 300 ms timer, because all
     * pending callbacks on the handler are removed first. Example: a click at 0 ms is accepted, a
     * click at 200 ms is rejected and moves the reset to 500 ms, so the next click is accepted
     * only at or after 500 ms.
     */
    @Override
    public synchronized boolean isClickAcceptable() {
        boolean cancelable = clickAcceptable;

        clickAcceptable = false;
        handler.removeCallbacksAndMessages(null);
        AppLog.logDebug(TAG, "isClickAcceptable() guard timer start");
        handler.postDelayed(()-> resetClickGuard(), 300);

        return cancelable;
    }

    private void resetClickGuard() {
        clickAcceptable = true;
        AppLog.logDebug(TAG, "isClickAcceptable() guard timer stop");
    }

    /**
     * Builds a custom tab with a visible title, URL bar hiding and a white toolbar, pinned to the
     * Chrome package. A non-empty bundle is attached as extra HTTP headers under the browser
     * headers key; a null or empty bundle adds nothing.
     */
    private void openCustomTab(String url, Bundle extraIntentBundle) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.white));
        CustomTabsIntent customTabsIntent = builder.build();

        if (extraIntentBundle != null && !extraIntentBundle.isEmpty()) {
            customTabsIntent.intent.putExtra("com.android.browser.headers", extraIntentBundle);
        }
        customTabsIntent.intent.setPackage("com.android.chrome");
        // The screen is tracked before the launch, so it is recorded even when the launch fails.
        // Any launch exception, such as Chrome not being installed, is only recorded to
        // Crashlytics, and no other browser is tried.
        try {
            trackScreen("ブラウザ");
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    @Override
    public void openInBrowser(String url) {
        this.openCustomTab(url, null);
    }

    /**
     * Casts whatever fragment sits in realtabcontent. It returns null when the container is empty
     * and throws ClassCastException if the container holds another fragment type. Subclasses that
     * use a different container override this method.
     */
    public AuthenticatedFragment getContentFragment() {
        return (AuthenticatedFragment)getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Moves to the UI thread before touching the queue, so the queue's list and flag are read and
     * written only on the UI thread, the same thread as the lifecycle callbacks.
     */
    public void runWhenResumed(final Runnable task) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingTasks.post(task);
            }
        });
    }

    /**
     * Holds Runnables posted while the activity is not resumed and replays them in posting order
     * on the next resume.
     */
    private class ResumeTaskQueue {
        private ArrayList<Runnable> tasks = new ArrayList<>();
        private boolean resumed = false;

        private void pause() {
            resumed = false;
        }

        /**
         * The flag is set before the list is drained, so a task that posts another task during the
         * loop runs that task immediately instead of adding it to the list being iterated.
         */
        private void resume() {
            resumed = true;
            for (Runnable task : tasks) {
                task.run();
            }
            tasks.clear();
        }

        /**
         * A task runs at once only when the activity is resumed and not destroyed; otherwise it
         * waits for the next resume.
         */
        private void post(final Runnable runnable) {
            if (resumed && !isDestroyed()) {
                runnable.run();
            } else {
                tasks.add(runnable);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass enables crash collection and initializes the Firebase tracker when it is
        // created.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        FirebaseTracker.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pendingTasks.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pendingTasks.pause();
    }

    /**
     * Dialog results are passed to the current content fragment; when there is no fragment, they
     * are dropped.
     */
    @Override
    public void onMessage(String tag, int response, Object... params) {
        BaseDialogFragment.DialogListener listener = getFragmentListener();
        if (listener != null) {
            listener.onMessage(tag, response, params);
        }
    }

    @Override
    public void onNegative(String tag, Object... params) {
        BaseDialogFragment.DialogListener listener = getFragmentListener();
        if (listener != null) {
            listener.onNegative(tag, params);
        }
    }

    @Override
    public void onPositive(String tag, Object... params) {
        BaseDialogFragment.DialogListener listener = getFragmentListener();
        if (listener != null) {
            listener.onPositive(tag, params);
        }
    }

    /**
     * Does not call super, so the back key does nothing here unless a subclass overrides this
     * method.
     */
    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");
    }

    @Override
    public void trackScreen(String screenName) {
        FirebaseTracker.trackScreen(screenName, null);
        GaTracker.trackScreen(screenName);
    }

    /**
     * Tries the Play Store app first with the market scheme. If no activity can handle that
     * intent, the failure is recorded and the web store page is opened instead.
     */
    @Override
    public void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageUtil.getApplicationId()));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + App.getAppContext().getPackageName())));
        }
    }

    /**
     * Returns the content fragment as a DialogListener through the overridable getContentFragment,
     * so subclasses that use another container forward callbacks to their own fragment.
     */
    private BaseDialogFragment.DialogListener getFragmentListener() {
        return this.getContentFragment();
    }
}
