/*
 * Drives push notifications end to end under Robolectric: switching push on and off from the push
 * setting screen, registering the device at sign-in, syncing SNS topic subscriptions, and turning
 * incoming FCM messages into system notifications. Each test signs in through the shared AppHost
 * rule and hands a token to MyFirebaseMessagingService before anything subscribes. Success is
 * checked in two places that must agree: the static subscription map on AmazonSNSClient, keyed by
 * subscription ARN with the topic ARN as value, and the subscription list kept in app preferences.
 * The helpers at the bottom build messages, open the setting screen and read both sides back.
 */
package jp.prilafen.tlc.tlcPointApplication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.Service.MyFirebaseMessagingService;
import jp.prilafen.tlc.tlcPointApplication.base.PushSettingFragment;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.repository.TokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Topic ARNs a signed-in member is expected to end up subscribed to; the sync tests compare
     * the SNS topic set against exactly these two.
     */
    private static final String ALL = "arn:aws:sns:ap-northeast-1:000000000000:all-members";
    private static final String CAMPAIGN = "arn:aws:sns:ap-northeast-1:000000000000:campaign";
    /**
     * Notification channel id the service posts to; the typed-message test checks both the channel
     * id and the channel's name and importance.
     */
    private static final String CHANNEL = "TLCPointApp_Information_Channel";

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Shared notification shadow; getNotification(tag, 1) looks up a posted notification by its
     * tag, which the tests show is the message-id from the info JSON.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    // The push switch turns on (device registered, topics subscribed, toast, pref) and off (all topics unsubscribed).
    @Test
    public void pushSwitchSubscribesAndUnsubscribes() throws Exception {
        host.signIn("uuid-0001");
        // A token is handed over before the switch is touched, since registration needs an
        // endpoint token to subscribe with.
        service().onNewToken("fcm-token-switch");
        // Forces the switch to start unchecked so the first click is the turn-on path.
        AppPreferences.setPushNotificationEnabled(false);
        Switch pushSwitch = openPushSetting();
        assertFalse(pushSwitch.isChecked());

        pushSwitch.performClick();
        // The topic set alone could match with leftover entries, so the stored list must also hold
        // exactly two subscription ARNs.
        assertTrue(host.waitFor(() -> topics().equals(new HashSet<>(Arrays.asList(ALL, CAMPAIGN)))
                && localTopics().size() == 2, 10));
        assertEquals("プッシュ通知をオンにしました", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.prefs().getBoolean("PREF_KEY_PUSH_NOTIFICATION_SETTING", false));

        pushSwitch.performClick();
        // Turning off must empty both sides: no SNS subscriptions remain and the stored list is
        // written back as the empty list "[]".
        assertTrue(host.waitFor(() -> AmazonSNSClient.subscriptions().isEmpty()
                && "[]".equals(AppHost.prefs().getString("PREF_KEY_NOTIFICATION_GROUP_LIST", "")), 10));
        assertEquals("プッシュ通知をオフにしました", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.prefs().getBoolean("PREF_KEY_PUSH_NOTIFICATION_SETTING", true));
    }

    // Signing in on the login page registers the unknown device (404 -> device info -> retry) and subscribes its topics.
    @Test
    public void signInRegistersDeviceAndSubscribesTopics() throws Exception {
        service().onNewToken("fcm-token-login");
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, LoginActivity.class.getName()));
        WebView web = host.current.findViewById(R.id.webViewId);
        // Starting a load of the login URL with a uuid query is what triggers sign-in and device
        // registration, so no real page load is needed.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://points.example/service/user/login/?uuid=uuid-0001", null);

        assertTrue(host.waitFor(() -> topics().equals(new HashSet<>(Arrays.asList(ALL, CAMPAIGN)))
                && localTopics().size() == 2, 15));
        // The stored list holds subscription ARNs, not topic ARNs, so it is compared with the
        // map's keys.
        assertEquals(new HashSet<>(localTopics()), AmazonSNSClient.subscriptions().keySet());
        assertTrue(AmazonSNSClient.endpoints().containsValue("fcm-token-login"));
    }

    // Rule: topic sync keeps held topics, subscribes new ones, unsubscribes gone ones and drops entries SNS no longer knows.
    @Test
    public void topicSyncSubscribesNewAndUnsubscribesGone() throws Exception {
        host.signIn("uuid-0001");
        service().onNewToken("fcm-token-sync");
        AmazonSNSClient sns = new AmazonSNSClient(null);
        // held is a live subscription to ALL made through an earlier endpoint; the sync should
        // keep it rather than subscribe ALL a second time.
        String held = sns.subscribe(ALL, "application", "earlier-endpoint").getSubscriptionArn();
        String gone = sns.subscribe("arn:aws:sns:ap-northeast-1:000000000000:old-campaign", "application",
                "earlier-endpoint").getSubscriptionArn();
        // stale is never subscribed, so SNS does not know it; the random suffix keeps it from
        // matching any real subscription.
        String stale = "arn:aws:sns:ap-northeast-1:000000000000:retired:" + UUID.randomUUID();
        // Written in the same "[a, b, c]" form that localTopics parses; push is stored as off so
        // the click turns it on and runs the sync.
        AppHost.prefs().edit().putString("PREF_KEY_NOTIFICATION_GROUP_LIST", "[" + held + ", " + gone + ", " + stale + "]")
                .putBoolean("PREF_KEY_PUSH_NOTIFICATION_SETTING", false).commit();

        openPushSetting().performClick();
        assertTrue(host.waitFor(() -> topics().equals(new HashSet<>(Arrays.asList(ALL, CAMPAIGN)))
                && localTopics().size() == 2, 10));
        // Exactly two left means gone was unsubscribed and stale dropped; held still present means
        // ALL was kept and only CAMPAIGN was added.
        assertEquals(2, AmazonSNSClient.subscriptions().size());
        assertTrue(AmazonSNSClient.subscriptions().containsKey(held));
        assertEquals(new HashSet<>(localTopics()), AmazonSNSClient.subscriptions().keySet());
    }

    // Push messages become notifications (typed, default, image); none when push is off or signed out; the tap target.
    @Test
    public void pushMessageBecomesNotification() throws Exception {
        host.signIn("uuid-0001");
        MyFirebaseMessagingService service = service();
        service.onMessageReceived(message("title", "ポイント付与", "body", "100ポイント付与しました", "category", "text",
                "info", "{\"message-id\": \"N1\"}"));
        Notification typed = notifications.getNotification("N1", 1);
        assertEquals("ポイント付与", typed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100ポイント付与しました", typed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CHANNEL, typed.getChannelId());
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(CHANNEL);
        assertEquals("お知らせ", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        Intent tap = shadowOf(typed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, tap.getFlags());
        Announcement detail = (Announcement) tap.getSerializableExtra("InformationDetail");
        assertEquals("N1", detail.id);
        assertEquals("ポイント付与", detail.title);

        service.onMessageReceived(message("default", "セール\n本日\n限定"));
        // A default payload carries no info JSON, so the notification is posted under the empty
        // tag.
        Notification plain = notifications.getNotification("", 1);
        assertEquals("セール", plain.extras.getString(Notification.EXTRA_TITLE));
        // The default text is split at the first line break: "セール" becomes the title and the rest,
        // "本日\n限定", the body with its inner break kept.
        assertEquals("本日\n限定", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onMessageReceived(message("title", "新着画像", "body", "画像のお知らせ", "category", "image",
                "info", "{\"message-id\": \"N5\", \"content-url\": \"https://127.0.0.1:1/n5.png\"}"));
        Notification rich = notifications.getNotification("N5", 1);
        // An image message with a content-url gets custom collapsed and expanded layouts instead
        // of the standard template.
        assertEquals(R.layout.notification_collapsed, rich.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded, rich.bigContentView.getLayoutId());
        View collapsed = rich.contentView.apply(context, new FrameLayout(context));
        assertEquals(Arrays.asList("新着画像", "画像のお知らせ"), AppHost.texts(collapsed));
        // Re-reads the first notification's tap intent after two more were posted, checking that
        // later notifications did not replace its InformationDetail extra.
        assertEquals("N1", ((Announcement) shadowOf(typed.contentIntent).getSavedIntent()
                .getSerializableExtra("InformationDetail")).id);

        // With the terms-of-service flag set, the tap target becomes LoginActivity instead of
        // MainActivity while the same Announcement extra still rides along.
        AppPreferences.setShowTermOfService(true);
        service.onMessageReceived(message("title", "規約", "body", "本文", "category", "text",
                "info", "{\"message-id\": \"N8\"}"));
        Intent pending = shadowOf(notifications.getNotification("N8", 1).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), pending.getComponent().getClassName());
        assertEquals("N8", ((Announcement) pending.getSerializableExtra("InformationDetail")).id);

        AppPreferences.setPushNotificationEnabled(false);
        service.onMessageReceived(message("title", "オフ", "body", "本文", "category", "text",
                "info", "{\"message-id\": \"N6\"}"));
        assertNull(notifications.getNotification("N6", 1));
        AppPreferences.setPushNotificationEnabled(true);
        // Clearing tokens stands for signed out; no notification is expected even with push
        // switched back on.
        TokenManager.getInstance().clear();
        service.onMessageReceived(message("title", "未ログイン", "body", "本文", "category", "text",
                "info", "{\"message-id\": \"N7\"}"));
        assertNull(notifications.getNotification("N7", 1));
        // Four were posted: N1, the untagged default, N5 and N8; N6 (push off) and N7 (signed out)
        // were dropped.
        assertEquals(4, notifications.size());
    }

    // Rule: push payloads - a default without a line break is all title; bad info JSON, an image without content-url or no
    // category is text; an image over plain http is still shown.
    @Test
    public void pushPayloadsFallBackToText() throws Exception {
        host.signIn("uuid-0001");
        MyFirebaseMessagingService service = service();
        service.onMessageReceived(message("default", "お知らせがあります"));
        Notification plain = notifications.getNotification("", 1);
        assertEquals("お知らせがあります", plain.extras.getString(Notification.EXTRA_TITLE));
        // The body is read with a "" fallback because a single-line default may leave EXTRA_TEXT
        // unset.
        assertEquals("", String.valueOf(plain.extras.getCharSequence(Notification.EXTRA_TEXT, "")));

        service.onMessageReceived(message("title", "壊れた情報", "body", "本文A", "category", "image", "info", "{message"));
        // Unparseable info JSON leaves no message-id, so the notification is looked up under a
        // null tag and its Announcement id is null.
        Notification broken = notifications.getNotification(null, 1);
        assertEquals("壊れた情報", broken.extras.getString(Notification.EXTRA_TITLE));
        assertNull(broken.contentView);
        assertNull(((Announcement) shadowOf(broken.contentIntent).getSavedIntent()
                .getSerializableExtra("InformationDetail")).id);

        service.onMessageReceived(message("title", "画像なし", "body", "本文B", "category", "image",
                "info", "{\"message-id\": \"N3\"}"));
        Notification noImage = notifications.getNotification("N3", 1);
        assertEquals("画像なし", noImage.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文B", noImage.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An image category without content-url falls back to the plain text template, so no
        // custom content view is set.
        assertNull(noImage.contentView);

        service.onMessageReceived(message("title", "分類なし", "body", "本文C", "info", "{\"message-id\": \"N4\"}"));
        assertEquals("分類なし", notifications.getNotification("N4", 1).extras.getString(Notification.EXTRA_TITLE));

        service.onMessageReceived(message("title", "http画像", "body", "本文D", "category", "image",
                "info", "{\"message-id\": \"N9\", \"content-url\": \"http://127.0.0.1:1/n9.png\"}"));
        // A plain-http content-url still produces the custom image layout rather than falling back
        // to text.
        assertEquals(R.layout.notification_collapsed, notifications.getNotification("N9", 1).contentView.getLayoutId());
    }

    /**
     * Relaunches MainActivity and opens the push setting menu, waiting until the content fragment
     * is a PushSettingFragment before reading its switch.
     */
    private Switch openPushSetting() throws ClassNotFoundException {
        host.launch(new Intent(context, MainActivity.class));
        host.tapMenuItem(R.id.menu_item_push_setting);
        assertTrue(host.waitFor(() -> host.content() instanceof PushSettingFragment, 5));
        return host.content().getView().findViewById(R.id.push_setting_switch);
    }

    /**
     * Each call builds and creates a fresh service instance through Robolectric, so no state
     * carries over between calls.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Reads its arguments as key, value pairs; the i + 1 < length test drops a trailing odd key,
     * so message("a", "b", "c") stores only a=b. A sent time is added on every message.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        data.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(data);
    }

    /**
     * Collects the topic ARNs from the map values into a set, so two subscriptions to one topic
     * count once.
     */
    private static Set<String> topics() {
        return new HashSet<>(AmazonSNSClient.subscriptions().values());
    }

    /**
     * Parses the stored list without a JSON parser: "[a, b]" loses its brackets, is split on
     * commas and trimmed, and blank pieces are skipped, so "[]" or a missing key gives an empty
     * list. Commas can be used because ARNs contain colons but no commas.
     */
    private List<String> localTopics() {
        String stored = AppHost.prefs().getString("PREF_KEY_NOTIFICATION_GROUP_LIST", "[]");
        List<String> arns = new ArrayList<>();
        for (String arn : stored.replace("[", "").replace("]", "").split(",")) {
            if (!arn.trim().isEmpty()) {
                arns.add(arn.trim());
            }
        }
        return arns;
    }
}
