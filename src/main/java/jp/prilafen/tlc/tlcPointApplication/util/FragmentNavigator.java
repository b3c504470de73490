/*
 * Gathers stateless helpers for fragments. Permission checks go through
 * ContextCompat.checkSelfPermission; the other helpers open the app details settings page and
 * enable or disable a set of views at once.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Permission checks, the app settings page and view enabling for fragments.
 */
public final class FragmentNavigator {

    /**
     * True only when every permission is granted; true for an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // The loop stops at the first permission that is not granted, so the rest are not
            // checked.
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, such as a denied permission, counts as not
        // granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's page in the system settings, where a permanently denied permission can be
     * granted.
     */
    public static void openAppSettings(FragmentActivity activity) {
        // The package: URI built from this app's package name points the details screen at this
        // app and not at another.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            // Every view gets the same state. A null element in the array throws a
            // NullPointerException part way through, leaving the earlier views already changed.
            view.setEnabled(enabled);
        }
    }
}
