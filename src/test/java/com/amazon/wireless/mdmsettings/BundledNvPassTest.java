/*
 * Checks the first radio-on pass for SKU 1. The modem gets carrier id 3 and NV version 0, and the
 * pass stops when the bundled index cannot be read, leaving every NV item and EFS file unwritten.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.internal.telephony.RIL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledNvPassTest {
    @Test
    public void firstRadioOnGivesTheModemTheCarrierOfItsSkuAndStopsAtTheBundledIndex() {
        final RIL ril = Host.ril();
        ril.modemSku = new byte[] {1};
        Host.boot();
        Host.radio(true);

        // Host.item reads the stored bytes as a native-order int.
        assertEquals(3, Host.item(ril.carrierId));
        assertEquals(0, Host.item(ril.nvVersion));
        assertTrue(Host.log().contains("Failed to read from \"nv_index.json\""));
        assertTrue(ril.nvItems.isEmpty() && ril.efsFiles.isEmpty());
    }
}
