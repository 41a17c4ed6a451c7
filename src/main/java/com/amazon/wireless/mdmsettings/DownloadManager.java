/*
 * Fetches one S3 object by bucket and key, making up to three attempts with a pause after each
 * failed one. Before every attempt it checks the device's active network through the
 * ConnectivityManager taken from the Context given to newInstance, and gives up at once when there
 * is none. Service and client errors from the SDK are logged, not thrown, so callers get either
 * the object or null.
 */
package com.amazon.wireless.mdmsettings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;

/**
 * Downloads objects from S3, retrying a few times while a network connection is available.
 */
public class DownloadManager {
    private static final String LOG_TAG = "MdmSettings-DownloadManager";
    /**
     * Number of attempts, not extra retries after a first try.
     */
    private static final int NUM_RETRIES = 3;
    /**
     * Pause in milliseconds after each failed attempt, including the last one.
     */
    private static final int RETRY_INTERVAL = 3000;

    private ConnectivityManager mConnectivityManager;

    private DownloadManager(final Context context) {
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static DownloadManager newInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null!");
        }

        return new DownloadManager(context);
    }

    public S3Object getS3Object(final String bucket, final String key) {
        return getS3Object(bucket, key, NUM_RETRIES, RETRY_INTERVAL);
    }

    /**
     * Trace with the defaults: three failing attempts mean three requests and three 3000 ms
     * pauses, about 9 s plus request time, then null. Losing the network between attempts breaks
     * out early, also with null. AmazonServiceException extends AmazonClientException, so it must
     * be caught first to get its detailed log.
     */
    private S3Object getS3Object(final String bucket, final String key, final int retries, final int interval) {
        if (bucket == null) {
            throw new NullPointerException("bucket cannot be null!");
        }
        if (key == null) {
            throw new NullPointerException("key cannot be null!");
        }

        S3Object s3Object = null;

        for (int i = 0; i < retries; i++) {
            if (!hasNetworkConnection()) {
                Common.logw(LOG_TAG, "No network connection, aborting download");
                break;
            }

            try {
                // A fresh client is built for every attempt; nothing is kept between calls.
                final AmazonS3Client s3Client = new AmazonS3Client();
                s3Object = s3Client.getObject(bucket, key);
                break;
            }
            catch (final AmazonServiceException ase) {
                logAmazonServiceException(ase);
            }
            catch (final AmazonClientException ace) {
                logAmazonClientException(ace);
            }

            sleep(interval);
        }

        return s3Object;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    private boolean hasNetworkConnection() {
        final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return  ni != null && ni.isConnected();
    }

    /**
     * An interrupt only cuts the current pause short; the retry loop then goes on with its next
     * attempt.
     */
    private void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (final InterruptedException e) {
            // ignored
        }
    }

    /**
     * Logs the details of an AmazonServiceException.
     *
     * @param ase caught exception
     */
    private static final void logAmazonServiceException(final AmazonServiceException ase) {
        final String buf = "Caught an AmazonServiceException.\n" +
            "Error Message:    " + ase.getMessage() + "\n" +
            "HTTP Status Code: " + ase.getStatusCode() + "\n" +
            "AWS Error Code:   " + ase.getErrorCode() + "\n" +
            "Error Type:       " + ase.getErrorType() + "\n" +
            "Request ID:       " + ase.getRequestId();

        Common.loge(LOG_TAG, buf);
    }

    /**
     * Logs the message of an AmazonClientException.
     *
     * @param ace caught exception
     */
    private static final void logAmazonClientException(final AmazonClientException ace) {
        final String buf = "Caught an AmazonClientException.\n" +
            "Error Message:    " + ace.getMessage();

        Common.loge(LOG_TAG, buf);
    }
}
