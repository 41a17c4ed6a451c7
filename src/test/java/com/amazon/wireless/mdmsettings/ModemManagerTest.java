/*
 * Exercises ModemManager against the RIL fields. Each request runs on a worker thread while the
 * main looper is pumped, because the modem's replies arrive on the main looper. The tests cover
 * integer decoding, parsing of the baseband version, NV and EFS writes, and the two reboot modes
 * chosen by newInstance's flag.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;

import com.android.internal.telephony.RIL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ModemManager's answers through the modem stand-in, asked from another thread as UpdateManager
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public class ModemManagerTest {
    /**
     * Taken from the same RIL that Host drives, so tests set or read modem state directly.
     */
    private final RIL mRil = Host.ril();

    /**
     * Starts the request on its own thread and pumps the main looper until it finishes or 10
     * seconds pass. If the deadline passed, get with a zero timeout throws TimeoutException, which
     * fails the test.
     */
    private static <T> T ask(final Callable<T> request) throws Exception {
        final FutureTask<T> task = new FutureTask<>(request);
        final Thread thread = new Thread(task);
        // A daemon thread left blocked on an unanswered request cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // A request that the modem never answers fails the test instead of hanging it
        final long deadline = System.currentTimeMillis() + 10000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            Host.pump();
        }
        return task.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void integersAreOneOrFourBytesAndAnythingElseFails() throws Exception {
        final ModemManager modem = ModemManager.newInstance(false);

        // A single byte reads as unsigned, so 0xFF gives 255, not -1.
        mRil.modemSku = new byte[] {(byte) 0xFF};
        assertEquals(Integer.valueOf(255), ask(modem::getModemSku));

        assertTrue(ask(() -> modem.writeCarrierId(6)));
        assertEquals(Integer.valueOf(6), ask(modem::readCarrierId));
        // Two bytes is neither one nor four, so the read fails with -1, as does the empty array
        // below.
        mRil.carrierId = new byte[] {0, 0};
        assertEquals(Integer.valueOf(-1), ask(modem::readCarrierId));
        mRil.carrierId = new byte[0];
        assertEquals(Integer.valueOf(-1), ask(modem::readCarrierId));

        // No NV version has been written yet, so the read gives -1.
        assertEquals(Integer.valueOf(-1), ask(modem::readNvVersion));
        // The write of -5 succeeds, but it reads back as -1, the same value a failed read returns.
        assertTrue(ask(() -> modem.writeNvVersion(-5)));
        assertEquals(Integer.valueOf(-1), ask(modem::readNvVersion));

        // From the main thread a request would never be answered
        assertFalse(modem.writeNvVersion(1));
    }

    @Test
    public void theBasebandVersionGivesTheNameAndFirmwareVersion() throws Exception {
        // The name is the token before three two-digit groups, and the groups concatenate to
        // 012345, which is 12345. The text around the token is ignored.
        mRil.basebandVersion = "x MDM9607_01_23_45 y";
        ModemManager modem = ModemManager.newInstance(false);
        assertEquals("MDM9607", ask(modem::getModemName));
        assertEquals(Integer.valueOf(12345), ask(modem::getModemFwVersion));

        // With four groups, the first joins the name as AB_01 and the last three give 020304,
        // which is 20304.
        mRil.basebandVersion = "AB_01_02_03_04";
        modem = ModemManager.newInstance(false);
        assertEquals("AB_01", ask(modem::getModemName));
        assertEquals(Integer.valueOf(20304), ask(modem::getModemFwVersion));

        // Single-digit groups do not match, so there is no name and the firmware version is -1.
        mRil.basebandVersion = "MDM9607_1_2_3";
        modem = ModemManager.newInstance(false);
        assertNull(ask(modem::getModemName));
        assertEquals(Integer.valueOf(-1), ask(modem::getModemFwVersion));
    }

    @Test
    public void writesReachTheModemAndANullNvValueSendsNothing() throws Exception {
        final ModemManager modem = ModemManager.newInstance(false);

        assertTrue(ask(() -> modem.writeNvItem(453, new byte[] {1, 2, 3})));
        assertArrayEquals(new byte[] {1, 2, 3}, mRil.nvItems.get(453));
        assertTrue(ask(() -> modem.writeItemFile("/nv/item_files/a", new byte[] {4})));
        assertArrayEquals(new byte[] {4}, mRil.efsFiles.get("/nv/item_files/a"));
        assertTrue(ask(() -> modem.writeDataFile("/data/b", new byte[] {5, 6})));
        assertArrayEquals(new byte[] {5, 6}, mRil.efsFiles.get("/data/b"));
        assertTrue(ask(() -> modem.removeEfsFile("/nv/item_files/a")));
        assertFalse(mRil.efsFiles.containsKey("/nv/item_files/a"));
        assertTrue(ask(modem::syncEfs));
        assertTrue(ask(modem::setSpcCode));

        // A null value returns false and nothing reaches the modem's item map.
        assertFalse(ask(() -> modem.writeNvItem(7, null)));
        assertFalse(mRil.nvItems.containsKey(7));
    }

    @Test
    public void rebootRestartsTheModemOrOnlyTurnsTheRadioOff() throws Exception {
        // The radio starts on so that the reboot has a power-off to report.
        mRil.setRadioPower(true, null);
        final ModemManager restarting = ModemManager.newInstance(true);
        Host.pump();
        final List<String> events = new ArrayList<>();
        // Records each notification's userObj in arrival order, so the registration tags "off" and
        // "on" show the sequence.
        final Handler handler = new Handler(Looper.getMainLooper(),
                msg -> events.add((String) ((AsyncResult) msg.obj).userObj));
        restarting.registerForRadioOffOrNotAvailable(handler, 0, "off");
        restarting.registerForRadioOn(handler, 0, "on");

        assertTrue(ask(restarting::reboot));
        Host.pump();
        // A restarting reboot reports radio-off and then radio-on, and leaves the radio on.
        assertEquals(Arrays.asList("off", "on"), events);
        assertTrue(mRil.radioOn);
        assertTrue(restarting.isModemOn());

        final ModemManager powering = ModemManager.newInstance(false);
        Host.pump();
        // With the flag false, reboot only turns the radio off, and it stays off.
        assertTrue(ask(powering::reboot));
        Host.pump();
        assertFalse(mRil.radioOn);
        assertFalse(powering.isModemOn());
    }
}
