/*
 * Serves as the abstract base for screens that call the authenticated API. It inflates the
 * subclass's layout, manages a non-cancelable progress dialog, and forwards navigation, tracking,
 * network checks and click gating to the hosting activity that onAttach captures. Work that must
 * touch the UI can be deferred with runWhenActive, which queues runnables until onResume and
 * queues them again after onPause. refreshTokenThen guards API calls: it runs the callback at once
 * while the token is valid, and otherwise starts one refresh that all instances share through
 * static state. A failed refresh goes to handleRefreshError, which shows a timeout, maintenance,
 * logout or generic error dialog, and checkAppVersion can force an update by offering the store
 * page or ending the process.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.Activity.BaseActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.DialogHost;
import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.callback.ResponseCallback;
import jp.prilafen.tlc.tlcPointApplication.callback.SimpleCallback;
import jp.prilafen.tlc.tlcPointApplication.dialog.BaseDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.common.ApiHandler;
import jp.prilafen.tlc.tlcPointApplication.common.WebHosts;
import jp.prilafen.tlc.tlcPointApplication.model.AccessToken;
import jp.prilafen.tlc.tlcPointApplication.model.ApiError;
import jp.prilafen.tlc.tlcPointApplication.model.AppVersionInfo;
import jp.prilafen.tlc.tlcPointApplication.model.DeviceInfoBuilder;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.model.ScreenUrlRules;
import jp.prilafen.tlc.tlcPointApplication.repository.ConfigFetcher;
import jp.prilafen.tlc.tlcPointApplication.repository.S3ConfigClient;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.NetworkCheckTask;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;
import jp.prilafen.tlc.tlcPointApplication.util.SnsTopicManager;

import org.json.JSONObject;

abstract public class AuthenticatedFragment extends MessageFragment implements BaseDialogFragment.DialogListener {
    /**
     * Log tag used by the debug and error logs here and in SwipeListener.
     */
    static final String TAG = AuthenticatedFragment.class.getSimpleName();
    protected View rootView;
    /**
     * Static, so it is shared by every fragment that extends this class. While it is true,
     * refreshTokenThen queues callers in afterRefresh instead of starting a second refresh; it is
     * written only under the afterRefresh lock.
     */
    protected static boolean isRefreshing = false;
    /**
     * Calls made while a token refresh was under way; they go on after it succeeds.
     */
    private static final ArrayList<Runnable> afterRefresh = new ArrayList<>();
    /**
     * Filled in onCreateView with the display's real size in pixels, system bars included; it
     * stays 0,0 if there was no activity then.
     */
    protected Point screenSize = new Point();


    /**
     * Holds the maintenance dialog while it exists, so showMaintenanceDialog creates at most one;
     * onResume dismisses and clears it.
     */
    private Dialog maintenanceDialog;

    /**
     * Passed to ConfigFetcher by fetchScreenUrlRules; both callbacks are empty, so neither fetched
     * rules nor errors are acted on here.
     */
    ResponseCallback resultListener = new ResponseCallback() {
        @Override
        public void onResponse(ScreenUrlRules rules) {
        }

        @Override
        public void onError(int status, String error) {
        }
    };



    /**
     * Passed to S3ConfigClient by checkAppVersion. Only onUpdateRequired acts; onError is empty,
     * so a failed version lookup leaves the screen as it is.
     */
    ApiHandler appVersionListener = new ApiHandler() {
        @Override
        public void onUpdateRequired(final  AppVersionInfo appVersionInfo) {
            // An update is required: the update dialog shows, and the version info is not read.
            // It is posted to the UI thread because dialogs must be shown there.
            runOnUi(() -> showUpdateDialog());
        }

        @Override

        public void onError(int status, String message) {

        }

        // Does nothing once the fragment has no activity. Yes opens the store page through the
        // host; No kills this process and exits the VM, so declining ends the app.
        private void showUpdateDialog() {
            if (getActivity() == null) {
                return;
            }
            ErrorDialogs.showUpdateDialog(getActivity(),  new ErrorDialogs.ConfirmListener() {
                @Override
                public void onYes() {
                    openStorePage();
                }

                @Override
                public void onNo() {
                    Process.killProcess( Process.myPid());
                    System.exit(1);
                }
            });
        }
    };

    /**
     * Dialog built with the custom progress theme and layout; only showProgress creates it.
     */
    public class ProgressDialog extends Dialog {
        public ProgressDialog(Context context){
            super(context,R.style.Theme_CustomProgressDialog);
            setContentView(R.layout.custom_progress_dialog);
        }
    }
    /**
     * Synchronized with hideProgress and isProgressShowing so the field is checked and set as one
     * step. A second call while a dialog exists does nothing, and nothing shows without an
     * activity. The dialog ignores back and outside touches, so only hideProgress removes it.
     */
    public synchronized void showProgress(){
        if(progressDialog==null) {
            if(getActivity()!=null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }
    @Override
    public void onMessage(Message msg) {
        //なにもしない
    }

    /**
     * Empty defaults for the DialogListener callbacks; subclasses override the ones they need.
     */
    @Override
    public void onMessage(String tag, int which, Object... params) {
    }

    @Override
    public void onNegative(String tag, Object... params) {
    }

    @Override
    public void onPositive(String tag, Object... params) {
    }

    /**
     * Completion signal for registerDeviceInfoThen; every path through that chain ends by calling
     * onDone, whether it succeeded or failed.
     */
    public interface Callback {
        void onDone();
    }
/**
 * Asks for version info only after NetworkCheckTask reports a connection; on failure nothing is
 * checked. The activity is tested again in onSuccess because the task finishes later and the
 * fragment may be detached by then.
 */
protected void checkAppVersion() {
    if (getActivity() == null) {
        return;
    }
    new NetworkCheckTask(getActivity(), new SimpleCallback() {
        @Override
        public void onSuccess() {
            if (appVersionListener != null && getActivity() != null) {
                S3ConfigClient.getInstance(getActivity()).requestAppVersionInfo(appVersionListener);
            }
        }

        @Override
        public void onFailure() {

        }
    }).execute();
}

    /**
     * Runs at once while the fragment is resumed, otherwise waits for the next onResume.
     */
    private void runWhenReady(Runnable runnable) {
        pendingQueue.runOrQueue(runnable);
    }

    private void logoutFrom(final Activity activity) {

        startLoginAndFinish(activity);
    }


    /**
     * Shows the error017 dialog; its callback opens the login screen and finishes the activity. A
     * null activity does nothing.
     */
    public void confirmLogout(final Activity activity) {
        if (activity != null) {

            ErrorDialogs.showError017(activity, () ->  logoutFrom(activity));
        }

    }


    /**
     * A host that is not a DialogHost fails here with an exception, so every later hostListener
     * use can rely on that interface while attached; onDetach sets it back to null.
     */
    @Override
    public  void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof DialogHost) {
            hostListener = (DialogHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public void openStorePage() {
        if(hostListener!=null){
            hostListener.openStorePage();
        }
    }

    /**
     * Opens the login screen for a fresh login and finishes the given activity; a null activity
     * does nothing.
     */
    public void startLoginAndFinish(Activity activity) {
        if (activity != null) {
            LoginActivity.startForRelogin(activity);
            activity.finish();
        }
    }

    /**
     * Runs the device registration chain with no completion callback.
     */
    protected void registerDeviceInfo(MemberCard memberCard) {
        registerDeviceInfoThen(memberCard, null);
    }

    /**
     * Fetches the member's destination groups. On success it syncs notification topics, then
     * reports done. Example: a 404 first, then a successful registration, leads to this method
     * running again; the groups now return, topics sync, and onDone is called once.
     */
    protected void registerDeviceInfoThen(final MemberCard memberCard, final Callback callback) {

        TlcApi.getDestinationGroups(memberCard, new TlcApi.DestinationGroupsCallback() {
            @Override
            public void onSuccess(ApiError groups) {

                SnsTopicManager.syncTopics(groups, () -> {

                    if (callback != null) {
                        callback.onDone();
                    }
                });
            }

            @Override
            public void onError(int resultCode, String errorMessage) {
                // Only a 404 leads on to device registration; any other error ends the chain at
                // once.
                if (resultCode != 404) {
                    if (callback != null) {
                        callback.onDone();
                    }
                    return;
                }

                Log.d(TAG, "Send Device Info");
                // Registers with the member id, card serial number and this install's id. Success
                // recurses to fetch the groups again; a failed registration reports done without
                // retrying.
                NotificationHelper.registerDevice(memberCard.membersId, memberCard.serialNumber, DeviceInfoBuilder.getInstallationId( App.getAppContext()), new TlcApi.DeviceInfoCallback() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        registerDeviceInfoThen(memberCard, callback);
                    }

                    @Override
                    public void onError(int resultCode, String errorMessage) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
            }

        });
    }

    /**
     * Forwards to the host; dropped when detached.
     */
    public void trackScreen(String screenName) {
        if (hostListener != null) {
            hostListener.trackScreen(screenName);
        }
    }

    /**
     * Inflates without attaching to the container, since the fragment manager adds the returned
     * view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container, false);

        if (getActivity() != null) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
        }

        return rootView;
    }
    /**
     * Clears the host so the forwarding methods become no-ops after detach, and closes any
     * progress dialog so it does not outlive the fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hostListener = null;
        hideProgress();
    }

    /**
     * Closes the queue so runWhenActive work waits for the next onResume instead of running while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        pendingQueue.markNotReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen under the subclass's title on every return, not just the first.
        trackScreenView(getTitle());

        // A maintenance dialog is closed if still showing on return, and cleared either way, so
        // showMaintenanceDialog can create a new one.
        if (maintenanceDialog != null) {
            if (maintenanceDialog.isShowing()) {
                maintenanceDialog.dismiss();
            }
            maintenanceDialog = null;
        }


        // Opened last, after the maintenance dialog state is reset; each queued runnable runs in
        // order and the queue is then emptied.
        pendingQueue.flush();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.layoutProgress);
    }
    /**
     * Only acts on a ListView. It fires onPullDown when the finger moves down by more than 80 px
     * while the first row's top is at 0. Example: down at y=100 and up at y=200 gives deltaY =
     * -100, so it fires.
     */
    public class SwipeListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private float upX;
        private float upY;

        /**
         * Returns false for every event, so the list still handles scrolling and clicks itself;
         * each up also calls performClick on the list.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            if (v instanceof  ListView) {
                ListView listView =  (ListView) v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        ret = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        listView.performClick();
                        upX = event.getX();
                        upY = event.getY();
                        // topY stays 0 for an empty list, so a pull on an empty list also counts.
                        int topY = 0;
                        //アイテムの先頭が見えていた時
                        if (listView.getChildCount() > 0) {
                            topY = listView.getChildAt(0).getTop();
                        }
                        if (topY == 0) {
                            // Negative when the finger moved down the screen.
                            float deltaY = downY - upY;
                            //スワイプ開始位置とsway終了位置との差分
                            if (Math.abs(deltaY) > 80 && deltaY < 0) {
                                AppLog.logDebug(TAG, "swipe detected!!");
                                onPullDown();
                            }
                        }
                        break;
                }

            }
            return ret;
        }
        public void onPullDown() {
            throw null;
        }
    }
    public boolean checkNetwork() {
        // Reports the host's checkNetwork. It is false when there is no host or the fragment is not
        // added.
        return (hostListener != null && isAdded()) ? hostListener.checkNetwork() : false;
    }

    /**
     * The title is used for screen tracking in onResume; the layout id is inflated in
     * onCreateView.
     */
    protected abstract String getTitle();
    protected abstract int getLayoutId();

    /**
     * Holds work until the fragment is resumed. It is reached from onPause, onResume and
     * runWhenActive, which posts to the UI thread first, so all access is on the UI thread.
     */
    private class RunnableQueue {

        /**
         * Kept in insertion order, so flush runs queued work first in, first out.
         */
        private ArrayList<Runnable> runnables = new ArrayList<>();
        /**
         * Starts false, so work queued before the first onResume waits for it.
         */
        private boolean isReady = false;

        /**
         * Pauseしたとき
         */
        private void markNotReady() {
            isReady = false;
        }

        /**
         * Resumeしたとき
         */
        private void flush() {
            isReady = true;

            for (Runnable runnable : runnables) {
                runnable.run();
            }

            runnables.clear();
        }

        private void runOrQueue(Runnable runnableToAdd) {
            if (isReady) {
                runnableToAdd.run();

            } else {
                runnables.add(runnableToAdd);
            }
        }

    }
    private RunnableQueue pendingQueue = new RunnableQueue();
    private DialogHost hostListener;

    private ProgressDialog progressDialog;


    /**
     * Counts only work still waiting for onResume; work run at once is never stored.
     */
    public int pendingCount() {
        return pendingQueue.runnables.size();
    }

    /**
     * Does nothing without an activity; results go to resultListener.
     */
    protected void fetchScreenUrlRules() {
        if (getActivity() != null) {
            ConfigFetcher.getInstance(getActivity())
                    .fetch(resultListener);
        }

    }

    public boolean isClickAcceptable() {


        // Delegates to the host's isClickAcceptable. It is false with no host.
        return (hostListener != null) ? hostListener.isClickAcceptable() : false;
    }


    /**
     * Nulls the field after dismissing, so a later showProgress creates a fresh dialog; calling it
     * with no dialog does nothing.
     */
    public  synchronized void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * True from showProgress until hideProgress clears the field.
     */
    public  synchronized boolean isProgressShowing() {

        return progressDialog != null;
    }

    protected void trackScreenView(String screenName) {
        trackScreen(screenName);
    }






    /**
     * Forwards to the host; ignored when detached.
     */
    public void openInBrowser(String url) {
        if (hostListener != null) {
            hostListener.openInBrowser(url);
        }
    }




    /**
     * Posts to the UI thread first, then runs at once if resumed or waits for onResume. When there
     * is no activity, runOnUi drops it entirely.
     */
    public void runWhenActive(Runnable runnable) {
        runOnUi(() -> runWhenReady(runnable));
    }

    /**
     * Drops the runnable when the fragment has no activity; otherwise runOnUiThread runs it at
     * once if already on the UI thread, or posts it.
     */
    public void runOnUi(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Starts one new thread per call. The activity check only gates the start; the thread is not
     * tied to the fragment afterwards.
     */
    public void runInBackground(Runnable runnable) {
        if (getActivity() != null) {
            new Thread(runnable).start();
        }
    }

    /**
     * While the token is valid, successCallback is posted to the UI thread at once. Otherwise the
     * first caller starts the refresh and later callers wait in afterRefresh. On success the new
     * tokens are saved before any callback runs, so each one sees the fresh token; on error the
     * refresh state is cleared, errorCallback is posted, and the error is then handled on the UI
     * thread.
     */
    public void refreshTokenThen(final Runnable successCallback, final Runnable errorCallback) {
        if (!TokenManager.getInstance().isTokenExpired()) {
            runOnUi(successCallback);
            return;
        }

        // Each refresh replaces the refresh token, so one runs at a time.
        synchronized (afterRefresh) {
            if (isRefreshing) {
                // The queued entry carries this fragment's runOnUi, so each waiter runs on its own
                // fragment's UI thread, or is dropped if that fragment has lost its activity.
                afterRefresh.add(() -> runOnUi(successCallback));
                return;
            }
            // Set inside the lock, so only one caller passes this point until endRefresh clears
            // it.
            isRefreshing = true;
        }
        TlcApi.refreshToken(new TlcApi.TokenRefreshCallback() {

            @Override
            public void onSuccess(AccessToken accessToken) {
                TokenManager.getInstance().saveTokens(accessToken);
                runOnUi(successCallback);
                // Callers arriving after endRefresh see the flag cleared and the token already
                // saved, so they run directly instead of joining this list.
                for (Runnable waiting : endRefresh()) {
                    waiting.run();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessageCode) {
                endRefresh();
                runOnUi(errorCallback);
                runOnUi(() -> handleRefreshError(statusCode, errorMessageCode));
            }

        });



    }


    /**
     * Clears the flag and takes the queued callers in one locked step, so a concurrent caller is
     * either queued before the copy or sees the flag cleared; none is added to a list already
     * taken.
     */
    private static ArrayList<Runnable> endRefresh() {
        synchronized (afterRefresh) {
            isRefreshing = false;
            ArrayList<Runnable> waiting = new ArrayList<>(afterRefresh);
            afterRefresh.clear();
            return waiting;
        }
    }

    /**
     * Runs on the UI thread through runOnUi. Example: status 400 with "maintenance" shows the
     * maintenance dialog; 400 with "invalid_refresh_token" clears the tokens and asks for a new
     * login once resumed; -1 shows the timeout dialog; anything else, including other 400 codes,
     * is logged and shows error008. Dialogs appear only while the fragment is added.
     */
    void handleRefreshError(int statusCode, String errorMessageCode) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        hideProgress();
        AppLog.logDebug(TAG, "RestApi.tokenRefresh() onError <%d:%s>", statusCode, errorMessageCode);
        if (statusCode == -1) {
            if (isAdded()) {

                ErrorDialogs.showTimeoutError(activity, () -> {

                });
            }
            return;
        }

        if (statusCode == 400) {

            if (errorMessageCode.equals("maintenance")) {
                if (isAdded()) {
                    showMaintenanceDialog(activity);
                }
                return;

            }
            if (errorMessageCode.equals("invalid_refresh_token")) {
                TokenManager.getInstance().clear();
                // Deferred with runWhenActive so the logout dialog waits until the fragment is
                // resumed; the tokens are cleared right away.
                runWhenActive(() -> {
                    logoutAndConfirm(activity);
                });
                return;
            }
        }


        AppLog.logError(TAG, "RestApi.tokenRefresh() unexpected error <%d:%s>", statusCode, errorMessageCode);
        if (isAdded()) {
            ErrorDialogs.showError008(activity, () ->  {
            });
        }
    }

    private void logoutAndConfirm(BaseActivity activity) {

        confirmLogout(activity);
    }

    /**
     * Empty by default; subclasses override it to act on a back press with the given code.
     */
    public void onBackPressed(int code) {

    }


    public void showMaintenanceDialog(final BaseActivity activity) {
        // Only one maintenance dialog exists at a time. Confirm ends the process, and the link opens
        // the information page in the web view.
        if (maintenanceDialog == null) {
            if (activity != null) {
                // The returned dialog is stored, so further calls do nothing until onResume clears
                // the field.
                maintenanceDialog = ErrorDialogs.showLinkErrorDialog(activity, new ErrorDialogs.ErrorListener() {
                    @Override
                    public void onConfirm() {
                        // Ends the process outright, so the app stays closed until the user starts
                        // it again.
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                    }

                    @Override
                    public void onLinkClick() {
                        Context context = getContext();
                        String homeUrl = "https://points.example/information";
                        WebHosts.normalize(homeUrl);
                        WebViewActivity.start(context, homeUrl, "ブラウザ", 0, false, false);
                    }
                });
            }
        }
    }

    /**
     * Refreshes if needed and then runs callback on the UI thread; with no error callback, a
     * failed refresh is left to handleRefreshError alone.
     */
    public void runWithToken(Runnable callback) {
        refreshTokenThen(callback, null);
    }
}
