// Stand-in for the AWS SDK's Region. The S3 and SNS stand-ins serve every region alike.
package com.amazonaws.regions;

public final class Region {

    private Region() {
    }

    /**
     * Every call gives a new Region with no name or endpoints, where the real method returns the
     * one shared Region for that value.
     */
    public static Region getRegion(Regions region) {
        return new Region();
    }
}
