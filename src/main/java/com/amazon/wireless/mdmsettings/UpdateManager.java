/*
 * Keeps a modem's NV settings, and the carrier database, APN configuration and index files under
 * the radio directory, in step with signed copies fetched from S3 or bundled as APK assets. One
 * UpdateManager, built by setContext, owns a background HandlerThread. Broadcasts, radio-state
 * callbacks and settings-change callbacks only post messages to UpdateHandler, so each update runs
 * in turn on that thread. Remote updates compare local files against expected MD5 checksums and
 * download only changed files whose signatures verify, then start a cooldown alarm that defers
 * further remote updates. NV updates walk the index from the modem's current version plus one,
 * apply each patch's commands, record the version, queue one modem reboot and broadcast a sticky
 * intent.
 */
package com.amazon.wireless.mdmsettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.amazonaws.services.s3.model.S3Object;
import com.android.internal.telephony.OemConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UpdateManager {
    private static final String LOG_TAG = "MdmSettings-UpdateManager";

    /**
     * Every local payload here has a sibling .sig file. The two are written together by
     * downloadIfSigned and read together by getFile.
     */
    private static final String RADIO_DIR = "/data/radio/";
    private static final String CARRIER_DB_PATH = RADIO_DIR + "carrier.xml";
    private static final String CARRIER_DB_SIG_PATH = RADIO_DIR + "carrier.sig";
    private static final String APNS_CONF_PATH = RADIO_DIR + "apns-conf.xml";
    private static final String APNS_CONF_SIG_PATH = RADIO_DIR + "apns-conf.sig";
    private static final String APNS_CONF_INDEX_PATH = RADIO_DIR + "apns-conf_index.json";
    private static final String APNS_CONF_INDEX_SIG_PATH = RADIO_DIR + "apns-conf_index.sig";
    private static final String CARRIER_DB_INDEX_PATH = RADIO_DIR + "carrier_index.json";
    private static final String CARRIER_DB_INDEX_SIG_PATH = RADIO_DIR + "carrier_index.sig";
    private static final String NV_INDEX_PATH = RADIO_DIR + "nv_index.json";
    private static final String NV_INDEX_SIG_PATH = RADIO_DIR + "nv_index.sig";
    /**
     * Asset-relative paths, read through AssetManager when the NV index is loaded locally
     * (getNvIndex(false)).
     */
    private static final String NV_INDEX_ASSETS_PATH = "nv_index.json";
    private static final String NV_INDEX_SIGNATURE_ASSETS_PATH = "nv_index.sig";

    /**
     * Carrier name looked up at version 0 in the bundled NV index by handleCarrierReconfigCheck,
     * to reset NV items before a new carrier ID is written.
     */
    private static final String CARRIER_NAME_RESET = "reset";
    /**
     * Written to the modem after carrier initialization or before a reset, so the OTA pass that
     * follows targets version 1.
     */
    private static final int NV_INDEX_VERSION_ZERO = 0;
    /**
     * Milliseconds slept after each failed attempt in executeCommands. A command that fails all
     * three attempts costs 300 ms of sleep.
     */
    private static final int COMMAND_RETRY_DELAY = 100;

    /**
     * Compared case-insensitively with the carrier engine broadcast's state extra.
     */
    private static final String STATE_CARRIER_ENGINE_READY = "ready";

    /**
     * The reason strings are only logged by the queue methods and do not change which work runs.
     */
    private static final String REASON_RADIO_ON = "Radio on";
    private static final String REASON_REMOTE_SETTINGS_UPDATED = "Remote settings updated";
    private static final String REASON_CONNECTION_ESTABLISHED = "Network connection established";
    private static final String REASON_COOLDOWN_FINISHED = "Cooldown finished";
    private static final String REASON_CARRIER_ID_CHANGED = "Carrier ID changed";

    /**
     * Both sent by the cooldown PendingIntent and received by mReceiver, which turns it into
     * ACTION_RESET_COOLDOWN.
     */
    private static final String ACTION_ALARM = "com.amazon.wireless.mdmsettings.ACTION_ALARM";
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_CARRIER_ENGINE_CHANGE =
            "amazon.intent.action.CARRIER_ENGINE";
    private static final String EXTRA_CARRIER_ENGINE_STATE = "state";
    private static final Object sLock = new Object();

    /**
     * Created by the first setContext call. Later calls leave it as it is.
     */
    private static UpdateManager sInstance;

    private final UpdateHandler mHandler;
    private final PropertiesManager mPropertiesManager;
    private final RemoteSettingsManager mRemoteSettingsManager;
    private final LocalSettingsManager mLocalSettingsManager;
    private final ModemManager mModemManager;
    private final AlarmManager mAlarmManager;
    private final ConnectivityManager mConnectivityManager;

    /**
     * Kept so cancelCooldown can cancel the pending alarm. Replaced on each startCooldown.
     */
    private PendingIntent mAlarmIntent = null;
    /**
     * Set on the first radio-on, so only that first event queues an OTA NV update for the life of
     * the process.
     */
    private boolean mInitialOtaQueued = false;

    /**
     * Null is rejected before the lock is taken. Only the first successful call builds the
     * instance; a later call with another context is ignored.
     */
    public static void setContext(final Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null!");
        }

        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new UpdateManager(context);
            }
        }
    }

    private UpdateManager(Context context) {
        // The thread must be started before its looper is handed to UpdateHandler. All messages,
        // including the radio callbacks registered below, are then handled on this thread.
        final HandlerThread ht = new HandlerThread("MdmSettingsHandlerThread");
        ht.start();

        mHandler = new UpdateHandler(ht.getLooper(), context);

        mPropertiesManager = PropertiesManager.getInstance(context);

        mRemoteSettingsManager = RemoteSettingsManager.newInstance(context);
        mLocalSettingsManager = LocalSettingsManager.newInstance(context);
        // Needs PropertiesManager first, because the diag-reboot flag is read from it.
        mModemManager = ModemManager.newInstance(mPropertiesManager.isDiagRebootEnabled());

        mModemManager.registerForRadioOn(mHandler, UpdateHandler.EVENT_RADIO_ON, null);
        mModemManager.registerForRadioOffOrNotAvailable(mHandler,
                UpdateHandler.EVENT_RADIO_OFF_OR_NOT_AVAILABLE, null);

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ALARM);
        intentFilter.addAction(ACTION_CONNECTIVITY_CHANGE);

        // Without this property the carrier engine action is never received, so
        // handleCarrierReconfigCheck is never queued.
        if (mPropertiesManager.isCarrierReconfigEnabled()) {
            Common.logi(LOG_TAG, "Carrier Reconfig Enabled");
            intentFilter.addAction(ACTION_CARRIER_ENGINE_CHANGE);
        }

        // Registered last, once every manager field that onReceive uses has been assigned. The
        // receiver itself is a field initializer, so it already exists when this runs.
        context.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Runs on the main thread, since no handler is given at registration. It only queues messages,
     * so the network and modem work happens on the handler thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(ACTION_ALARM)) {
                Common.logi(LOG_TAG, "Cooldown alarm triggered");
                mHandler.queueResetCooldown();
            } else if (action.equalsIgnoreCase(ACTION_CONNECTIVITY_CHANGE)) {
                // Only a connected network with the modem on triggers a remote update. Broadcasts
                // reporting a lost connection are ignored.
                if (isNetworkAvailable()) {
                    if (mModemManager.isModemOn()) {
                        mHandler.queueRemoteUpdate(REASON_CONNECTION_ESTABLISHED);
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_CARRIER_ENGINE_CHANGE)) {
                final String state = intent.getStringExtra(EXTRA_CARRIER_ENGINE_STATE);
                // A missing state extra is null, fails the comparison, and is ignored.
                if (STATE_CARRIER_ENGINE_READY.equalsIgnoreCase(state)) {
                    mHandler.queueCarrierReconfigCheck();
                }
            }
        }
    };

    /**
     * False both when there is no active network and when one exists but is not connected.
     */
    private boolean isNetworkAvailable() {
        final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Accepts null and swallows close errors, so finally blocks can call it for streams that may
     * never have been opened.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * An interrupt ends the wait early and is swallowed, so the caller simply retries sooner.
     */
    private static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Where getFile reads a payload and its signature: the S3 bucket, the APK's assets, or the
     * local filesystem.
     */
    private enum Source {
        S3,
        APK,
        FILESYS,
    }

    /**
     * mCooldownActive, mUpdateQueued, mAlarmIntent and mInitialOtaQueued are only touched from
     * handler methods, so they are read and written on the one handler thread.
     */
    private class UpdateHandler extends Handler {
        /**
         * ACTION_* codes are posted by this class itself. EVENT_* codes are handed to ModemManager
         * and RemoteSettingsManager registrations.
         */
        private static final int ACTION_OTA_NV_UPDATE = 0;
        private static final int ACTION_REMOTE_UPDATE = 1;
        private static final int ACTION_RESET_COOLDOWN = 2;
        private static final int ACTION_MODEM_REBOOT = 3;
        private static final int ACTION_CARRIER_RECONFIG_CHECK = 4;

        private static final int EVENT_RADIO_ON = 10;
        private static final int EVENT_RADIO_OFF_OR_NOT_AVAILABLE = 11;
        private static final int EVENT_REMOTE_SETTINGS_UPDATED = 12;
        private static final int EVENT_CONNECTION_ESTABLISHED = 13;

        private final Context mContext;
        private final DownloadManager mDownloadManager;
        private final AssetManager mAssetManager;

        /**
         * mCooldownActive is true from startCooldown until the alarm reset or cancelCooldown.
         * mUpdateQueued records that at least one remote update was asked for during that time.
         */
        private boolean mCooldownActive = false;
        private boolean mUpdateQueued = false;

        private UpdateHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
            mDownloadManager = DownloadManager.newInstance(context);
            mAssetManager = context.getAssets();
        }

        /**
         * Not deduplicated here. handleOtaNvUpdate drops any copies still queued when it runs.
         */
        public void queueOtaUpdate(String reason) {
            Common.logi(LOG_TAG, "queueOtaUpdate: reason=\"" + reason + "\"");
            sendMessage(Message.obtain(this, ACTION_OTA_NV_UPDATE));
        }

        /**
         * Posts nothing if a remote update is already pending, so a burst of connectivity
         * broadcasts collapses into one update.
         */
        public void queueRemoteUpdate(String reason) {
            Common.logi(LOG_TAG, "queueRemoteUpdate: reason=\"" + reason + "\"");
            if (!hasMessages(ACTION_REMOTE_UPDATE)) {
                sendMessage(Message.obtain(this, ACTION_REMOTE_UPDATE));
            }
        }

        public void queueResetCooldown() {
            sendMessage(Message.obtain(this, ACTION_RESET_COOLDOWN));
        }

        public void queueCarrierReconfigCheck() {
            sendMessage(Message.obtain(this, ACTION_CARRIER_RECONFIG_CHECK));
        }

        /**
         * Used only for logging. An unknown code is logged as an error and named ACTION_UNKNOWN,
         * and handleMessage then throws for it.
         */
        private String whatToString(final int what) {
            String name = "";
            switch (what) {
                case ACTION_OTA_NV_UPDATE:
                    name = "ACTION_OTA_NV_UPDATE";
                    break;

                case ACTION_REMOTE_UPDATE:
                    name = "ACTION_REMOTE_UPDATE";
                    break;

                case ACTION_RESET_COOLDOWN:
                    name = "ACTION_RESET_COOLDOWN";
                    break;

                case ACTION_MODEM_REBOOT:
                    name = "ACTION_MODEM_REBOOT";
                    break;

                case ACTION_CARRIER_RECONFIG_CHECK:
                    name = "ACTION_CARRIER_RECONFIG_CHECK";
                    break;

                case EVENT_RADIO_ON:
                    name = "EVENT_RADIO_ON";
                    break;

                case EVENT_RADIO_OFF_OR_NOT_AVAILABLE:
                    name = "EVENT_RADIO_OFF_OR_NOT_AVAILABLE";
                    break;

                case EVENT_REMOTE_SETTINGS_UPDATED:
                    name = "EVENT_REMOTE_SETTINGS_UPDATED";
                    break;

                case EVENT_CONNECTION_ESTABLISHED:
                    name = "EVENT_CONNECTION_ESTABLISHED";
                    break;

                default:
                    Common.loge(LOG_TAG, "Unrecognized action: " + what);
                    name = "ACTION_UNKNOWN";
                    break;
            }

            return name;
        }

        @Override
        public void handleMessage(Message msg) {
            Common.logi(LOG_TAG, "handleMessage(): " + whatToString(msg.what));

            String reason = "";
            // Messages queued by this handler carry no obj, so reason stays empty. A non-null obj
            // must be an AsyncResult, or the cast throws.
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar != null) {
                reason = (String) ar.userObj;
            }

            switch (msg.what) {
                case ACTION_OTA_NV_UPDATE:
                    handleOtaNvUpdate();
                    break;

                case ACTION_REMOTE_UPDATE:
                    handleRemoteUpdate();
                    break;

                case ACTION_RESET_COOLDOWN:
                    handleResetCooldown();
                    break;

                case ACTION_MODEM_REBOOT:
                    handleModemReboot();
                    break;

                case ACTION_CARRIER_RECONFIG_CHECK:
                    handleCarrierReconfigCheck();
                    break;

                case EVENT_RADIO_ON:
                    handleRadioOn();
                    break;

                case EVENT_RADIO_OFF_OR_NOT_AVAILABLE:
                    handleRadioOffOrNotAvailable();
                    break;

                case EVENT_REMOTE_SETTINGS_UPDATED:
                    // A settings change clears any running cooldown first, so the new settings are
                    // fetched at once rather than deferred.
                    cancelCooldown();
                    queueRemoteUpdate(reason);
                    break;

                case EVENT_CONNECTION_ESTABLISHED:
                    queueRemoteUpdate(reason);
                    break;

                default:
                    throw new IllegalArgumentException("Unrecognized action: " + msg.what);
            }
        }

        /**
         * The OTA update is queued once per process. Registration for settings changes repeats on
         * every radio-on and pairs with the unregister on radio off.
         */
        private void handleRadioOn() {
            if (!mInitialOtaQueued) {
                queueOtaUpdate(REASON_RADIO_ON);
                mInitialOtaQueued = true;
            }
            mRemoteSettingsManager.registerForSettingsChange(mHandler,
                    EVENT_REMOTE_SETTINGS_UPDATED,
                    REASON_REMOTE_SETTINGS_UPDATED);
        }

        private void handleRadioOffOrNotAvailable() {
            mRemoteSettingsManager.unregisterForSettingsChange(mHandler);
        }

        /**
         * Each index is downloaded before the file it describes, because updateApnsConf,
         * updateCarrierDb and updateNv read the index back from disk. A failure in one group does
         * not stop the others. The cooldown starts if any of the six steps wrote a new file or
         * applied NV.
         */
        private void handleRemoteUpdate() {
            // Deferred, not dropped: handleResetCooldown re-queues one update when the alarm
            // fires.
            if (mCooldownActive) {
                Common.logi(LOG_TAG, "Remote update cooldown active, queueing");
                mUpdateQueued = true;
                return;
            }

            // mUpdateQueued is not set here; the next connectivity broadcast queues the update
            // again.
            if (!isNetworkAvailable()) {
                Common.logi(LOG_TAG, "No network connection, aborting");
                return;
            }

            boolean startCooldown = false;

            String apnsDir = mRemoteSettingsManager.getApnsDirectory();
            if (apnsDir != null) {
                if (updateApnsConfIndex(apnsDir)) {
                    startCooldown = true;
                }
                if (updateApnsConf(apnsDir)) {
                    startCooldown = true;
                }
            } else {
                Common.loge(LOG_TAG, "Apns dir is null");
            }

            String carrierDir = mRemoteSettingsManager.getCarrierDirectory();
            if (carrierDir != null) {
                if (updateCarrierDbIndex(carrierDir)) {
                    startCooldown = true;
                }
                if (updateCarrierDb(carrierDir)) {
                    startCooldown = true;
                }
            } else {
                Common.loge(LOG_TAG, "Carrier dir is null");
            }

            String nvDir = mRemoteSettingsManager.getNvDirectory();
            if (nvDir != null) {
                if (updateNvIndex(nvDir)) {
                    startCooldown = true;
                }

                if (updateNv(nvDir)) {
                    startCooldown = true;
                }
            } else {
                Common.loge(LOG_TAG, "NV dir is null");
            }

            if (startCooldown) {
                startCooldown();
            }
        }

        /**
         * Removing pending duplicates first lets several radio-on or carrier-change requests share
         * one pass. This pass uses the bundled index and patches. For example, a modem at version
         * 4 targets 5. An unreadable version (negative) makes the code initialize the carrier ID
         * from the SKU and treat the version as 0, so the target is 1.
         */
        private void handleOtaNvUpdate() {
            removeMessages(ACTION_OTA_NV_UPDATE);

            int version = mModemManager.readNvVersion();
            if (version < 0) {
                Common.loge(
                        LOG_TAG,
                        "Failed to read NV version, initializing carrier ID and version...");

                if (!initializeCarrierIdFromSku()) {
                    Common.loge(LOG_TAG, "Failed to initialize carrier ID");
                    return;
                }

                Common.logi(LOG_TAG, "Successfully initialized carrier ID");
                version = NV_INDEX_VERSION_ZERO;
            }

            final int targetVersion = version + 1;
            performNvUpdate(targetVersion, false, null);
        }

        /**
         * Only one deferred update is replayed, however many were requested during the cooldown.
         */
        private void handleResetCooldown() {
            mCooldownActive = false;
            if (mUpdateQueued) {
                mUpdateQueued = false;
                queueRemoteUpdate(REASON_COOLDOWN_FINISHED);
            }
        }

        /**
         * Dropping other pending reboots means NV passes queued close together cause a single
         * reboot. The message runs only after the performNvUpdate call that posted it has
         * returned, because both run on this thread.
         */
        private void handleModemReboot() {
            removeMessages(ACTION_MODEM_REBOOT);

            mModemManager.reboot();
            Common.logi(LOG_TAG, "Modem reboot finished");
        }

        /**
         * Reads the wanted carrier from a system property and compares it with the modem's.
         * Nothing happens when the carrier already matches or when the SKU required for the target
         * differs from the modem's. Otherwise the code sets the NV version to 0, applies the
         * bundled reset patch, writes the new carrier ID, and queues an OTA pass. That pass starts
         * at version 1 for the new carrier.
         */
        private void handleCarrierReconfigCheck() {
            final String carrierAlpha = SystemProperties.get("persist.telephony.carrier.alpha");
            final int targetCarrierId = OemConstants.carrierAlphaToId(carrierAlpha);
            final int currentCarrierId = mModemManager.readCarrierId();
            final int targetSku = mPropertiesManager.lookupSkuFromCarrierId(targetCarrierId);
            final int currentSku = mModemManager.getModemSku();

            Common.logi(LOG_TAG, "Carrier check: target=" + targetCarrierId + ", current="
                    + currentCarrierId);

            // A target ID of 0 or below never counts as a match, so the SKU check decides.
            if (targetCarrierId > 0 && currentCarrierId == targetCarrierId) {
                return;
            }

            Common.logi(LOG_TAG, "SKU check: required=" + targetSku + ", current=" + currentSku);

            // Reconfiguration stays within the modem's SKU. A negative target SKU also skips it.
            if (targetSku < 0 || currentSku != targetSku) {
                return;
            }

            Common.logi(LOG_TAG, "Performing carrier reconfig");

            // The local APK index is used here, since the reset entry is bundled.
            final NvIndex index = getNvIndex(false);
            if (index == null) {
                Common.loge(LOG_TAG, "Failed to get index");
                return;
            }

            // Version 0 is written before the reset patch, so the queued OTA pass later reads 0
            // and targets version 1.
            if (!mModemManager.writeNvVersion(NV_INDEX_VERSION_ZERO)) {
                Common.loge(LOG_TAG, "Failed to write NV version: " + NV_INDEX_VERSION_ZERO);
                return;
            }

            NvIndexEntry indexEntry = index.get(CARRIER_NAME_RESET, NV_INDEX_VERSION_ZERO);
            if (!applyNvPatch(CARRIER_NAME_RESET, indexEntry, false, null)) {
                Common.loge(LOG_TAG, "Failed to reset NV's");
                return;
            }

            if (!mModemManager.writeCarrierId(targetCarrierId)) {
                Common.loge(LOG_TAG, "Failed to write carrier ID: " + targetCarrierId);
                return;
            }

            queueOtaUpdate(REASON_CARRIER_ID_CHANGED);
        }

        /**
         * Object keys are built under apnsDir. A null key, signature key or checksum from remote
         * settings makes downloadIfDifferent return false without downloading.
         */
        private boolean updateApnsConfIndex(final String apnsDir) {
            String key = getS3Key(apnsDir, mRemoteSettingsManager.getApnsConfIndexKey());
            String signatureKey = getS3Key(apnsDir, mRemoteSettingsManager
                    .getApnsConfIndexSignatureKey());
            String path = APNS_CONF_INDEX_PATH;
            String signaturePath = APNS_CONF_INDEX_SIG_PATH;
            String checksum = mRemoteSettingsManager.getApnsConfIndexChecksum();
            return downloadIfDifferent(key, signatureKey, path, signaturePath, checksum);
        }

        /**
         * Chooses the index entry for the local APN database version, so each database version
         * maps to its own remote file. A negative version, an index that is missing or fails its
         * signature, or no matching entry all return false.
         */
        private boolean updateApnsConf(final String apnsDir) {
            final int currentVersion = mLocalSettingsManager.getApnsDatabaseVersion();
            if (currentVersion < 0) {
                Common.loge(LOG_TAG, "Invalid APN database version: " + currentVersion);
                return false;
            }

            final GenericIndex index = getApnsConfIndex();
            if (index == null) {
                Common.loge(LOG_TAG, "Failed to get Apns Conf Index");
                return false;
            }

            final GenericIndexEntry entry = index.getEntry(currentVersion);
            if (entry == null) {
                Common.loge(LOG_TAG, "No Apns Conf Index entry for version " + currentVersion);
                return false;
            }
            // Entry paths are relative to apnsDir in the bucket. The download always lands at the
            // fixed local APNS_CONF_PATH.
            String key = new File(apnsDir, entry.filePath()).getPath();
            String signatureKey = new File(apnsDir, entry.signaturePath()).getPath();
            String path = APNS_CONF_PATH;
            String signaturePath = APNS_CONF_SIG_PATH;
            String checksum = entry.checksum();
            return downloadIfDifferent(key, signatureKey, path, signaturePath, checksum);
        }

        private boolean updateCarrierDbIndex(final String carrierDir) {
            String key = getS3Key(carrierDir, mRemoteSettingsManager.getCarrierDbIndexKey());
            String signatureKey = getS3Key(carrierDir, mRemoteSettingsManager
                    .getCarrierDbIndexSignatureKey());
            String path = CARRIER_DB_INDEX_PATH;
            String signaturePath = CARRIER_DB_INDEX_SIG_PATH;
            String checksum = mRemoteSettingsManager.getCarrierDbIndexChecksum();
            return downloadIfDifferent(key, signatureKey, path, signaturePath, checksum);
        }

        /**
         * Same flow as updateApnsConf, keyed by the carrier database version, with a notification
         * when the file is replaced.
         */
        private boolean updateCarrierDb(final String carrierDir) {
            final int currentVersion = mLocalSettingsManager.getCarrierDatabaseVersion();
            if (currentVersion < 0) {
                Common.loge(LOG_TAG, "Invalid database version: " + currentVersion);
                return false;
            }

            final GenericIndex index = getCarrierDbIndex();
            if (index == null) {
                Common.loge(LOG_TAG, "Failed to get Carrier DB Index");
                return false;
            }

            final GenericIndexEntry entry = index.getEntry(currentVersion);
            if (entry == null) {
                Common.loge(LOG_TAG, "No Carrier DB Index entry for version " + currentVersion);
                return false;
            }
            String key = new File(carrierDir, entry.filePath()).getPath();
            String signatureKey = new File(carrierDir, entry.signaturePath()).getPath();
            String path = CARRIER_DB_PATH;
            String signaturePath = CARRIER_DB_SIG_PATH;
            String checksum = entry.checksum();
            boolean rval = downloadIfDifferent(key, signatureKey, path, signaturePath, checksum);

            // Notified only when a new verified copy was actually written.
            if (rval) {
                mLocalSettingsManager.notifyCarrierDbUpdated();
            }

            return rval;
        }

        /**
         * The NV index is stored in the radio directory, where updateNv reads it back through
         * getNvIndex(true).
         */
        private boolean updateNvIndex(final String nvDir) {
            String key = getS3Key(nvDir, mRemoteSettingsManager.getNvIndexKey());
            String signatureKey = getS3Key(nvDir, mRemoteSettingsManager.getNvIndexSignatureKey());
            String path = NV_INDEX_PATH;
            String signaturePath = NV_INDEX_SIG_PATH;
            String checksum = mRemoteSettingsManager.getNvIndexChecksum();
            return downloadIfDifferent(key, signatureKey, path, signaturePath, checksum);
        }

        /**
         * A missing setting gives a null key, which downloadIfDifferent skips.
         */
        private String getS3Key(final String dir, final String name) {
            // For example, dir "nv" with name "index.json" gives "nv/index.json".
            return name == null ? null : new File(dir, name).getPath();
        }

        /**
         * Unlike handleOtaNvUpdate, an unreadable version is not repaired here; the method returns
         * false. Patches come from S3 under nvDir.
         */
        private boolean updateNv(final String nvDir) {
            boolean rval = false;
            final int version = mModemManager.readNvVersion();
            if (version < 0) {
                Common.loge(LOG_TAG, "Failed to read current NV Version");
            } else {
                final int targetVersion = version + 1;
                rval = performNvUpdate(targetVersion, true, nvDir);
            }

            return rval;
        }

        /**
         * Request code 0 with no flags yields the same PendingIntent each time, so a new call
         * replaces any earlier alarm. ELAPSED_REALTIME counts time spent asleep but does not wake
         * the device. For example, a period of 60000 ms fires about a minute later, or at the next
         * wake-up after that.
         */
        private void startCooldown() {
            Common.logi(LOG_TAG, "startCooldown(): " + mRemoteSettingsManager.getCooldownPeriod()
                    + " msec");
            mCooldownActive = true;
            Intent intent = new Intent(ACTION_ALARM);
            mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + mRemoteSettingsManager.getCooldownPeriod(),
                    mAlarmIntent);
        }

        /**
         * mUpdateQueued is left set. The only caller queues a remote update right after, and that
         * update runs with the cooldown cleared.
         */
        private void cancelCooldown() {
            Common.logi(LOG_TAG, "cancelCooldown()");
            mCooldownActive = false;
            if (mAlarmIntent != null) {
                mAlarmManager.cancel(mAlarmIntent);
            }
            mAlarmIntent = null;
        }

        /**
         * Each command gets up to three attempts, with a 100 ms sleep after every failed attempt.
         * The first command that fails all three ends the run and returns false, and commands
         * already applied stay applied. An empty list returns true.
         */
        private boolean executeCommands(final List<NvCommand> commands) {
            for (final NvCommand command : commands) {
                boolean success = false;
                for (int i = 0; i < 3; ++i) {
                    switch (command.operation()) {
                        case WRITE_NV_ITEM:
                            success = mModemManager.writeNvItem(command.item(),
                                    command.value());
                            break;

                        case WRITE_ITEM_FILE:
                            success = mModemManager.writeItemFile(command.path(),
                                    command.value());
                            break;

                        case WRITE_DATA_FILE:
                            success = mModemManager.writeDataFile(command.path(),
                                    command.value());
                            break;

                        case REMOVE_EFS_FILE:
                            success = mModemManager.removeEfsFile(command.path());
                            break;

                        default:
                            // An unrecognized operation fails on every attempt, so the patch fails
                            // after the retries.
                            Common.loge(LOG_TAG, "Unrecognized operation: "
                                    + command.operation());
                            success = false;
                            break;
                    }

                    if (success) {
                        break;
                    }

                    sleep(COMMAND_RETRY_DELAY);
                }

                if (!success) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns true only when a new verified copy was written. Any null argument returns false.
         * An existing local file is skipped only if its signature verifies and its MD5 matches the
         * decoded checksum. A local file that fails verification, or a checksum that decodes to
         * null, forces a download.
         */
        private boolean downloadIfDifferent(final String key, final String signatureKey,
                final String path, final String signaturePath, final String checksum) {
            boolean rval = false;

            if (key != null && signatureKey != null && path != null && signaturePath != null
                    && checksum != null) {
                boolean download = true;

                final File dstFile = new File(path);
                if (dstFile.exists()) {
                    final byte[] contents = getFile(path, signaturePath, Source.FILESYS);
                    final byte[] expectedChecksum = Crypto.decodeHexString(checksum);

                    if (contents != null && expectedChecksum != null) {
                        download = !Crypto.verifyMd5Hash(contents, expectedChecksum);
                    }
                }

                if (download) {
                    Common.logi(LOG_TAG, "Updating " + dstFile.getName());
                    rval = downloadIfSigned(key, signatureKey, path, signaturePath);

                    if (!rval) {
                        Common.loge(LOG_TAG, "Failed to update " + path);
                    }
                } else {
                    Common.logi(LOG_TAG, dstFile.getName() + " is already up to date");
                }
            }

            return rval;
        }

        /**
         * Fetches the payload, then the signature, and verifies the pair before touching disk.
         * Nothing is written unless both objects exist and the signature verifies.
         */
        private boolean downloadIfSigned(final String key, final String signatureKey,
                final String path, final String signaturePath) {
            boolean rval = false;

            if (key == null) {
                Common.loge(LOG_TAG, "Failed to get key");
            } else {
                final byte[] contents = getS3ObjectRaw(key);
                if (contents == null) {
                    Common.loge(LOG_TAG, "Failed to read \"" + key + "\"");
                } else {
                    if (signatureKey == null) {
                        Common.loge(LOG_TAG, "Failed to get signature key");
                    } else {
                        final byte[] sig = getS3ObjectRaw(signatureKey);
                        if (sig == null) {
                            Common.loge(LOG_TAG, "Failed to read \"" + signatureKey + "\"");
                        } else {
                            if (!verifySignature(contents, sig)) {
                                Common.loge(LOG_TAG, "Failed to verify signature");
                            } else {
                                FileOutputStream contentsOs = null;
                                FileOutputStream signatureOs = null;

                                try {

                                    // Both streams are opened, which truncates existing files,
                                    // before either is written. The payload is written before its
                                    // signature.
                                    contentsOs = new FileOutputStream(new File(path));
                                    signatureOs = new FileOutputStream(new File(signaturePath));

                                    IOUtils.write(contents, contentsOs);
                                    IOUtils.write(sig, signatureOs);

                                } catch (IOException e) {
                                    Common.loge(LOG_TAG, "Failed to write file to disk");
                                    // Returns false; the finally block still closes both streams.
                                    return rval;

                                } finally {
                                    close(contentsOs);
                                    close(signatureOs);
                                }

                                rval = true;
                            }
                        }
                    }
                }
            }

            return rval;
        }

        /**
         * Preconditions are checked in order: the modem name must match the property (a null name
         * means the modem is off), a remote pass needs nvDir, and the carrier ID must be readable
         * and known. The index must also load. The result reports whether an entry for
         * targetVersion was found; failures while applying are logged and end the loop.
         */
        private boolean performNvUpdate(final int targetVersion, boolean remote,
                final String nvDir) {
            boolean rval = false;
            boolean sendIntent = false;
            int version = -1;
            String carrier = null;

            final String modemNameProperty = mPropertiesManager.getModemName();
            final String modemName = mModemManager.getModemName();

            if (modemName == null || !modemName.equals(modemNameProperty)) {
                Common.loge(LOG_TAG, "Modem off or name mismatch: expected=" + modemNameProperty
                        + ", found=" + modemName);
                return rval;
            }

            if (remote && nvDir == null) {
                Common.loge(LOG_TAG, "NV dir cannot be null");
                return rval;
            }

            final int carrierId = mModemManager.readCarrierId();
            if (carrierId < 0) {
                Common.loge(LOG_TAG, "Failed to read carrier ID");
                return rval;
            }

            carrier = getCarrierNameFromCarrierId(carrierId);
            if (carrier == null) {
                Common.loge(LOG_TAG, "Failed to get carrier name");
                return rval;
            }

            final NvIndex index = getNvIndex(remote);
            if (index == null) {
                Common.loge(LOG_TAG, "Failed to get index");
                return rval;
            }

            NvIndexEntry indexEntry = index.get(carrier, targetVersion);
            if (indexEntry != null) {
                rval = true;
            } else {
                Common.logi(LOG_TAG, "No newer updates available");
            }

            // Each entry is patched, its version written to the modem, and EFS optionally synced
            // before the next entry. For example, a modem at 2 whose index holds 3 and 4 applies
            // 3, writes 3, then applies 4, writes 4. Any failure stops the loop, and the modem
            // keeps the last version written, so the next pass resumes from there.
            while (indexEntry != null) {
                boolean success = applyNvPatch(carrier, indexEntry, remote, nvDir);
                if (!success) {
                    Common.loge(LOG_TAG, "Failed to apply NV patch");
                    break;
                }

                success = mModemManager.writeNvVersion(indexEntry.version());
                if (!success) {
                    Common.loge(LOG_TAG, "Failed to write NV version");
                    break;
                }

                if (mPropertiesManager.isEfsSyncEnabled()) {
                    success = mModemManager.syncEfs();
                    if (!success) {
                        Common.loge(LOG_TAG, "Failed to sync EFS");
                        break;
                    }
                }

                // Holds the last version fully applied, reported in the broadcast below.
                version = indexEntry.version();

                Common.logi(LOG_TAG, "Successfully updated NV to [" + carrier + ", "
                        + indexEntry.version() + "]");

                // Queue a single modem reboot after the first NV update
                if (!sendIntent) {
                    // Processed only after this method returns, so every patch in the chain is
                    // applied before the modem reboots.
                    Message rebootMsg = Message.obtain(this, ACTION_MODEM_REBOOT);
                    sendMessage(rebootMsg);

                    sendIntent = true;
                }

                indexEntry = index.next(indexEntry);
            }

            // Sent to all users only if at least one patch was applied, carrying the carrier name
            // and the last version.
            if (sendIntent) {
                Common.logi(LOG_TAG, "Broadcasting ACTION_MODEM_SETTINGS_UPDATED intent");

                Intent intent = new Intent("amazon.intent.action.MODEM_SETTINGS_UPDATED");
                intent.putExtra("carrier", carrier);
                intent.putExtra("version", version);
                mContext.sendStickyBroadcastAsUser(intent, UserHandle.ALL);
            }

            return rval;
        }

        /**
         * Checks the firmware minimum and builds the patch path as carrier/filePath, under nvDir
         * for remote patches. It then fetches the patch with its signature and verifies it. The
         * patch's own carrier (case-insensitive) and version must match the entry, so a file
         * cannot be applied under a different entry. An optional SPC code is set before the
         * commands run.
         */
        private boolean applyNvPatch(final String carrier, final NvIndexEntry indexEntry,
                boolean remote, final String nvDir) {
            boolean rval = false;

            final int fwVersion = mModemManager.getModemFwVersion();
            // For example, an entry requiring firmware 5 is rejected on a modem reporting 4; equal
            // versions pass.
            if (indexEntry.fwVersion() > fwVersion) {
                Common.loge(LOG_TAG, "Minimum firmware version not met: required="
                        + indexEntry.fwVersion() + " actual=" + fwVersion);
                return rval;
            }

            Common.logi(LOG_TAG, "Attempting NV update to [" + carrier + ", "
                    + indexEntry.version() + "]");

            // For example, carrier "x", file "p.json" and nvDir "nv" give "nv/x/p.json" for a
            // remote patch and "x/p.json" for an asset.
            String patchPath = new File(carrier, indexEntry.filePath()).getPath();
            String signaturePath = new File(carrier, indexEntry.signaturePath()).getPath();

            if (remote) {
                patchPath = new File(nvDir, patchPath).getPath();
                signaturePath = new File(nvDir, signaturePath).getPath();
            }

            Patch patch = getPatch(patchPath, signaturePath, remote);
            if (patch == null) {
                Common.loge(LOG_TAG, "Failed to get patch");
                return rval;
            }

            if (!indexEntry.carrier().equalsIgnoreCase(patch.carrier())) {
                Common.loge(LOG_TAG, "Carrier mismatch: expected=" + indexEntry.carrier()
                        + ", actual=" + patch.carrier());
                return rval;
            }

            if (indexEntry.version() != patch.version()) {
                Common.loge(LOG_TAG, "Version mismatch: expected=" + indexEntry.version()
                        + ", actual=" + patch.version());
                return rval;
            }

            if (mPropertiesManager.isSpcCodeEnabled()) {
                if (!mModemManager.setSpcCode()) {
                    Common.loge(LOG_TAG, "Failed to set SPC code");
                    return rval;
                }
            }

            final List<NvCommand> commands = patch.commands();
            if (!executeCommands(commands)) {
                Common.loge(LOG_TAG, "Failed to execute commands");
                return rval;
            }

            rval = true;
            return rval;
        }

        /**
         * The returned name selects the index entries and patch directories. An ID with no case
         * here, such as 0 or 7, gives null, and performNvUpdate then stops.
         */
        private String getCarrierNameFromCarrierId(final int carrierId) {
            String carrierName = null;
            switch (carrierId) {
                case 1:
                    carrierName = "att";
                    break;

                case 4:
                    carrierName = "dt";
                    break;

                case 5:
                    carrierName = "tef_uk";
                    break;

                case 6:
                    carrierName = "tmo_us";
                    break;

                case 2:
                    carrierName = "vf_eu";
                    break;

                case 3:
                    carrierName = "vzw";
                    break;

                case 8:
                    carrierName = "telstra";
                    break;

                default:
                    Common.loge(LOG_TAG, "Invalid carrier ID: " + carrierId);
                    carrierName = null;
                    break;
            }

            return carrierName;
        }

        /**
         * Only SKUs 0, 1 and 2 are handled; for example, SKU 1 writes carrier ID 3. The carrier ID
         * is written before NV version 0, and true is returned only if both writes succeed.
         */
        private boolean initializeCarrierIdFromSku() {
            boolean rval = false;

            final int modemSku = mModemManager.getModemSku();
            if (modemSku < 0) {
                Common.loge(LOG_TAG, "Failed to read modem SKU");
                return rval;
            }

            // Map the modem SKU to the carrier ID it ships with
            int carrierId;
            switch (modemSku) {
                case 0:
                    carrierId = 1;
                    break;

                case 2:
                    carrierId = 2;
                    break;

                case 1:
                    carrierId = 3;
                    break;

                default:
                    Common.loge(LOG_TAG, "Invalid modem SKU: " + modemSku);
                    return rval;
            }

            boolean success = mModemManager.writeCarrierId(carrierId);
            if (!success) {
                Common.loge(LOG_TAG, "Failed to write carrier ID: " + carrierId);
                return rval;
            }

            success = mModemManager.writeNvVersion(NV_INDEX_VERSION_ZERO);
            if (!success) {
                Common.loge(LOG_TAG, "Failed to write NV version: " + NV_INDEX_VERSION_ZERO);
                return rval;
            }

            return true;
        }

        /**
         * Read from disk and signature-checked on every call, so a newly downloaded index is used
         * right away.
         */
        private GenericIndex getApnsConfIndex() {
            final byte[] contents = getFile(APNS_CONF_INDEX_PATH, APNS_CONF_INDEX_SIG_PATH,
                    Source.FILESYS);

            return contents == null ? null : GenericIndex.create(contents, "apns-conf");
        }

        private GenericIndex getCarrierDbIndex() {
            final byte[] contents = getFile(CARRIER_DB_INDEX_PATH, CARRIER_DB_INDEX_SIG_PATH,
                    Source.FILESYS);

            return contents == null ? null : GenericIndex.create(contents, "carrier");
        }

        /**
         * A remote pass uses the downloaded copy in the radio directory; a local pass uses the
         * APK's bundled copy.
         */
        private NvIndex getNvIndex(boolean remote) {
            String path = null;
            String sigPath = null;
            Source source = null;

            if (remote) {
                path = NV_INDEX_PATH;
                sigPath = NV_INDEX_SIG_PATH;
                source = Source.FILESYS;
            } else {
                path = NV_INDEX_ASSETS_PATH;
                sigPath = NV_INDEX_SIGNATURE_ASSETS_PATH;
                source = Source.APK;
            }

            final byte[] contents = getFile(path, sigPath, source);

            return contents == null ? null : NvIndex.create(contents);
        }

        /**
         * Remote patches are read straight from S3 on each call and are never stored on disk;
         * local ones come from assets.
         */
        private Patch getPatch(final String path, final String signaturePath, boolean remote) {
            Source source = null;
            if (remote) {
                source = Source.S3;
            } else {
                source = Source.APK;
            }

            final byte[] contents = getFile(path, signaturePath, source);

            return contents == null ? null : Patch.create(contents);
        }

        /**
         * Returns the payload only when both the payload and its signature load and the signature
         * verifies; each failure returns null. For example, a local file whose .sig is missing
         * yields null with a warning.
         */
        private byte[] getFile(final String path, final String sigPath, Source source) {
            byte[] fileBytes = null;
            byte[] sigFileBytes = null;

            if (path == null) {
                Common.loge(LOG_TAG, "filePath cannot be null");
                return null;
            }

            if (sigPath == null) {
                Common.loge(LOG_TAG, "sigPath cannot be null");
                return null;
            }

            if (source == Source.S3) {
                fileBytes = getS3ObjectRaw(path);
                if (fileBytes == null) {
                    Common.loge(LOG_TAG, "Failed to read from \"" + path + "\"");
                    return null;
                }

                sigFileBytes = getS3ObjectRaw(sigPath);
                if (sigFileBytes == null) {
                    Common.loge(LOG_TAG, "Failed to read from \"" + sigPath + "\"");
                    return null;
                }
            } else if (source == Source.APK) {
                fileBytes = getAssetRaw(path);
                if (fileBytes == null) {
                    Common.loge(LOG_TAG, "Failed to read from \"" + path + "\"");
                    return null;
                }

                sigFileBytes = getAssetRaw(sigPath);
                if (sigFileBytes == null) {
                    Common.loge(LOG_TAG, "Failed to read from \"" + sigPath + "\"");
                    return null;
                }
            } else if (source == Source.FILESYS) {
                FileInputStream fis = null;
                FileInputStream sis = null;

                try {
                    final File file = new File(path);
                    final File signature = new File(sigPath);

                    if (!file.exists()) {
                        Common.logw(LOG_TAG, "Cannot find file: " + file.getAbsolutePath());
                        return null;
                    }

                    if (!signature.exists()) {
                        Common.logw(LOG_TAG, "Cannot find signature: "
                                + signature.getAbsolutePath());
                        return null;
                    }

                    fis = new FileInputStream(file);
                    sis = new FileInputStream(signature);

                    // readInputStream closes these streams itself, and the finally block closes
                    // them again with errors swallowed.
                    fileBytes = readInputStream(fis);
                    sigFileBytes = readInputStream(sis);

                } catch (final FileNotFoundException e) {
                    Common.loge(LOG_TAG, "Error reading file: " + e.getMessage());
                    return null;
                } finally {
                    close(fis);
                    close(sis);
                }
            } else {
                Common.loge(LOG_TAG, "Unrecognized source " + source.name());
                return null;
            }

            if (!verifySignature(fileBytes, sigFileBytes)) {
                Common.loge(LOG_TAG, "Failed to verify patch signature");
                return null;
            }

            return fileBytes;
        }

        /**
         * Null inputs and security exceptions both become false, so callers treat them as
         * unverified.
         */
        private boolean verifySignature(final byte[] payload, final byte[] signature) {
            boolean verified = false;

            if (payload == null) {
                Common.loge(LOG_TAG, "fileBytes cannot be null");
                return verified;
            }

            if (signature == null) {
                Common.loge(LOG_TAG, "sigBytes cannot be null");
                return verified;
            }

            try {
                verified = Crypto.verifySignature(payload, signature);
            } catch (final GeneralSecurityException e) {
                Common.loge(LOG_TAG, "Error verifying signature " + e.getMessage());
            }
            return verified;
        }

        /**
         * A missing asset raises IOException and gives null. On success the stream is closed by
         * readInputStream.
         */
        private byte[] getAssetRaw(final String path) {
            byte[] rval = null;
            InputStream is = null;

            try {
                is = mAssetManager.open(path);
                rval = readInputStream(is);
            } catch (final IOException e) {
                Common.loge(LOG_TAG, "Failed to open asset: " + path);
                return rval;
            }

            return rval;
        }

        /**
         * The bucket is read from remote settings on every call. A null bucket or object gives
         * null, and the object's stream is closed by readInputStream.
         */
        private byte[] getS3ObjectRaw(final String path) {
            byte[] rval = null;

            final String bucket = mRemoteSettingsManager.bucket();
            if (bucket == null) {
                Common.loge(LOG_TAG, "bucket cannot be null!");
                return rval;
            }

            final S3Object s3object = mDownloadManager.getS3Object(bucket, path);
            if (s3object == null) {
                return rval;
            }

            final InputStream is = s3object.getObjectContent();
            rval = readInputStream(is);

            return rval;
        }

        /**
         * Reads 1024-byte chunks until read returns -1, and always closes the stream. A read error
         * returns null and discards any partial data. An empty stream gives a zero-length array,
         * not null.
         */
        private byte[] readInputStream(final InputStream is) {
            byte[] rval = null;

            if (is == null) {
                Common.loge(LOG_TAG, "is cannot be null!");
                return rval;
            }

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                final byte[] buffer = new byte[1024];
                // The loop body is empty: the update clause writes each chunk read.
                for (int n; (n = is.read(buffer)) > -1; bos.write(buffer, 0, n)) {
                    ;
                }
                bos.flush();
            } catch (final IOException e) {
                Common.loge(LOG_TAG, "Error reading from input stream: " + e.getMessage());
                return rval;
            } finally {
                close(is);
            }

            rval = bos.toByteArray();

            return rval;
        }
    }
}
