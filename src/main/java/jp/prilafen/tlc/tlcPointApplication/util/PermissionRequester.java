/*
 * Runs one runtime-permission request at a time for a Fragment and reports the result to a
 * PermissionCallback. requestPermissions either reports a grant at once, hands off to the callback
 * to show a rationale, or asks the system. The Fragment must then pass its
 * onRequestPermissionsResult arguments to handleResult. The requestCode, the callback and the
 * earlier rationale state are kept between these two calls.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

public final class PermissionRequester {

    private PermissionCallback callback;
    private int requestCode;
    private boolean pending;
    private boolean permanentlyDenied;

    private boolean shouldShowRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissions(Fragment fragment, int requestCode, String[] permissions, boolean ask, PermissionCallback callback) {
        // While a system request is in flight, any new call is ignored. The pending flag is
        // cleared only by handleResult, or by the two early returns below.
        if (this.pending) {
            return;
        }

        this.pending = true;
        this.requestCode = requestCode;
        this.callback = callback;

        // If the activity is gone, this check is skipped and the flow goes on as if the
        // permissions were not held.
        if (fragment.getActivity() != null && FragmentNavigator.hasPermissions(fragment.getActivity(), permissions)) {
            this.pending = false;
            if (this.callback != null) {
                this.callback.onGranted(this.requestCode, permissions);
            }
            return;
        }

        // This records whether any permission had a rationale before asking. handleResult later
        // needs this to tell "don't ask again" apart from a plain denial.
        this.permanentlyDenied = !shouldShowRationale(fragment, permissions);
        // When ask is true and a rationale is due, the callback takes over and no system dialog is
        // shown. Without a callback, the system is asked directly.
        if (!this.permanentlyDenied && ask) {
            if (this.callback != null) {
                this.pending = false;
                this.callback.onShowRationale(requestCode, permissions);
                return;
            }
        }

        fragment.requestPermissions(permissions, requestCode);
    }

    public void handleResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;
        this.pending = false;
        // Results for other request codes are ignored, but the pending flag is still cleared.
        if (requestCode == this.requestCode) {
            // Every permission must be granted. An empty grantResults array, which is what a
            // cancelled dialog gives, leaves result false.
            for (int grantResult : grantResults) {
                result = grantResult == PackageManager.PERMISSION_GRANTED;
                if (!result) {
                    break;
                }
            }
            if (this.callback != null) {
                if (result) {
                    this.callback.onGranted(requestCode, permissions);
                } else if (!shouldShowRationale(fragment, permissions) && this.permanentlyDenied) {
                    this.callback.onPermanentlyDenied(requestCode, permissions);
                } else {
                    this.callback.onDenied(requestCode, permissions);
                }
            }
        }
    }

    public interface PermissionCallback {
        void onDenied(int requestCode, String... permissions);

        void onGranted(int requestCode, String... permissions);

        void onPermanentlyDenied(int requestCode, String... permissions);

        void onShowRationale(int requestCode, String... permissions);
    }
}
