/*
 * Gives worker threads blocking access to modem operations: NV item and EFS file writes, carrier
 * ID and NV version reads and writes, SKU and baseband version queries, and a modem reboot. Each
 * public method packs its argument into a MainThreadRequest and calls sendRequest, which posts a
 * CMD_* message to MainThreadHandler and waits on that request object. The handler issues the RIL
 * call with a completion message of an EVENT_RIL_RESPONSE_* kind, then decodes the AsyncResult
 * into a status, an integer or a string, stores it in the request and wakes the waiting thread.
 * The same handler takes radio on and off events from the RIL, updates mModemOn and passes them on
 * to registered handlers. The baseband name, firmware version and SKU are cached after the first
 * successful query.
 */
package com.amazon.wireless.mdmsettings;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;

import com.android.internal.telephony.PhoneBase;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneProxy;
import com.android.internal.telephony.RIL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Manages the baseband/modem state and provides a mechanism for
 * other threads to issue commands onto the RIL request queue
 * through the main thread.
 */
public class ModemManager {

    private static final String LOG_TAG = "MdmSettings-ModemManager";

    private static final String SYS_PROP_MODEM_FIRMWARE_VERSION =
            "gsm.version.baseband";

    /* Internal command definitions used for delivering commands
     * to the main thread.
     */
    private static final int CMD_RIL_READ_CARRIER_NV_VER = 0;
    private static final int CMD_RIL_WRITE_CARRIER_NV_VER = 1;
    private static final int CMD_RIL_WRITE_NV_ITEM = 2;
    private static final int CMD_RIL_WRITE_ITEM_FILE = 3;
    private static final int CMD_RIL_WRITE_DATA_FILE = 4;
    private static final int CMD_RIL_REMOVE_EFS_FILE = 5;
    private static final int CMD_RIL_SYNC_EFS = 6;
    private static final int CMD_RIL_SET_SPC_CODE = 7;
    private static final int CMD_RIL_REBOOT_MODEM = 8;
    private static final int CMD_RIL_READ_CARRIER_ID = 9;
    private static final int CMD_RIL_WRITE_CARRIER_ID = 10;
    private static final int CMD_RIL_GET_MODEM_SKU = 11;
    private static final int CMD_RIL_GET_BASEBAND_VERSION = 12;

    /* EFS file types passed to the RIL */
    private static final int ITEM_FILE = 0;
    private static final int DATA_FILE = 1;

    /* Internal event types used to communicate between
     * the main thread handler and the client.
     */
    private static final int EVENT_RIL_RESPONSE_NONE = 100;
    /**
     * The event codes start at 100 so they cannot collide with the CMD_* codes 0 to 12, because
     * MainThreadHandler dispatches both kinds through one switch on Message.what.
     */
    private static final int EVENT_RIL_RESPONSE_INT = 101;
    private static final int EVENT_RIL_RESPONSE_STRING = 102;

    /**
     * Results stored for status-only commands; STATUS_ERR is -1, so the integer readers also treat
     * it, like any negative reply, as a failure.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_ERR = -1;

    /* RIL methods handled by the main thread */
    private final RIL mRil;
    /**
     * Bound to the looper of the thread that runs the constructor; sendRequest compares against
     * this looper to refuse calls that would block it.
     */
    private MainThreadHandler mMainThreadHandler;

    /**
     * Filled by the register methods and notified from the handler thread when the radio events
     * arrive; removal is by handler.
     */
    private RegistrantList mRadioOnRegistrants = new RegistrantList();
    private RegistrantList mRadioOffOrNotAvailableRegistrants = new RegistrantList();

    /**
     * 103 and 104 continue the event range after the response codes, for the same reason of
     * sharing one switch.
     */
    private static final int EVENT_RIL_RADIO_ON = 103;
    private static final int EVENT_RIL_RADIO_OFF_OR_NOT_AVAILABLE = 104;

