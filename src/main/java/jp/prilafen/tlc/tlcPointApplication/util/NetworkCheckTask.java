/*
 * Checks connectivity off the main thread with AsyncTask and reports the result through a
 * SimpleCallback. doInBackground first asks Android whether a network is connected, and only then
 * makes an HTTP request to a probe address. onPostExecute calls onSuccess only when both checks
 * passed, and onFailure otherwise.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.prilafen.tlc.tlcPointApplication.callback.SimpleCallback;

public class NetworkCheckTask extends AsyncTask<Void, Void, Void> {
    SimpleCallback callback;
    Context context;
    boolean connected;

    public NetworkCheckTask(Context ctx, SimpleCallback cb) {
        context = ctx;
        callback = cb;
    }

    public static boolean isInternetReachable() {
        boolean result = false;
        HttpURLConnection con = null;
        try {
            // The probe address can be overridden through the tlc.probe.url system property.
            URL obj = new URL(System.getProperty("tlc.probe.url", "http://www.google.com"));
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestProperty("User-Agent", "Test");
            con.setRequestProperty("Connection", "close");
            // Connect and read can each wait up to 60 seconds, so a silent network can hold the
            // check for about two minutes.
            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);
            con.connect();
            int rc = con.getResponseCode();
            // Only status 200 counts; any other status gives false, and a failed connection
            // returns false from the catch.
            if (rc == HttpURLConnection.HTTP_OK) {
                result = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            // The connection is closed on every path, including the early return from the catch.
            if (con != null) con.disconnect();
        }
        return result;
    }

    public static boolean isNetworkConnected(Context cxt) {
        ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        // cxt must be non-null; a null ConnectivityManager throws here, and doInBackground catches
        // that.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... values) {
        try {

            if (isNetworkConnected(context)) {
                if (isInternetReachable()) {
                    connected = true;
                } else {
                    connected = false;
                }
            } else {
                connected = false;
            }

        } catch (Exception e) {
            // After an exception, connected keeps its default of false, so the callback receives
            // onFailure.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (connected) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
