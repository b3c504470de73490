// Stand-in for the AWS SDK's Regions enum.
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only one constant here; the real enum lists every AWS region.
     */
    AP_NORTHEAST_1
}