    /**
     * Written only on the handler thread by radio events; stays false until the first radio-on
     * event has been handled.
     */
    private boolean mModemOn = false;

    /**
     * Set together with mModemFwVersion by parseBasebandVersion; null here and -1 there mean not
     * yet obtained, and make the getters query again.
     */
    private String mModemName = null;
    private int mModemFwVersion = -1;

    /**
     * Stays -1 until getModemSku receives a non-negative SKU, so a failed query is retried on the
     * next call.
     */
    private int mSku = -1;

    /**
     * Chooses, in the reboot command, between restartModem and powering the radio off.
     */
    private final boolean mDiagCommandReboot;

    /* Static method to construct a ModemManager instance */
    public static ModemManager newInstance(
            boolean diagCommandReboot) {
        return new ModemManager(diagCommandReboot);
    }

    /**
     * Each radio-on event handled by MainThreadHandler sends this handler a message with the given
     * what and obj.
     */
    public void registerForRadioOn(Handler handler, int what, Object obj) {
        Registrant r = new Registrant (handler, what, obj);
        mRadioOnRegistrants.add(r);
    }

    public void unregisterForRadioOn(Handler handler) {
        mRadioOnRegistrants.remove(handler);
    }

    public void registerForRadioOffOrNotAvailable(Handler handler, int what, Object obj) {
        Registrant r = new Registrant (handler, what, obj);
        mRadioOffOrNotAvailableRegistrants.add(r);
    }

    public void unregisterForRadioOffOrNotAvailable(Handler handler) {
        mRadioOffOrNotAvailableRegistrants.remove(handler);
    }

    /* To access the underlying RIL methods, it is necessary to pass
     * messages to the main thread. This is the client utility method
     * that allows clients to pass messages to the main thread to access
     * the underlying RIL function. Additionally this method waits for
     * the response from the RIL via the Looper before returning.
     *
     * The caller must not call from the main thread as this can cause a deadlock,
     * since the main thread will not be able to process the MainThreadRequest
     * being forwarded here.
     */
    private Object sendRequest(int command) {
        return sendRequest(command, null);
    }

    /**
     * The argument travels inside the request so that the handler can attach the same request to
     * the RIL completion message as its user object.
     */
    private Object sendRequest(int command, Object argument) {
        if (Looper.myLooper() == mMainThreadHandler.getLooper()) {
            throw new RuntimeException(
                    "This method will deadlock if called from the main thread.");
        }

        MainThreadRequest request = new MainThreadRequest(argument);
        Message msg = mMainThreadHandler.obtainMessage(command, request);
        msg.sendToTarget();

        /* Watch for the result and wait for the notification */
        synchronized (request) {
            // The loop guards against wakeups before the handler has stored a result; every
            // response branch stores a non-null value, so null means only not yet answered.
            while (request.result == null) {
                try {
                    request.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // This is an Integer for status and integer commands and a String for the baseband query;
        // callers unbox or cast it, and a wrong type surfaces as a RuntimeException that they
        // catch.
        return request.result;
    }

    public boolean isModemOn() {
        return mModemOn;
    }

    /* Reboot the modem */
    public boolean reboot() {
        boolean ret = false;

        try {
            // The cast unboxes the Integer status; the RuntimeException that sendRequest throws on
            // the main thread is caught below and reported as false.
            int rsp = (int) sendRequest(CMD_RIL_REBOOT_MODEM);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "reboot " + e);
        }
        return ret;
    }

    /* Issue the NV write item command to the RIL */
    public boolean writeNvItem(int item, byte [] val) {
        boolean ret = false;

        try {
            // The params object clones val, so later changes by the caller do not reach the RIL; a
            // null val throws a NullPointerException here, which the catch turns into false.
            NvItemParams nip = new NvItemParams(item, val, val.length);
            int rsp = (int) sendRequest(CMD_RIL_WRITE_NV_ITEM, nip);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "writeNvItem " + e);
        }
        return ret;
    }

    /* Write an EFS item file. */
    public boolean writeItemFile(String path, byte[] val) {
        boolean ret = false;

        try {
            // The handler picks ITEM_FILE from the command code, not from the params.
            EfsFileParams efp = new EfsFileParams(path, val, val.length);
            int rsp = (int) sendRequest(CMD_RIL_WRITE_ITEM_FILE, efp);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "writeItemFile " + e);
        }
        return ret;
    }

