// Stand-in for the AWS SDK's SNS InvalidParameterException: SNS rejected a request parameter.
package com.amazonaws.services.sns.model;

/**
 * This extends RuntimeException directly, not AmazonServiceException as the real one does, so it
 * carries no status or error code.
 */
public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
