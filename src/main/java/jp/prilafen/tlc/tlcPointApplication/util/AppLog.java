/*
 * Error lines are built by appending each extra argument to pre_msg with no separator, so
 * logError(tag, "id=", 5, "x") writes "id=5x" at error level.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.util.Log;

/**
 * エラーのみ出力し、debug / warning は出力しない
 */
public final class AppLog {

    public static void logError(String TAG, String pre_msg, Object... args) {
        StringBuilder msg = new StringBuilder(pre_msg);
        for(Object v : args) {
            msg.append(v);
        }
        Log.e(TAG, msg.toString());
    }

    public static void logDebug(String TAG, String pre_msg, Object... args) {
    }

    public static void logWarning(String TAG, String pre_msg, Object... args) {
    }

}
