/*
 * Stand-in for the platform's RIL: an in-memory modem. Its state is public, for the start and the
 * tests to set and read. Each request stores what it is given and answers its Message at once.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class RIL {
    /**
     * Answered as a String, name_MM_mm_pp.
     */
    public String basebandVersion = "MDM9607_01_02_03";

    /**
     * Integer items as the modem answers them, in native byte order. An item never written (null)
     * answers with an exception. Writes store 4 bytes.
     */
    public byte[] modemSku = {0};
    public byte[] carrierId = null;
    public byte[] nvVersion = null;

    public boolean radioOn = false;
    public final Map<Integer, byte[]> nvItems = new HashMap<>();
    public final Map<String, byte[]> efsFiles = new HashMap<>();

    private final RegistrantList mOnRegistrants = new RegistrantList();
    private final RegistrantList mOffOrNotAvailableRegistrants = new RegistrantList();

    /**
     * As on the platform, a registrant added while the radio is on is told at once.
     */
    public void registerForOn(final Handler h, final int what, final Object obj) {
        final Registrant r = new Registrant(h, what, obj);
        mOnRegistrants.add(r);
        if (radioOn) {
            r.notifyRegistrant();
        }
    }

    public void registerForOffOrNotAvailable(final Handler h, final int what, final Object obj) {
        final Registrant r = new Registrant(h, what, obj);
        mOffOrNotAvailableRegistrants.add(r);
        if (!radioOn) {
            r.notifyRegistrant();
        }
    }

    public void setRadioPower(final boolean on, final Message result) {
        setRadioState(on);
        answer(result, null);
    }

    public void restartModem(final Message result) {
        setRadioState(false);
        setRadioState(true);
        answer(result, null);
    }

    public void writeNvItem(final int item, final byte[] value, final Message result) {
        nvItems.put(item, value);
        answer(result, null);
    }

    /**
     * Item and data files are kept alike, by path.
     */
    public void writeEfsFile(final String path, final byte[] value, final int type,
            final Message result) {
        efsFiles.put(path, value);
        answer(result, null);
    }

    public void removeEfsFile(final String path, final Message result) {
        efsFiles.remove(path);
        answer(result, null);
    }

    public void performEfsSync(final Message result) {
        answer(result, null);
    }

    public void setSpcCode(final Message result) {
        answer(result, null);
    }

    public void getModemSku(final Message result) {
        answerItem(result, modemSku);
    }

    public void getCarrierId(final Message result) {
        answerItem(result, carrierId);
    }

    public void setCarrierId(final int id, final Message result) {
        carrierId = encode(id);
        answer(result, null);
    }

    public void getCarrierNvVersion(final Message result) {
        answerItem(result, nvVersion);
    }

    public void setCarrierNvVersion(final int version, final Message result) {
        nvVersion = encode(version);
        answer(result, null);
    }

    public void getBasebandVersion(final Message result) {
        answer(result, basebandVersion);
    }

    private void setRadioState(final boolean on) {
        if (radioOn != on) {
            radioOn = on;
            (on ? mOnRegistrants : mOffOrNotAvailableRegistrants).notifyRegistrants();
        }
    }

    private static byte[] encode(final int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
    }

    private static void answerItem(final Message result, final byte[] item) {
        answer(result, item, item == null ? new IllegalStateException("Never written") : null);
    }

    private static void answer(final Message result, final Object value) {
        answer(result, value, null);
    }

    private static void answer(final Message result, final Object value, final Throwable e) {
        if (result != null) {
            AsyncResult.forMessage(result, value, e);
            result.sendToTarget();
        }
    }
}
