/*
 * Checks that a modem SKU the service does not know is logged and ends the pass before the carrier
 * id or NV version is written.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.telephony.RIL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledNvPassUnknownSkuTest {
    @Test
    public void aSkuOutsideTheTableWritesNothing() {
        final RIL ril = Host.ril();
        ril.modemSku = new byte[] {7};
        Host.boot();
        Host.radio(true);

        assertTrue(Host.log().contains("Invalid modem SKU: 7"));
        // Neither field was ever written, so both stay null rather than holding zero bytes.
        assertNull(ril.carrierId);
        assertNull(ril.nvVersion);
    }
}
