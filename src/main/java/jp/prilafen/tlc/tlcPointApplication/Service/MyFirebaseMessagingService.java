/*
 * Receives Firebase Cloud Messaging tokens and messages. Each new token goes to SnsTopicManager. A
 * message is shown only when it has a data payload, a refresh token is stored, and push
 * notifications are enabled. A "default" key selects the banner path, which splits the text into
 * caption and body, stamps the send time in UTC, and shows an Announcement. Any other payload
 * becomes an InformationItem, shown as a rich or a plain notification by its category.
 */
package jp.prilafen.tlc.tlcPointApplication.Service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.InformationItem;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;
import jp.prilafen.tlc.tlcPointApplication.util.SnsTopicManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Every token Firebase issues is handed to SnsTopicManager, so a rotated token replaces
        // the old one there.
        SnsTopicManager.setToken(s);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.logDebug(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.logDebug(TAG, "Message data payload: " + remoteMessage.getData());
            TokenManager manager = TokenManager.getInstance();
            // If there is no stored refresh token or push is disabled, the message is dropped
            // without a notification; the payload has already been logged.
            if(manager.hasRefreshToken() && AppPreferences.isPushNotificationEnabled()) {
                Map<String, String> data = remoteMessage.getData();
                // The presence of the "default" key alone chooses the path; the other keys are
                // ignored on the banner path.
                if (data.containsKey("default")) {
                    handleBannerMessage(remoteMessage);
                } else {
                    handleTypedMessage(remoteMessage);
                }

            }
        }
    }

    private void handleTypedMessage(RemoteMessage remoteMessage) {
        InformationItem item = new InformationItem(remoteMessage);
        // Only the Image category gets the rich layout; every other category, or a missing one,
        // takes the plain information notification.
        if( item.getCategory() == InformationItem.PayloadType.Image) {
            NotificationHelper.showRichNotification(this, item);
        } else {
            NotificationHelper.showInformationNotification(this, item);
        }
    }

    private void handleBannerMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        final String msg = data.get("default");
        // Only the first line break splits the message. For "Sale\nToday\nonly", indexOf gives 4,
        // so the caption is "Sale" and the content is "Today\nonly", keeping the later break.
        int splitChPos = msg.indexOf("\n");
        // A message without a line break is shown as a caption only
        String caption = splitChPos < 0 ? msg : msg.substring(0, splitChPos);
        String content = splitChPos < 0 ? "" : msg.substring(splitChPos + 1);
        long ts = remoteMessage.getSentTime();
        // The sent time is epoch milliseconds and pushDatetime is formatted in UTC, not the device
        // time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(ts);
        // The pattern uses HH, a 24-hour clock, so the timestamp has no AM/PM marker.
        DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outputFormat.setTimeZone(calendar.getTimeZone());
        String date = outputFormat.format(calendar.getTime());
        Announcement item = new Announcement();
        // isGroup is the string "0", not a number, for every banner announcement.
        item.isGroup = "0";
        item.title = caption;
        item.text = content;
        item.pushDatetime = date;
        NotificationHelper.showNotification(this, item);
    }
}
