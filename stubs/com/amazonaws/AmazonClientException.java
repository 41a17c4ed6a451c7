/*
 * Replacement for the S3 SDK's client exception: a request that could not be carried out.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
