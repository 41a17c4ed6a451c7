/*
 * Checks that a push of remote settings queues a remote update pass only while the radio is on. A
 * shadow AlarmManager makes cancel throw on a null PendingIntent, so a reload before any cooldown
 * alarm exists must not cancel one.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.amazon.dcp.settings.SettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsReloadTest.PlatformAlarmManager.class)
public class SettingsReloadTest {
    /**
     * AlarmManager as the platform has it for apps that target API 24 or later: cancelling a null
     * PendingIntent throws.
     */
    @Implements(AlarmManager.class)
    public static class PlatformAlarmManager extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void cancel(final PendingIntent operation) {
            if (operation == null) {
                throw new NullPointerException("cancel() called with a null PendingIntent");
            }
            super.cancel(operation);
        }
    }

    @Test
    public void aReloadRunsARemotePassWhileTheRadioIsOnOnly() {
        // No cooldown has run yet, so the reload has no alarm to cancel
        Host.boot();
        Host.radio(true);
        ShadowLog.clear();
        // reload calls the listeners at once, and settle then drains whatever they queued on the
        // handler thread.
        SettingsCache.reload();
        Host.settle();
        String log = Host.log();
        assertTrue(log.contains("queueRemoteUpdate: reason=\"Remote settings updated\""));
        assertTrue(log.contains("handleMessage(): ACTION_REMOTE_UPDATE"));

        // After the radio is turned off, the same reload must queue no update.
        Host.radio(false);
        ShadowLog.clear();
        SettingsCache.reload();
        Host.settle();
        assertFalse(Host.log().contains("ACTION_REMOTE_UPDATE"));
    }
}