    /* Write an EFS data file. */
    public boolean writeDataFile(String path, byte [] val) {
        boolean ret = false;

        try {
            // Differs from writeItemFile only in the command code, which makes the handler pass
            // DATA_FILE.
            EfsFileParams efp = new EfsFileParams(path, val, val.length);
            int rsp = (int) sendRequest(CMD_RIL_WRITE_DATA_FILE, efp);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "writeDataFile " + e);
        }
        return ret;
    }

    public boolean removeEfsFile(String path) {
        boolean ret = false;

        try {
            // Uses the path-only constructor, so no bytes are sent.
            EfsFileParams efp = new EfsFileParams(path);
            int rsp = (int) sendRequest(CMD_RIL_REMOVE_EFS_FILE, efp);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "removeEfsFile " + e);
        }
        return ret;
    }

    public int getModemSku() {
        // Cached after the first success: for example, a reply decoding to 2 sets mSku to 2, and
        // later calls skip the RIL.
        if (mSku < 0) {
            try {
                int rsp = (int) sendRequest(CMD_RIL_GET_MODEM_SKU);
                // Negative values include STATUS_ERR from a failed RIL call and any negative int
                // decoded from a 4-byte reply.
                if (rsp >= 0) {
                    mSku = rsp;
                } else {
                    Common.loge(LOG_TAG, "Failed to get modem SKU");
                }
            } catch (RuntimeException e) {
                Common.loge(LOG_TAG, "getModemSku " + e);
            }
        }
        return mSku;
    }

    public int readCarrierId() {
        // Not cached: each call queries the RIL, and -1 is returned on any failure or negative
        // reply.
        int id = -1;

        try {
            int rsp = (int) sendRequest(CMD_RIL_READ_CARRIER_ID);
            if (rsp >= 0) {
                id = rsp;
            } else {
                Common.loge(LOG_TAG, "Failed to read Carrier ID");
            }
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "readCarrierId " + e);
        }
        return id;
    }

    /* Write the carrier ID of the modem */
    public boolean writeCarrierId(int id) {
        boolean ret = false;

        try {
            // id is autoboxed to Integer; the handler casts the argument back before calling
            // setCarrierId.
            int rsp = (int) sendRequest(CMD_RIL_WRITE_CARRIER_ID, id);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "writeCarrierId " + e);
        }
        return ret;
    }

    /* Query the NV version of the modem */
    public int readNvVersion() {
        int ver = -1;

        try {
            // Same decoding as readCarrierId: a 1-byte reply reads as 0 to 255, and a 4-byte reply
            // as a signed int.
            int rsp = (int) sendRequest(CMD_RIL_READ_CARRIER_NV_VER);
            if (rsp >= 0) {
                ver = rsp;
            } else {
                Common.loge(LOG_TAG, "Failed to read NV version");
            }
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "readNvVersion " + e);
        }
        return ver;
    }

    /* Write the NV version of the modem */
    public boolean writeNvVersion(int ver) {
        boolean ret = false;

        try {
            int rsp = (int) sendRequest(CMD_RIL_WRITE_CARRIER_NV_VER, ver);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "writeNvVersion " + e);
        }
        return ret;
    }

    public boolean syncEfs() {
        // A status-only command with no argument; true only when the RIL completion carried no
        // exception.
        boolean ret = false;

        try {
            int rsp = (int) sendRequest(CMD_RIL_SYNC_EFS);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "syncEfs " + e);
        }
        return ret;
    }

    public boolean setSpcCode() {
        boolean ret = false;

        try {
            int rsp = (int) sendRequest(CMD_RIL_SET_SPC_CODE);
            ret = rsp == STATUS_OK;
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "setSpcCode " + e);
        }
        return ret;
    }

    public String getModemName() {
        // One baseband query fills both the name and the firmware version, so whichever getter
        // runs first also serves the other; a failed parse leaves null, and the next call queries
        // again.
        if (mModemName == null) {
            queryBasebandVersion();
        }
        return mModemName;
    }

    /* Query the baseband firmware version of the modem */
    public int getModemFwVersion() {
        if (mModemFwVersion < 0) {
            queryBasebandVersion();
        }
        return mModemFwVersion;
    }

    private void queryBasebandVersion() {
        try {
            // A failed RIL call yields an empty string rather than null, which then fails the
            // pattern match and is only logged.
            String rsp = (String)sendRequest(CMD_RIL_GET_BASEBAND_VERSION);
            if (rsp != null) {
                parseBasebandVersion(rsp);
            }
        } catch (RuntimeException e) {
            Common.loge(LOG_TAG, "queryBasebandVersion " + e);
        }
    }

    private void parseBasebandVersion(String basebandVersion) {
        /* match name_MM_mm_pp and split it into its components */
        Pattern pattern = Pattern.compile("(\\w+)_(\\d{2})_(\\d{2})_(\\d{2})");
        Matcher matcher = pattern.matcher(basebandVersion);
        // find() accepts the pattern anywhere in the text, and the greedy \w+ also takes digits
        // and underscores, keeping the longest name that still leaves three two-digit fields:
        // abc_01_02_03 gives the name abc.
        if (matcher.find()) {
            try {
                String name = matcher.group(1);
                int major = Integer.parseInt(matcher.group(2));
                int minor = Integer.parseInt(matcher.group(3));
                int patch = Integer.parseInt(matcher.group(4));
                // Each field is at most 99, so weighting by 10000 and 100 keeps the order of
                // versions: 01_02_03 gives 10203, which is below 01_03_00 at 10300.
                int version = major*10000 + minor*100 + patch;
                Common.logi(LOG_TAG, "name=" + name + ", version=" + version);
                mModemName = name;
                mModemFwVersion = version;
            } catch (NumberFormatException e) {
                Common.loge(LOG_TAG, "Failed to parse baseband version: " + basebandVersion);
            }
        } else {
            Common.loge(LOG_TAG, "Failed to parse baseband version: " + basebandVersion);
        }
    }

    /**
     * Runs on the constructing thread's looper. The CMD_* cases unpack the request and start an
     * asynchronous RIL call whose completion message carries the request. The EVENT_RIL_RESPONSE_*
     * cases decode the reply into request.result and wake the caller, and the radio events update
     * mModemOn and notify registrants.
     */
    private final class MainThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            MainThreadRequest request;
            Message onCompleted;

            switch (msg.what) {
                case CMD_RIL_WRITE_NV_ITEM: {
                    request = (MainThreadRequest) msg.obj;
                    // The response kind chosen here decides the decoding: NONE yields only a
                    // status, INT decodes a byte array, and STRING passes text through.
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    NvItemParams nip = (NvItemParams) request.argument;
                    mRil.writeNvItem(nip.mItem, nip.mVal, onCompleted);
                } break;
                case CMD_RIL_WRITE_ITEM_FILE: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    EfsFileParams efp = (EfsFileParams) request.argument;
                    mRil.writeEfsFile(efp.mPath, efp.mVal, ITEM_FILE, onCompleted);
                } break;
                case CMD_RIL_WRITE_DATA_FILE: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    EfsFileParams efp = (EfsFileParams) request.argument;
                    mRil.writeEfsFile(efp.mPath, efp.mVal, DATA_FILE, onCompleted);
                } break;
                case CMD_RIL_REMOVE_EFS_FILE: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    EfsFileParams efp = (EfsFileParams) request.argument;
                    mRil.removeEfsFile(efp.mPath, onCompleted);
                } break;
                case CMD_RIL_SYNC_EFS: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    mRil.performEfsSync(onCompleted);
                } break;
                case CMD_RIL_REBOOT_MODEM: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    // If commands are sent on diag port, then restart modem for the command
                    // to take effect
                    if (mDiagCommandReboot) {
                        mRil.restartModem(onCompleted);
                    } else {
                        // Without the diag flag, the reboot request only turns the radio power
                        // off, and its status reflects that request.
                        mRil.setRadioPower(false, onCompleted);
                    }
                } break;
                case CMD_RIL_SET_SPC_CODE: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    mRil.setSpcCode(onCompleted);
                } break;
                case CMD_RIL_READ_CARRIER_ID: {
                    request = (MainThreadRequest) msg.obj;
                    // Carrier ID, SKU and NV version replies arrive as byte arrays, so they take
                    // the INT decoding path.
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_INT, request);
                    mRil.getCarrierId(onCompleted);
                } break;
                case CMD_RIL_WRITE_CARRIER_ID: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    Integer id = (Integer) request.argument;
                    mRil.setCarrierId(id, onCompleted);
                } break;
                case CMD_RIL_GET_MODEM_SKU: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_INT, request);
                    mRil.getModemSku(onCompleted);
                } break;
                case CMD_RIL_GET_BASEBAND_VERSION: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_STRING, request);
                    mRil.getBasebandVersion(onCompleted);
                } break;
                case CMD_RIL_READ_CARRIER_NV_VER: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_INT, request);
                    mRil.getCarrierNvVersion(onCompleted);
                } break;
                case CMD_RIL_WRITE_CARRIER_NV_VER: {
                    request = (MainThreadRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_RIL_RESPONSE_NONE, request);
                    // Unboxes the Integer that writeNvVersion boxed.
                    mRil.setCarrierNvVersion((Integer)request.argument, onCompleted);
                } break;
                case EVENT_RIL_RESPONSE_NONE: {
                    AsyncResult ar = (AsyncResult) msg.obj;
                    // The RIL returns the completion message wrapped in an AsyncResult whose
                    // userObj is the request attached in the CMD case.
                    request = (MainThreadRequest) ar.userObj;
                    // Any reply payload is ignored; only the presence of an exception decides the
                    // status.
                    if (ar.exception == null) {
                        request.result = STATUS_OK;
                    } else {
                        request.result = STATUS_ERR;
                    }
                    // result is stored before notifyAll under the request's lock, so the waiter's
                    // loop sees it as non-null once woken.
                    synchronized (request) {
                        request.notifyAll();
                    }
                } break;
                case EVENT_RIL_RESPONSE_INT: {

                    AsyncResult ar = (AsyncResult) msg.obj;
                    request = (MainThreadRequest) ar.userObj;
                    if ((ar.exception != null) || (ar.result == null)) {
                        request.result = STATUS_ERR;
                    } else {
                        /* The response is a 1 or 4 byte value read in
                         * native byte order.
                         */
                        byte [] rsp = (byte[])ar.result;
                        ByteBuffer bb = ByteBuffer.wrap(rsp);
                        bb.order(ByteOrder.nativeOrder());
                        // Example: the reply {0xC8} gives 200 rather than -56 because of the &
                        // 0xff mask. A 4-byte reply is read in native order, so on a little-endian
                        // device {2,0,0,0} gives 2. Any other length becomes STATUS_ERR.
                        if (rsp.length == 1) {
                            request.result = bb.get() & 0xff ;
                        } else if (rsp.length == 4) {
                            request.result = bb.getInt();
                        } else {
                            request.result = STATUS_ERR;
                        }
                    }
                    synchronized (request) {
                        request.notifyAll();
                    }
                } break;
                case EVENT_RIL_RESPONSE_STRING: {

                    AsyncResult ar = (AsyncResult) msg.obj;
                    request = (MainThreadRequest) ar.userObj;
                    if ((ar.exception != null) || (ar.result == null)) {
                        // An error maps to an empty string, never null, so the wait loop in
                        // sendRequest still ends.
                        request.result = "";
                    } else {
                        request.result = (String)ar.result;
                    }
                    synchronized (request) {
                        request.notifyAll();
                    }
                } break;
                case EVENT_RIL_RADIO_ON: {
                    // These events come from the registrations made in the constructor; the flag
                    // is updated first, then every handler registered through registerForRadioOn
                    // is notified.
                    mModemOn = true;
                    mRadioOnRegistrants.notifyRegistrants();
                } break;
                case EVENT_RIL_RADIO_OFF_OR_NOT_AVAILABLE: {
                    mModemOn = false;
                    mRadioOffOrNotAvailableRegistrants.notifyRegistrants();
                } break;
            }
        }
    }

    /* Construct a new object and initialize.
     * Instances are obtained through newInstance().
     */
    private ModemManager(
            boolean diagCommandReboot) {

        // Must run on a thread with a looper, since MainThreadHandler is built with the default
        // Handler constructor and binds to the current thread's looper.
        mDiagCommandReboot = diagCommandReboot;

        /* Initialize the handler for the main thread events.
         * This handler issues the RIL requests, relays the RIL
         * responses to the client and tracks the radio state.
         */
        mMainThreadHandler = new MainThreadHandler();

        // The RIL is reached through the default phone's active phone and its mCi field; the casts
        // throw ClassCastException if those objects are not PhoneProxy, PhoneBase and RIL.
        PhoneProxy phoneProxy = (PhoneProxy)PhoneFactory.getDefaultPhone();
        PhoneBase tel = (PhoneBase) phoneProxy.getActivePhone();
        mRil = (RIL) tel.mCi;
        // The handler exists before these registrations, so radio events can be delivered to it
        // from the start.
        mRil.registerForOn(mMainThreadHandler, EVENT_RIL_RADIO_ON, null);
        mRil.registerForOffOrNotAvailable(mMainThreadHandler, EVENT_RIL_RADIO_OFF_OR_NOT_AVAILABLE, null);
    }

    /* MainThreadRequest is a class that encapsulates the
     * necessary information to pass requests to the main
     * thread handler.
     *
     * The parameters to call the RIL are passed in the
     * argument field.
     *
     * The result field is filled in by the main thread
     * handler and retrieved on the client side.
     */
    private static final class MainThreadRequest {
        /* The argument to pass to the RIL */
        public Object argument;

        /* The result from the call.
         * Available once a notification is called
         */
        public Object result;

        /* Initialize the MainThreadRequest object */
        public MainThreadRequest(Object argument) {
            this.argument = argument;
        }
    }

    /**
     * Carries the path and a private copy of the bytes for EFS writes; the path-only form leaves
     * mVal null and mLen 0 for removal.
     */
    private static final class EfsFileParams {
        public String mPath;
        public byte [] mVal;
        public int mLen;
        public EfsFileParams(String path, byte [] val, int len) {
            mPath = path;
            mVal = val.clone();
            mLen = len;
        }
        public EfsFileParams(String path) {
            mPath = path;
            mVal = null;
            mLen = 0;
        }
    }

    /**
     * The item number and a cloned copy of the bytes for the NV write command; the handler only
     * reads these fields.
     */
    private static final class NvItemParams {
        public final int mItem;
        public final byte [] mVal;
        public final int mLen;
        public NvItemParams(int item, byte [] val, int len) {
            mItem = item;
            mVal = val.clone();
            mLen = len;
        }
    }
}
