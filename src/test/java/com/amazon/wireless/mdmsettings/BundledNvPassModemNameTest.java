/*
 * Checks that when the baseband reports a modem name other than the one the service expects, the
 * first radio-on pass logs a mismatch and stops before reading any index.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledNvPassModemNameTest {
    @Test
    public void aBasebandNameOtherThanTheConfiguredOneStopsThePassBeforeTheIndex() {
        // The name is the part before the version groups, so this value yields MDM9x07.
        Host.ril().basebandVersion = "MDM9x07_01_02_03";
        Host.boot();
        Host.radio(true);

        final String log = Host.log();
        assertTrue(log.contains("Modem off or name mismatch: expected=MDM9607, found=MDM9x07"));
        assertFalse(log.contains("nv_index.json"));
    }
}
