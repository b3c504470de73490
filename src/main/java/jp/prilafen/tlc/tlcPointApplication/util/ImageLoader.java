/*
 * Downloads a list of image URLs in the background and reports each bitmap or error by index, then
 * signals once when every index has reported. loadImages starts one thread, which starts one
 * download thread per URL. Each download thread waits on DownloadTracker's three-permit semaphore,
 * so at most three fetches run at once. DownloadTracker counts reports under a lock and calls
 * onAllLoaded when the count reaches the list size, and every listener call arrives on a
 * background thread.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.prilafen.tlc.tlcPointApplication.App;

public class ImageLoader {

    /**
     * Reports only whether Android sees a connected active network, not whether any host answers,
     * and returns false when no ConnectivityManager is available.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        Context appContext = App.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            connected = (activeNetwork != null && activeNetwork.isConnected());
        }
        return connected;
    }

    public static void loadImages(Context context, ArrayList<String> urls, ImageLoadListener imageListener) {
        new Thread(() -> {
            // An empty list gets no report, so onAllLoaded is called here at once.
            ImageLoader.DownloadTracker downloadTracker = new ImageLoader.DownloadTracker(urls.size(), imageListener);
            if (urls.isEmpty()) imageListener.onAllLoaded();
            for (int i = 0; i < urls.size(); i++) {
                try {
                    // Each URL is decoded as UTF-8 before download, so "a%20b.png" and "a+b.png"
                    // are both fetched as "a b.png".
                    String url = URLDecoder.decode(urls.get(i), "UTF-8");
                    // All threads start at once, but only three get past acquirePermit at a time:
                    // with five URLs, the fourth and fifth wait until one of the first three
                    // reports.
                    ImageDownloadThread thread = new ImageDownloadThread(context, i, url, downloadTracker);
                    thread.start();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A URL that cannot be decoded is reported as an error for its index, so
                    // completed can still reach total. The permit that report releases is taken first.
                    downloadTracker.acquirePermit();
                    downloadTracker.reportError(i, e);
                }
            }
        }).start();
    }

    /**
     * Returns the input unchanged when decoding fails, such as on a malformed % sequence.
     */
    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return url;
        }
    }

    public interface ImageLoadListener {
        void onBitmapLoaded(int index, Bitmap bitmap);

        void onImageError(int index, Exception e);

        void onAllLoaded();
    }

    private static class ImageDownloadThread extends Thread {
        private Context context;
        private int index;
        private String url;
        private DownloadTracker tracker;

        ImageDownloadThread(Context context, int index, String url, ImageLoader.DownloadTracker downloadTracker) {
            this.context = context;
            this.index = index;
            this.url = url;
            this.tracker = downloadTracker;
        }

        @Override
        public void run() {
            // Blocks until one of the three permits is free; the report below releases it.
            tracker.acquirePermit();
            Picasso picasso = Picasso.with(context);
            try {
                RequestCreator requestCreator = picasso.load(url);
                // Both no-cache policies make every call fetch from the network and keep the
                // bitmap out of Picasso's memory cache.
                requestCreator.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
                requestCreator.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                Bitmap bmp = requestCreator.get();
                tracker.reportBitmap(index, bmp);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                tracker.reportError(index, e);
            }
        }
    }

    // 同時ダウンロード数を3に制限し、全件完了時にリスナーへ通知する
    private static class DownloadTracker {
        private int total;
        private int completed;
        private ImageLoader.ImageLoadListener listener;
        private final Object lock;
        private Semaphore semaphore;

        DownloadTracker(int total, ImageLoader.ImageLoadListener listener) {
            this.total = total;
            this.completed = 0;
            this.listener = listener;
            this.lock = new Object();
            this.semaphore = new Semaphore(3);
        }

        private void releasePermitAndCheckDone() {
            // Releasing, counting and the completion check share one lock, so with three URLs only
            // the third report to arrive calls onAllLoaded, from its own thread.
            synchronized (lock) {
                semaphore.release();
                completed++;
                if (total <= completed) listener.onAllLoaded();
            }
        }

        public void reportError(int index, Exception e) {
            // The per-image callback runs before the count changes and outside the lock, so
            // callbacks for different indexes can overlap, but each one comes before the
            // onAllLoaded that counts it.
            listener.onImageError(index, e);
            releasePermitAndCheckDone();
        }

        public void reportBitmap(int index, Bitmap bmp) {
            listener.onBitmapLoaded(index, bmp);
            releasePermitAndCheckDone();
        }

        public void acquirePermit() {
            try {
                semaphore.acquire();
            } catch (Exception e) {
                // If the wait is interrupted, the failure is recorded and the caller goes on
                // without a permit; its later report still releases one.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
