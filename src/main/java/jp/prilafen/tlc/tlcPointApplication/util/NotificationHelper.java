/*
 * Builds and posts system notifications for server announcements and information items, and
 * registers this device's push token with the server. All notifications go to one high-importance
 * channel, which is created on demand, and each is posted under a string tag with the fixed id 1.
 * cancelNotification can therefore remove one notification by its tag, and cancelAllNotifications
 * removes every notification the app has posted. Tapping a notification opens LoginActivity while
 * the terms of service still need to be shown, and MainActivity otherwise. Any failure while
 * posting is sent to Crashlytics and logged, and no notification is shown.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.Objects;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.InformationItem;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    private static final String logTag = "s";
    /**
     * Content type of the JSON body that registerDevice sends. It is public so other code can
     * build bodies of the same type.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Returns the notification manager after making sure the information channel exists on API 26
     * and above. The channel is created only when the lookup finds none, so later calls leave its
     * settings alone. Below API 26 there are no channels, and the manager is returned unchanged.
     */
    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(mgr.getNotificationChannel("TLCPointApp_Information_Channel") == null) {
                NotificationChannel channel = new NotificationChannel("TLCPointApp_Information_Channel","お知らせ",NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("お知らせ");
                mgr.createNotificationChannel(channel);
            }
        }

        return mgr;
    }

    private static PendingIntent createContentIntent(Context context, InformationItem item) {
        // This choice is read again each time a notification is built, so a tap opens whichever
        // screen applies at that moment.
        Class<?> cls = AppPreferences.shouldShowTermOfService() ? LoginActivity.class : MainActivity.class;
        Intent intent = new Intent(context, cls);
        // With CLEAR_TOP, if the activity is already in the task, the activities above it are
        // finished and that instance is brought forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The item goes along as the "InformationDetail" extra, in the form returned by
        // toInboxMessage.
        intent.putExtra("InformationDetail", item.toInboxMessage());

        // The request code comes from the message id, the notification's tag, so each notification
        // keeps its own PendingIntent. FLAG_UPDATE_CURRENT overwrites the extras only when the same
        // message is posted again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23. Android 12 and later refuse a PendingIntent that
        // does not state whether it is mutable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Objects.hashCode turns a null message id into request code 0 instead of throwing.
        return PendingIntent.getActivity(context, Objects.hashCode(item.getMessageId()), intent, flags);
    }

    /**
     * areNotificationsEnabled reflects the app-wide switch in system settings, not the state of a
     * single channel.
     */
    public static boolean isNotificationEnabled(Context context) {
        boolean state = NotificationManagerCompat.from(context).areNotificationsEnabled();
        AppLog.logDebug(logTag, "Application Notification Setting =(" + state + ")");
        return state;
    }

    /**
     * Removes every notification this app has posted, whatever its tag.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();
    }

    /**
     * The uuid must be the tag the notification was posted with. Each show method posts with id 1,
     * so the pair (uuid, 1) matches exactly one notification.
     */
    public static void cancelNotification(Context context, String uuid) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(uuid,1);
    }

    /**
     * Sends the push token, the caller's uuid and the device's build fields as JSON through
     * TlcApi.sendDeviceInfo. If building the JSON fails, the error is logged and recorded, and the
     * callback is never called.
     */
    public static void registerDevice(String membersId, String serialNumber, String uuid,
                                      TlcApi.DeviceInfoCallback callback) {
        try {
            String token = SnsTopicManager.getToken();
            JSONObject json = new JSONObject();
            json.put("token", token)
                    .put("uuid", uuid)
                    .put("name", Build.PRODUCT)
                    .put("model", Build.DEVICE)
                    .put("systemName", "Android")
                    .put("systemVersion", Build.VERSION.RELEASE);
            RequestBody body = RequestBody.create(jsonMediaType, json.toString());
            TlcApi.sendDeviceInfo(membersId, serialNumber, body, callback);
        }
        catch(JSONException je) {
            AppLog.logError(logTag, je.toString());
            FirebaseCrashlytics.getInstance().recordException(je);
        }
    }

    /**
     * Posts an announcement, using annc.id as the tag, so posting again with the same id replaces
     * the shown notification. A null announcement is ignored.
     */
    public static void showNotification(Context context, Announcement annc) {
        if (annc == null) {
            return;
        }
        try {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This does the same screen choice as createContentIntent, but no extras are attached.
            Class<?> cls = AppPreferences.shouldShowTermOfService() ? LoginActivity.class : MainActivity.class;
            Intent intent = new Intent(context, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Every announcement uses request code 1 and so shares one PendingIntent. This does no
            // harm here, because the intent carries no per-announcement data.
            PendingIntent contentIntent 
                = PendingIntent.getActivity(context, 1, intent, flags);

            // Below API 26 the builder is created without a channel id. From 26 on, the channel is
            // created if it is missing before the builder is tied to it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(annc.title);
                builder.setContentText(annc.text);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.mipmap.icon_android_white);
                builder.setColor(ContextCompat.getColor(context, R.color.NotificationSmallIconColor));
                builder.setAutoCancel(true);

                Notification notification = builder.build();
                mgr.notify(annc.id,1, notification);
            }
            else {
                if (mgr.getNotificationChannel("TLCPointApp_Information_Channel") == null) {
                    NotificationChannel channel = new NotificationChannel("TLCPointApp_Information_Channel",  "お知らせ", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("お知らせ");
                    mgr.createNotificationChannel(channel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TLCPointApp_Information_Channel");
                builder.setContentTitle(annc.title);
                builder.setContentText(annc.text);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.mipmap.icon_android_white);
                builder.setColor(ContextCompat.getColor(context, R.color.NotificationSmallIconColor));
                builder.setAutoCancel(true);


                Notification notification = builder.build();
                mgr.notify(annc.id,1, notification);
            }
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppLog.logDebug(logTag, "sendNotification :" + ex);
        }
    }

    /**
     * Posts a text notification for an information item. The item's message id is used both as the
     * tag and as the source of the PendingIntent request code, so re-posting the same item
     * replaces its notification and its tap data. A null item is ignored.
     */
    public static void showInformationNotification(final Context aContext, final InformationItem aItemInfo) {
        if (aItemInfo == null) {
            return;
        }
        try {
            // The intent is built before the manager is fetched. This order does not matter, since
            // neither step depends on the other.
            PendingIntent contentIntent = createContentIntent(aContext, aItemInfo);
            NotificationManager mgr = getNotificationManager(aContext);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext, "TLCPointApp_Information_Channel");
            builder.setContentTitle(aItemInfo.getTitle());
            builder.setContentText(aItemInfo.getBody());
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.mipmap.icon_android_white);
            builder.setColor(ContextCompat.getColor(aContext, R.color.NotificationSmallIconColor));
            builder.setAutoCancel(true);

            Notification notification = builder.build();
            mgr.notify(aItemInfo.getMessageId(),1, notification);
        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppLog.logDebug(logTag, "sendNotification :" + ex);
        }
    }

    /**
     * Like showInformationNotification, but it uses custom collapsed and expanded layouts that
     * each show the title, the body and the item's image. DecoratedCustomViewStyle keeps the
     * system header and icon around these custom views.
     */
    public static void showRichNotification(final Context aContext, final InformationItem aItemInfo) {
        if (aItemInfo == null) {
            return;
        }
        try {
            PendingIntent contentIntent = createContentIntent(aContext, aItemInfo);
            NotificationManager mgr = getNotificationManager(aContext);

            RemoteViews smallView = new RemoteViews(aContext.getPackageName(), R.layout.notification_collapsed);
            smallView.setTextViewText(R.id.title, aItemInfo.getTitle());
            smallView.setTextViewText(R.id.body, aItemInfo.getBody());
            // fetchImage is called separately for each of the two layouts, so each layout gets its
            // own bitmap.
            smallView.setImageViewBitmap(R.id.imageView, aItemInfo.fetchImage());
            RemoteViews expandedView = new RemoteViews(aContext.getPackageName(), R.layout.notification_expanded);
            expandedView.setTextViewText(R.id.title, aItemInfo.getTitle());
            expandedView.setTextViewText(R.id.body, aItemInfo.getBody());
            expandedView.setImageViewBitmap(R.id.imageView, aItemInfo.fetchImage());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext, "TLCPointApp_Information_Channel");
            builder.setCustomContentView(smallView);
            builder.setCustomBigContentView(expandedView);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.mipmap.icon_android_white);
            builder.setColor(ContextCompat.getColor(aContext, R.color.NotificationSmallIconColor));
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setAutoCancel(true);

            Notification notification = builder.build();
            mgr.notify(aItemInfo.getMessageId(),1, notification);

        }
        catch(Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            AppLog.logDebug(logTag, "sendNotification :" + ex);
        }
    }

}
