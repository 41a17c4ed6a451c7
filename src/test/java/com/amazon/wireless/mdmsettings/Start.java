package com.amazon.wireless.mdmsettings;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the service as the device would, under Robolectric, and prints its log: boot, radio on,
 * then a network connection. Its input is in stubs/: the modem's state in RIL, the remote
 * settings in remote-settings.properties, the S3 objects in s3/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Host.boot();
        Host.radio(true);
        Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
