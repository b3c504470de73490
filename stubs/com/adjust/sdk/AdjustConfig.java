// Stand-in for the Adjust SDK's AdjustConfig (ad attribution; the real SDK reports to Adjust's servers).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;

    /**
     * The context is dropped here, while the real AdjustConfig keeps it for the SDK to use when it
     * starts.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }
}
