/*
 * Runs boot, radio-on and a connectivity broadcast against remote settings and S3 objects held in
 * a temporary folder. It checks that each configured group's index and signature are requested,
 * and that a signature which fails verification stops the pass. It also checks that a group with a
 * directory but no keys is never requested, and that nothing is saved or scheduled.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.dcp.settings.SettingsCache;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemotePassTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void connectivityAsksS3ForTheKeysOfTheSettingsAndKeepsNothingUnsigned() throws IOException {
        // The S3 root is the temp folder, so objects live at root/bucket/key with bucket
        // wireless-mdmsettings-prod.
        final File nv = new File(mFolder.newFolder("wireless-mdmsettings-prod"), "nv");
        nv.mkdir();
        Files.writeString(new File(nv, "index.json").toPath(), "{}");
        Files.writeString(new File(nv, "index.sig").toPath(), "not signed");
        final File settings = mFolder.newFile("settings.properties");
        // The NV index exists but its signature does not verify, and the apns keys name objects
        // that are absent.
        Files.writeString(settings.toPath(), "NV_DIRECTORY=nv\nNV_INDEX_KEY=index.json\n"
                + "NV_INDEX_SIGNATURE_KEY=index.sig\nNV_INDEX_CHECKSUM=00\n"
                + "APNS_DIRECTORY=apns\nAPNS_INDEX_KEY=missing.json\n"
                + "APNS_INDEX_SIGNATURE_KEY=missing.sig\nAPNS_INDEX_CHECKSUM=00\n"
                // A group whose directory is set but whose keys are not is skipped
                + "CARRIER_DIRECTORY=carrier\n");
        // Points the settings cache and the S3 client at the temp files before boot reads them.
        System.setProperty(SettingsCache.FILE_PROPERTY, settings.getPath());
        System.setProperty(AmazonS3Client.ROOT_PROPERTY, mFolder.getRoot().getPath());

        Host.boot();
        Host.radio(true);
        Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        final String log = Host.log();
        assertTrue(log.contains("GET wireless-mdmsettings-prod/nv/index.json"));
        assertTrue(log.contains("GET wireless-mdmsettings-prod/nv/index.sig"));
        assertTrue(log.contains("Failed to verify signature"));
        // Exactly three requests find no object.
        assertEquals(3, log.split("HTTP Status Code: 404").length - 1);
        assertTrue(log.contains("Failed to read \"apns/missing.json\""));
        assertFalse(log.contains("GET wireless-mdmsettings-prod/carrier/"));
        // The failed verification means no NV index is written under /data/radio.
        assertFalse(new File("/data/radio/nv_index.json").exists());
        final AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        // No alarm is left scheduled after the pass.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
