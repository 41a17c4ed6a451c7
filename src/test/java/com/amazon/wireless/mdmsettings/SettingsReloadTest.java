package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.dcp.settings.SettingsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsReloadTest {
    @Test
    public void aReloadRunsARemotePassWhileTheRadioIsOnOnly() {
        Host.boot();
        Host.radio(true);
        ShadowLog.clear();
        SettingsCache.reload();
        Host.settle();
        String log = Host.log();
        assertTrue(log.contains("queueRemoteUpdate: reason=\"Remote settings updated\""));
        assertTrue(log.contains("handleMessage(): ACTION_REMOTE_UPDATE"));

        Host.radio(false);
        ShadowLog.clear();
        SettingsCache.reload();
        Host.settle();
        assertFalse(Host.log().contains("ACTION_REMOTE_UPDATE"));
    }
}
