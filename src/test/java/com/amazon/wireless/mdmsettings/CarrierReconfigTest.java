/*
 * Drives the carrier engine's ready broadcast through three cases. The first is a carrier the
 * modem already holds, the second a carrier that needs another SKU, and the third a mismatched
 * carrier on the right SKU. Only the third reaches the reconfig, which stops when no index can be
 * fetched.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.internal.telephony.RIL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CarrierReconfigTest {
    /**
     * Sets the carrier alpha, clears the log and broadcasts the engine's ready state. Because
     * ShadowLog.clear runs first and broadcast settles the handler thread, the returned log holds
     * only what this broadcast caused.
     */
    private static String engineReady(final String carrierAlpha) {
        ShadowSystemProperties.override("persist.telephony.carrier.alpha", carrierAlpha);
        ShadowLog.clear();
        Host.broadcast(new Intent("amazon.intent.action.CARRIER_ENGINE").putExtra("state", "ready"));
        return Host.log();
    }

    @Test
    public void theCarrierEngineReconfiguresOnlyForAnotherCarrierOfTheModemsSku() {
        final RIL ril = Host.ril();
        Host.boot();
        Host.radio(true);

        // The modem, SKU 0, already holds att
        String log = engineReady("att");
        assertTrue(log.contains("Carrier check: target=1, current=1"));
        assertFalse(log.contains("SKU check"));

        // vzw needs SKU 1
        log = engineReady("vzw");
        assertTrue(log.contains("SKU check: required=1, current=0"));
        assertFalse(log.contains("Performing carrier reconfig"));

        // Writing carrier 4 directly makes the current carrier differ from att's target 1 while
        // the SKU stays 0, so the next att check passes both gates.
        ril.carrierId = new byte[] {4};
        log = engineReady("att");
        assertTrue(log.contains("Performing carrier reconfig"));
        assertTrue(log.contains("Failed to get index"));
        // The index fetch fails before anything is written, so carrier 4 and the NV version 0 from
        // the first pass are both left as they were.
        assertArrayEquals(new byte[] {4}, ril.carrierId);
        assertEquals(0, Host.item(ril.nvVersion));
    }
}
