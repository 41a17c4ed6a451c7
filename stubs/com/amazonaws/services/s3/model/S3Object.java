/*
 * Replacement for the S3 SDK's object: its content as a stream.
 */
package com.amazonaws.services.s3.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class S3Object {
    private final byte[] mContent;

    public S3Object(final byte[] content) {
        mContent = content;
    }

    public InputStream getObjectContent() {
        return new ByteArrayInputStream(mContent);
    }
}
