// Stand-in for the AWS SDK's SNS SubscribeResult.
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private final String subscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }

    @Override
    public String toString() {
        // A null ARN prints as "{SubscriptionArn: null}" here, while the AWS SDK leaves the field
        // out and prints "{}".
        return "{SubscriptionArn: " + subscriptionArn + "}";
    }
}
