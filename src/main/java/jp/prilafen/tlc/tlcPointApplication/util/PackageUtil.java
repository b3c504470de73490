/*
 * Reads this app's package id, version code and version name through the application context, plus
 * the device manufacturer and model. The version getters share one PackageManager lookup, which
 * they repeat on each call, and they turn a failed lookup into 0 or an empty string.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.prilafen.tlc.tlcPointApplication.App;

/**
 * Package and device details. The package details are read through the application context.
 */
public final class PackageUtil {

    public static String getApplicationId() {
        return App.getAppContext().getPackageName();
    }

    /**
     * 0 when the package information cannot be read.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return (info == null) ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // Gives an empty string, not null, when the lookup fails.
        return (info == null) ? "" : info.versionName;
    }

    /**
     * For example "Google Pixel 7".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static PackageInfo getPackageInfo() {
        Context context = App.getAppContext();
        try {
            // Flags of 0 ask for the basic package information only, which is enough for the
            // version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is turned into null, and the getters above map null to 0 or an empty
            // string.
            return null;
        }
    }
}
