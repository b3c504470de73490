// Stand-in for the AWS SDK's SNS CreatePlatformEndpointRequest.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String platformApplicationArn;
    private String token;

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
