/*
 * Keeps this device's Amazon SNS push subscriptions in step with the notification groups the
 * server assigns to the member. Each SNS call builds a new client from Cognito credentials in
 * ap-northeast-1, and subscribing registers the stored FCM token as a platform endpoint before
 * subscribing that endpoint to a topic. The ARNs SNS returns are kept in a local list in
 * AppPreferences, which syncTopics compares with the server list to decide what to subscribe and
 * unsubscribe. syncTopics and unsubscribeAllTopicsThen do their work on a new thread and call
 * their callbacks from it.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.model.ApiError;
import jp.prilafen.tlc.tlcPointApplication.model.LocalTopics;
import jp.prilafen.tlc.tlcPointApplication.model.Topic;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;

public class SnsTopicManager {
    private static final String TAG = "i";
    private static final String DEFAULT_TOPIC_ARN = "arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:YOUR_DEFAULT_TOPIC";

    public static AmazonSNSClient createSnsClient() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                App.getAppContext(),
                "ap-northeast-1:YOUR_IDENTITY_POOL_ID",
                Regions.AP_NORTHEAST_1
        );
        // A new client is built for each call, and callers then set its region to ap-northeast-1
        // themselves.
        return new AmazonSNSClient(credentialsProvider);
    }

    public static String getToken() {
        return AppPreferences.getFcmToken();
    }

    public static void setToken(String token) {
        AppPreferences.setFcmToken(token);
    }

    /**
     * トピックを購読し、ローカルの購読一覧に追加する
     *
     * @param topicArn 購読する ARN
     * @return 購読 ARN。失敗時は null
     */
    private static String subscribeTopic(String topicArn) {
        String result = null;
        try {
            AppLog.logDebug(TAG, "Try subscribe the topic: " + topicArn);

            AmazonSNSClient client = createSnsClient();
            client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
            String endpointArn = null;

            CreatePlatformEndpointRequest req = new CreatePlatformEndpointRequest();
            // The token comes from AppPreferences, so setToken must have stored the FCM token
            // before a subscribe can create an endpoint.
            req.setToken(getToken());
            req.setPlatformApplicationArn("arn:aws:sns:ap-northeast-1:YOUR_AWS_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION");
            endpointArn = client.createPlatformEndpoint(req).getEndpointArn();

            // The "application" protocol delivers topic messages as push notifications to the
            // endpoint created just above.
            final SubscribeResult subscribeResult = client.subscribe(topicArn, "application", endpointArn);
            AppLog.logDebug(TAG, "subscribeResult: " + subscribeResult);
            result = subscribeResult.getSubscriptionArn();

            // Update my topic arn
            final LocalTopics myTopics = AppPreferences.getNotificationGroupList();
            // The subscription ARN from SNS, not topicArn, goes into the local list; when an SNS
            // call throws, nothing is added and null is returned.
            myTopics.add(result);
            AppPreferences.setNotificationGroupList(myTopics);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppLog.logError(TAG, "subscribeTopic() :" + e.toString());
        }
        return result;
    }

    /**
     * Sync subscription state between Local and API side
     *
     * @param apiTopicArnList - topic that the member should be updated to
     * @param waitCallback    - callback which will be called on finish
     */
    public static void syncTopics(ApiError apiTopicArnList, TopicSyncCallback waitCallback) {
        new Thread(() -> {
            // Unsubscribe default topic to prevent from duplicate notification
            unsubscribeDefaultTopic();

            // Print out log of topic sent from API
            String apiTopicLogString = "";
            // apiTopicArnList.groups must not be null.
            for (Topic topic : apiTopicArnList.groups) {
                apiTopicLogString += "\n" + topic.toString();
            }
            // AppLog.logDebug has an empty body, so this text and the local-list text below are
            // built but never written.
            AppLog.logDebug(TAG, "Topics from API: " + apiTopicLogString);

            // Print out log of topic stored in Local
            String localTopicLogString = "";
            final LocalTopics localTopicList = AppPreferences.getNotificationGroupList();

            for (String topicArn : localTopicList.arns) {
                localTopicLogString += "\n" + topicArn;
            }
            AppLog.logDebug(TAG, "Topics from LOCAL: " + localTopicLogString);

            // Sync Process
            for (Topic topic : apiTopicArnList.groups) {
                // Server groups missing locally are subscribed first, and only then are local ARNs
                // the server no longer lists unsubscribed; a group already in the local list is
                // not subscribed again.
                if (!localTopicList.contains(topic.endpointArn)) {
                    subscribeTopic(topic.endpointArn);
                }
            }

            for (String localTopicArn : localTopicList.arns) {
                // hasEndpointArn decides whether the server still lists this ARN; when it does
                // not, unsubscribeTopic removes it from SNS and from the local list.
                if (!apiTopicArnList.hasEndpointArn(localTopicArn)) {
                    unsubscribeTopic(localTopicArn);
                }
            }

            // done async sync
            if (waitCallback != null)
                waitCallback.onComplete();
        }).start();
    }

    /**
     * Unsubscribe the default SNS topic
     */
    private static void unsubscribeDefaultTopic() {
        AppLog.logDebug(TAG, "unsubscribe default topic");
        unsubscribeTopic(DEFAULT_TOPIC_ARN);
    }

    /**
     * @param _topicArn Topic ARN to unsubscribe
     */
    private static void unsubscribeTopic(String _topicArn) {
        // 購読中かどうかの判定。購読中のみunsubscribe対象とする。
        // 既定トピックの定数そのものが渡された場合は常に対象とする。
        final LocalTopics myTopics = AppPreferences.getNotificationGroupList();
        if (!myTopics.contains(_topicArn)
                && _topicArn != DEFAULT_TOPIC_ARN
        ) {
            return;
        }

        String topicArn = _topicArn;
        // A value that LocalTopics.hasUuidSuffix rejects is first subscribed, to get an ARN that can then
        // be unsubscribed.
        if (!LocalTopics.hasUuidSuffix(topicArn)) {
            // subscribeTopic returns null on failure, and the check below then skips the
            // unsubscribe.
            topicArn = subscribeTopic(topicArn);
        }

        if (topicArn == null) {
            return;
        }

        try {
            AppLog.logDebug(TAG, "Try unsubscribe the topic: " + topicArn);
            AmazonSNSClient client = createSnsClient();
            client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
            client.unsubscribe(topicArn);
            // The ARN leaves the local list only after SNS accepts the unsubscribe.
            myTopics.remove(topicArn);
            AppPreferences.setNotificationGroupList(myTopics);
        } catch (InvalidParameterException e) {
            // When SNS rejects the ARN as an invalid parameter, it is still removed from the local
            // list; other errors leave it there.
            myTopics.remove(topicArn);
            AppPreferences.setNotificationGroupList(myTopics);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AppLog.logError(TAG, "unsubscribeTopic() :" + e.toString());
        }
    }

    public static void unsubscribeAllTopics() {
        unsubscribeAllTopicsThen(null);
    }

    public static void unsubscribeAllTopicsThen(UnsubscribeCallback callback) {
        new Thread(() -> {
            // The default topic goes first, then every ARN in the local list, each through
            // unsubscribeTopic.
            unsubscribeDefaultTopic();
            final LocalTopics localTopicList = AppPreferences.getNotificationGroupList();
            AppLog.logDebug(TAG, "before: " + AppPreferences.getNotificationGroupList().toString());
            for (String topicArn : localTopicList.arns) {
                unsubscribeTopic(topicArn);
            }
            AppLog.logDebug(TAG, "after: " + AppPreferences.getNotificationGroupList().toString());
            // The callback runs on this worker thread after every unsubscribe attempt, whether or
            // not each one succeeded.
            if (callback != null) {
                callback.onComplete();
            }
        }).start();
    }

    public interface TopicSyncCallback {
        void onComplete();
    }

    public interface UnsubscribeCallback {
        void onComplete();
    }
}
