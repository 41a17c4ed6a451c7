package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.telephony.RIL;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ModemManager's answers through the modem stand-in, asked from another thread as UpdateManager
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public class ModemManagerTest {
    private final RIL mRil = Host.ril();

    private static <T> T ask(final Callable<T> request) throws Exception {
        final FutureTask<T> task = new FutureTask<>(request);
        new Thread(task).start();
        while (!task.isDone()) {
            Host.pump();
        }
        return task.get();
    }

    @Test
    public void integersAreOneOrFourBytesAndAnythingElseFails() throws Exception {
        final ModemManager modem = ModemManager.newInstance(false);

        mRil.modemSku = new byte[] {(byte) 0xFF};
        assertEquals(Integer.valueOf(255), ask(modem::getModemSku));

        assertTrue(ask(() -> modem.writeCarrierId(6)));
        assertEquals(Integer.valueOf(6), ask(modem::readCarrierId));
        mRil.carrierId = new byte[] {0, 0};
        assertEquals(Integer.valueOf(-1), ask(modem::readCarrierId));
        mRil.carrierId = new byte[0];
        assertEquals(Integer.valueOf(-1), ask(modem::readCarrierId));

        assertEquals(Integer.valueOf(-1), ask(modem::readNvVersion));
        assertTrue(ask(() -> modem.writeNvVersion(-5)));
        assertEquals(Integer.valueOf(-1), ask(modem::readNvVersion));

        // From the main thread a request would never be answered
        assertFalse(modem.writeNvVersion(1));
    }

    @Test
    public void theBasebandVersionGivesTheNameAndFirmwareVersion() throws Exception {
        mRil.basebandVersion = "x MDM9607_01_23_45 y";
        ModemManager modem = ModemManager.newInstance(false);
        assertEquals("MDM9607", ask(modem::getModemName));
        assertEquals(Integer.valueOf(12345), ask(modem::getModemFwVersion));

        mRil.basebandVersion = "AB_01_02_03_04";
        modem = ModemManager.newInstance(false);
        assertEquals("AB_01", ask(modem::getModemName));
        assertEquals(Integer.valueOf(20304), ask(modem::getModemFwVersion));

        mRil.basebandVersion = "MDM9607_1_2_3";
        modem = ModemManager.newInstance(false);
        assertNull(ask(modem::getModemName));
        assertEquals(Integer.valueOf(-1), ask(modem::getModemFwVersion));
    }
}
