/*
 * Checks the boot receiver's gate. BOOT_COMPLETED starts the service only under uid 1001 on a
 * device whose Build.WAN flag is set, and passes the boot action on in the start intent.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MdmSettingsReceiverTest {
    @Test
    public void bootStartsTheServiceAsThePhoneProcessOnAWanDevice() {
        ShadowProcess.setUid(1001);
        final Intent started = Host.sendBoot();
        assertEquals(MdmSettingsService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
    }

    @Test
    public void bootStartsNothingForAnotherUidOrADeviceWithoutWan() {
        // Any other uid gets no service start.
        ShadowProcess.setUid(10001);
        assertNull(Host.sendBoot());

        ShadowProcess.setUid(1001);
        // Build.WAN is a static shared by every test in the JVM, so the finally block restores it
        // even if the assertion fails.
        amazon.os.Build.WAN = false;
        try {
            assertNull(Host.sendBoot());
        } finally {
            amazon.os.Build.WAN = true;
        }
    }
}
