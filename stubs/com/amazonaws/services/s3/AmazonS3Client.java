/*
 * Replacement for the S3 client: the objects are files <root>/<bucket>/<key> on this machine, the
 * root named by the system property mdmsettings.s3.root, by default stubs/s3.
 */
package com.amazonaws.services.s3;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AmazonS3Client {
    private static final String LOG_TAG = "AmazonS3Client";

    public static final String ROOT_PROPERTY = "mdmsettings.s3.root";
    private static final String DEFAULT_ROOT = "stubs/s3";

    private final File mRoot = new File(System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT));

    /**
     * A missing object throws AmazonServiceException 404 NoSuchKey; any other failure to read
     * throws AmazonClientException.
     */
    public S3Object getObject(final String bucket, final String key) {
        Log.d(LOG_TAG, "GET " + bucket + "/" + key);
        final File file = new File(new File(mRoot, bucket), key);
        if (!file.exists()) {
            throw new AmazonServiceException("The specified key does not exist.", 404, "NoSuchKey");
        }
        try {
            return new S3Object(Files.readAllBytes(file.toPath()));
        } catch (final IOException e) {
            throw new AmazonClientException("Unable to read " + bucket + "/" + key, e);
        }
    }
}
