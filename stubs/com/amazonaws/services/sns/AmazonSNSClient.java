// Stand-in for the AWS SDK's AmazonSNSClient (Amazon SNS push notifications).
// Platform endpoints and topic subscriptions are kept in memory, shared by every client of the
// process; nothing is sent. Tests read them through endpoints() and subscriptions().
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonSNSClient {
    // endpoint ARN -> device token
    private static final Map<String, String> endpoints = new ConcurrentHashMap<>();
    // subscription ARN -> topic ARN
    private static final Map<String, String> subscriptions = new ConcurrentHashMap<>();

    /**
     * The credentials are ignored and setRegion does nothing, while the real client signs its
     * requests with them and sends them to that region's SNS endpoint.
     */
    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
    }

    /** Endpoint ARN to device token, for the endpoints created so far. */
    public static Map<String, String> endpoints() {
        return Collections.unmodifiableMap(endpoints);
    }

    /** Subscription ARN to topic ARN, for the subscriptions held now. */
    public static Map<String, String> subscriptions() {
        return Collections.unmodifiableMap(subscriptions);
    }

    /**
     * The ARN is derived from the application and token, so the same token under the same
     * application gives back the same endpoint, as in SNS, which also refuses an empty token.
     */
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        if (request.getToken() == null || request.getToken().isEmpty()) {
            throw new InvalidParameterException("Invalid parameter: Token");
        }
        String endpointArn = request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/"
                + nameUuid(request.getPlatformApplicationArn() + " " + request.getToken());
        endpoints.put(endpointArn, request.getToken());
        return new CreatePlatformEndpointResult(endpointArn);
    }

    /**
     * The ARN is derived from the topic, protocol and endpoint, so subscribing twice gives back the
     * same subscription, as in SNS.
     */
    public SubscribeResult subscribe(String topicArn, String protocol, String endpoint) {
        // Neither the topic nor the endpoint is checked here, while real SNS answers
        // NotFoundException for a topic that does not exist.
        String subscriptionArn = topicArn + ":" + nameUuid(topicArn + " " + protocol + " " + endpoint);
        subscriptions.put(subscriptionArn, topicArn);
        return new SubscribeResult(subscriptionArn);
    }

    public void unsubscribe(String subscriptionArn) {
        if (subscriptions.remove(subscriptionArn) == null) {
            throw new InvalidParameterException("Invalid parameter: SubscriptionArn " + subscriptionArn);
        }
    }

    private static UUID nameUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
