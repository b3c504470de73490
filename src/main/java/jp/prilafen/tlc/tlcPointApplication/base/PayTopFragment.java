/*
 * Shows the pay screen: the member's usable point balance, plus tiles that open web pages, the pay
 * code, or a shop map for the current location. Clicks pass a web tile's id to sendMessage, and
 * onMessage handles those ids and request codes 99 (camera, for the pay code) and 100 (location,
 * for the map). Those two codes first go through PermissionRequester, whose callback explains the
 * request, points to app settings, or resends the code once it is granted. proceedWithoutLogin
 * reloads the balance after a token check, and the result, together with the member's exchange
 * status, decides whether the point tile opens the pay code or toggles the menu. Location updates
 * run from onResume to onPause, and a map request waits for a fix behind the progress dialog.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.dialog.AlertDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.location.LocationTracker;
import jp.prilafen.tlc.tlcPointApplication.location.LocationTrackerHost;
import jp.prilafen.tlc.tlcPointApplication.model.MemberCard;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.util.FragmentNavigator;
import jp.prilafen.tlc.tlcPointApplication.util.ImageLoader;
import jp.prilafen.tlc.tlcPointApplication.util.PermissionRequester;
import jp.prilafen.tlc.tlcPointApplication.util.StringUtils;

public class PayTopFragment extends AuthenticatedFragment2 implements View.OnClickListener {

    private View pointLayout;
    /**
     * Created in onViewCreated; onResume and onPause start and stop its updates.
     */
    private LocationTracker locationTracker;
    /**
     * Set when the last load failed or the account cannot pay; it makes the point tile toggle the
     * menu instead of asking for the camera.
     */
    private boolean pointLoadFailed = false;
    private TextView pointsView;
    /**
     * Set from the member's exchange status in startPointFlow; it has the same effect on the point
     * tile as pointLoadFailed.
     */
    private boolean exchangeBlocked;
    public PayTopFragment() {}

    public static PayTopFragment newInstance() {
        return new PayTopFragment();
    }

    /**
     * Shared with locationTracker; its waitingForLocation flag decides whether a received fix
     * opens the map.
     */
    private LocationResultListener locationCallback = new LocationResultListener();

    private PermissionRequester permissionRequester = new PermissionRequester();

    /**
     * Request code 99 is the camera request and 100 the location request, matching the codes
     * passed in onClick and onPositive.
     */
    private PermissionRequester.PermissionCallback permissionCallback = new PermissionRequester.PermissionCallback() {

        // Shows the matching settings dialog after a 20 ms delay on the main looper; any other
        // code is ignored.
        @Override

        public void onPermanentlyDenied(int code, String... permissions) {

            if (code == 99) {
                runDelayed(()->showCameraSettingsDialog());

            } else if (code ==100) {
                runDelayed(()-> showLocationSettingsDialog());



            }
        }

        @Override
        public void onDenied(int code, String... permissions) {

        }

        // Shows an explanation with only an OK button; its tag lets onPositive make the real
        // permission request afterwards.
        @Override
        public void onShowRationale(int code, String... permissions) {
            if (code == 99) {
                showPermissionDialog(R.string.msg_023_permission_camera,
                        "dialog_show_relation_use_camera");
            } else if (code ==100) {
                showPermissionDialog(R.string.msg_025_request_permission_location,
                        "dialog_show_relation_use_location");

            }

        }



        @Override
        public void onGranted(int code, String... permissions) {
            // Passes the granted request code to sendMessage; onMessage handles code 99 by opening
            // the pay code and 100 by starting the location search.
            sendMessage(code); //権限追加したので呼び直す
        }

        private void showCameraSettingsDialog() {
            if (getFragmentManager() != null) {
                if (getActivity() != null) {
                    showSettingsDialog(R.string.msg_024_request_setting_app_for_feature_camera,
                            "request_camera_fragment");
                }
            }
        }

        private void showLocationSettingsDialog() {
            if (getFragmentManager() != null) {
                if (getActivity() != null) {
                    showSettingsDialog(R.string.msg_026_request_setting_app_for_feature_location,
                            "request_location_fragment");
                }
            }
        }

        // Yes/No dialog; onPositive matches its tag to open the app's settings page.
        private void showSettingsDialog(int msgId, String tag) {
            if (getFragmentManager() != null) {
                if (getActivity() != null) {
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                    builder.setOkText(R.string.YES);
                    builder.setCancelText(R.string.NO);
                    builder.setContentText(msgId);
                    builder.build().show(getFragmentManager(), tag);
                }
            }
        }

        private void showPermissionDialog(int msgId, String tag) {
            if (getFragmentManager() != null) {
                if (getActivity() != null) {
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                    builder.setOkText(R.string.ok_btn);
                    builder.setContentText(msgId);
                    builder.build().show(getFragmentManager(), tag);
                }
            }
        }
    };

    private void openWebView(String url, String screenName, boolean autoLogin) {
        mainNavigator.openWebPage(-1, url, "Acme Pay トップ", screenName, autoLogin);
    }

    /**
     * Delays by 20 ms on the main thread's looper, whatever thread calls it.
     */
    private void runDelayed(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 20);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationTracker.stopUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        locationTracker.startUpdates(false);
    }

    /**
     * The three web tile ids open their pages; 99 opens the pay code and 100 starts the map
     * search.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case R.id.flSearchShopCanUse: {
                openWebView("https://points.example/service/psearch", "Acme Payが使えるお店を探す", true);

                break;
            }
            case R.id.flPayHistory: {
                openWebView("https://points.example/service/pay/exchange/list/", "Acme Pay　決済履歴", true);
                break;
            }
            case R.id.flPayHelp: {
                openWebView("https://points.example/pay/guide", "Acme Payの使い方", true);

                break;
            }
            case 99: {

                showPayCode();
                break;
            }

            case 100: {

                // Uses the last known location when there is one; otherwise it shows progress and
                // starts updates, and locationCallback opens the map and hides progress when a fix
                // arrives. The waiting flag is set first, so the direct call below also passes its
                // check.
                Location location = locationTracker.getLastLocation();
                locationCallback.waitingForLocation = true;

                if (location != null) {
                    locationCallback.onLocationReceived(location);

                } else {
                    showProgress();
                    locationTracker.startUpdates(true);

                }

                break;
            }
        }

    }


    private void showPayCode() {
        mainNavigator.openPayCode();
    }


    /**
     * The tracker is built after the views are set up and only when there is an activity; an
     * activity that is a LocationTrackerHost also gets it registered.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        notifyComplete();
        notifyDismiss();
        notifyDialogDismiss();
        notifyRefresh();
        setLogo(R.drawable.loginlogo);

        initialize(view);
        showPoints(savedInstanceState);

        if (getActivity() != null) {
            locationTracker = new LocationTracker(getActivity(), locationCallback);
            if (getActivity() instanceof LocationTrackerHost) {
                ((LocationTrackerHost) getActivity()).registerLocationTracker(locationTracker);
            }

        }

    }
    /**
     * The point, shop search, shop finder, history and help tiles all route their clicks to
     * onClick.
     */
    private void initialize(View v) {

        pointsView =v.findViewById(R.id.tvUsePoint);
        pointLayout = v.findViewById(R.id.flPoint);
        pointLayout.setOnClickListener(this);
        v.findViewById(R.id.flSearchShopCanUse).setOnClickListener(this);
        v.findViewById(R.id.flFindShop).setOnClickListener(this);
        v.findViewById(R.id.flPayHistory).setOnClickListener(this);
        v.findViewById(R.id.flPayHelp).setOnClickListener(this);
    }

    /**
     * Shows the cached balance from AppDataManager until a reload replaces it.
     */
    private void showPoints(Bundle savedInstanceState) {
        AppDataManager appManager = AppDataManager.getInstance();
        PointInfo pointInfo = appManager.getPointInfo();

        pointsView.setText(StringUtils.formatWithCommas(pointInfo.usablePoint));
    }

    @Override
    protected String getTitle() {
        return "Acme Pay トップ";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tlc_pay_top;
    }

    /**
     * Reloads the balance only when ImageLoader reports a connection; otherwise it shows the
     * common error dialog, whose callback does nothing.
     */
    @Override
    protected void proceedWithoutLogin() {
        super.proceedWithoutLogin();
        if (ImageLoader.isNetworkConnected()) {

            startPointFlow();
        } else {

            ErrorDialogs.showCommonError(getContext(), ()->{

            });
        }

    }

    @Override
    public void onPositive(String tag, Object... params) {
        // Settings-dialog tags open the app settings; the explanation tags make the real request,
        // passing false as the fourth argument where onClick passes true.
        if ("request_camera_fragment".equals(tag) || "request_location_fragment".equals(tag)) {

            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentNavigator.openAppSettings(activity);

            }

        } else if ("dialog_show_relation_use_camera".equals(tag)) {
            permissionRequester.requestPermissions(
                    this,
                    99, new String[]{Manifest.permission.CAMERA},
                    false, permissionCallback);

        } else if ("dialog_show_relation_use_location".equals(tag)) {


            permissionRequester.requestPermissions(
                    this,
                    100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    false, permissionCallback);
        }


    }

    @Override
    public void onClick(View v) {

        // Ignores clicks the host does not accept, and clears all web view cookies before handling
        // any tile.
        if (!isClickAcceptable()) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(null);
        int buttonId = v.getId();
        switch (buttonId) {
            // The empty help and history cases have no break, so they fall through and all three
            // web tiles send their own id.
            case R.id.flPayHelp: {
            }

            case R.id.flPayHistory: {
            }
            case R.id.flSearchShopCanUse: {
                sendMessage(buttonId);
                break;
            }
            // When the load failed or exchange is blocked, the tile only toggles the menu.
            // Otherwise the first tap shows the camera explanation and records that it did, and
            // later taps request the permission directly.
            case R.id.flPoint: {
                if (pointLoadFailed || exchangeBlocked) {
                    toggleMenu(true);
                    break;
                }
                if (!AppPreferences.isCameraPermissionRequested()) {
                    AppPreferences.setCameraPermissionRequested();
                    permissionCallback.onShowRationale(99, Manifest.permission.CAMERA); //カメラ

                } else {
                    permissionRequester.requestPermissions(this,
                            99, new String[]{Manifest.permission.CAMERA},
                            true, permissionCallback);
                }


                break;
            }
            case R.id.flFindShop: {
                // Same first-tap pattern as the camera: the explanation once, then direct requests
                // for both fine and coarse location.
                if (!AppPreferences.isLocationPermissionRequested()) {
                    AppPreferences.setLocationPermissionRequested();
                    permissionCallback.onShowRationale(100, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); //位置情報

                } else {
                    permissionRequester.requestPermissions(this,
                            100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            true, permissionCallback);
                }

                break;
            }
        }

    }


    private void startPointFlow() {


        // Progress shows before the token check, and handleRefreshError hides it if the refresh
        // fails.
        showProgress();
        AppDataManager appManager = AppDataManager.getInstance();

        // Reset on each load. The flag is set when membersExchangeStatus contains either marker.
        exchangeBlocked = false;

        if (appManager.getPointInfo().membersExchangeStatus.contains("交換不可")) {
            exchangeBlocked = true;

        } else if (appManager.getPointInfo().membersExchangeStatus.contains("自動交換中")) {
            exchangeBlocked = true;
        }

        // The point load starts only after runWithToken confirms or refreshes the token.
        runWithToken(()-> loadPoints(appManager));

    }

    private void loadPoints(AppDataManager appManager) {
        TlcApi.getPointInfo(new TlcApi.PointInfoCallback() {

            @Override
            public void onSuccess(PointInfo pointInfo) {
                // On the UI thread, progress is hidden first; the isAdded and pointsView checks
                // make a result that arrives after detach, or before the view exists, change
                // nothing else.
                runOnUi(()->{

                    hideProgress();
                    if (isAdded()) {
                        //ちゃんと画面が初期化されたかどうか
                        if (pointsView == null) {
                            return;
                        }
                        MemberCard memberCard = appManager.getMemberCard();
                        pointsView.setText(StringUtils.formatWithCommas(pointInfo.usablePoint));

                        // A zero balance, a non-primary card, or an empty loginId marks the load as
                        // failed. The flPoint tile then toggles instead of opening the pay code.
                        if (pointInfo.usablePoint == 0 || memberCard.isNotPrimaryCard() || pointInfo.loginId.isEmpty()) {
                            pointLoadFailed = true;
                        } else {

                            pointLoadFailed = false;
                        }

                    }
                });
            }

            @Override
            public void onError(int resultCode, String errorMessage) {
                // Set directly in the callback, so the next tap on the point tile toggles the
                // menu.
                pointLoadFailed = true;
                showApiError(resultCode, errorMessage);

            }
        });
    }

    /**
     * Opens the map only for a fix asked for through code 100; fixes from the routine updates
     * started in onResume are ignored while the flag is false.
     */
    private class LocationResultListener implements LocationTracker.Listener {
        private boolean waitingForLocation;

        @Override
        public void onLocationReceived(Location location) {
            if (waitingForLocation) {
                hideProgress();
                waitingForLocation = false;
                // The coordinates go into the ll query parameter as latitude, a comma, then
                // longitude.
                String url = "https://points.example/service/pay/map/index?ll=" + location.getLatitude() + ","
                        + location.getLongitude();
                openWebView(url, "Acme Pay　現在地からお店を探す", true);
            }
        }

        @Override
        public void onLocationUnavailable() {
            hideProgress();
        }

        @Override
        public void onUpdatesStarted() {}

        @Override
        public void onUpdatesStopped() {}
    }
}
