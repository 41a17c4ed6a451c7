/*
 * Replacement for the S3 SDK's service exception: a request that the store refused, with its HTTP
 * status and error code.
 */
package com.amazonaws;

import java.util.UUID;

public class AmazonServiceException extends AmazonClientException {
    private final int mStatusCode;
    private final String mErrorCode;
    private final String mRequestId = UUID.randomUUID().toString();

    public AmazonServiceException(final String message, final int statusCode,
            final String errorCode) {
        super(message, null);
        mStatusCode = statusCode;
        mErrorCode = errorCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * A status below 500 is the client's fault.
     */
    public String getErrorType() {
        return mStatusCode < 500 ? "Client" : "Service";
    }

    public String getRequestId() {
        return mRequestId;
    }
}
