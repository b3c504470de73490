// Stand-in for the AWS SDK's AmazonS3Exception: an error answer from S3 with its HTTP status.
package com.amazonaws.services.s3.model;

/**
 * This extends RuntimeException directly, so a catch of AmazonServiceException or
 * AmazonClientException, the real parent classes, does not catch it.
 */
public class AmazonS3Exception extends RuntimeException {
    private final String errorMessage;
    private final int statusCode;

    public AmazonS3Exception(String errorMessage, int statusCode) {
        super(errorMessage + " (Status Code: " + statusCode + ")");
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
