// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Amazon Cognito sign-in).
// The S3 and SNS stand-ins need no credentials, so none are fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    /**
     * All arguments are ignored here, where the real provider keeps the pool id and region to
     * fetch and cache credentials.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
