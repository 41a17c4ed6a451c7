package com.amazon.wireless.mdmsettings;

import android.content.Context;
import android.os.Handler;
import android.os.Registrant;
import android.os.RegistrantList;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsCache;

/**
 * Reads remote settings for the directories, index keys, signature keys and checksums of the APN,
 * carrier database and NV files, plus a cooldown. It forwards every cache update to registered
 * handlers. Every string setting is created with a null default.
 */
public class RemoteSettingsManager {

    private static final String BUCKET = "wireless-mdmsettings-prod";
    private static final String LOG_TAG = "MdmSettings-RemoteSettingsManager";

    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 ms, which is six hours and fits in an int.
     */
    private static final int COOLDOWN_DEFAULT = 1000 * 60 * 60 * 6;

    // Used for synchronization of RegistrantList
    private final Object mLock = new Object();

    private SettingString  mApnsDirectory;
    private SettingString  mCarrierDirectory;
    private SettingString  mNvDirectory;
    private SettingString  mCarrierDbIndexKey;
    private SettingString  mCarrierDbIndexSignatureKey;
    private SettingString  mCarrierDbIndexChecksum;
    private SettingString  mNvIndexKey;
    private SettingString  mNvIndexSignatureKey;
    private SettingString  mNvIndexChecksum;
    private SettingString  mApnsConfIndexKey;
    private SettingString  mApnsConfIndexSignatureKey;
    private SettingString  mApnsConfIndexChecksum;
    private SettingInteger mCooldownPeriod;
    private RegistrantList   mRegistrants;

    private SettingsCache.IListener mListener;

    private SettingsCache mSettingsCache;

    private RemoteSettingsManager() {
        mApnsDirectory               = new SettingString("APNS_DIRECTORY", null);
        mCarrierDirectory            = new SettingString("CARRIER_DIRECTORY", null);
        mNvDirectory                 = new SettingString("NV_DIRECTORY", null);
        mCarrierDbIndexKey           = new SettingString("CARRIER_INDEX_KEY", null);
        mCarrierDbIndexSignatureKey  = new SettingString("CARRIER_INDEX_SIGNATURE_KEY", null);
        mCarrierDbIndexChecksum      = new SettingString("CARRIER_INDEX_CHECKSUM", null);
        mNvIndexKey                  = new SettingString("NV_INDEX_KEY", null);
        mNvIndexSignatureKey         = new SettingString("NV_INDEX_SIGNATURE_KEY", null);
        mNvIndexChecksum             = new SettingString("NV_INDEX_CHECKSUM", null);
        mApnsConfIndexKey            = new SettingString("APNS_INDEX_KEY", null);
        mApnsConfIndexSignatureKey   = new SettingString("APNS_INDEX_SIGNATURE_KEY", null);
        mApnsConfIndexChecksum       = new SettingString("APNS_INDEX_CHECKSUM", null);
        mCooldownPeriod              = new SettingInteger("COOLDOWN_MILLIS", COOLDOWN_DEFAULT);
        mRegistrants                 = new RegistrantList();

        // This fires on any cache update, not only when one of these settings changes. Notifying
        // under mLock keeps it from interleaving with register and unregister.
        mListener = new SettingsCache.IListener() {
            @Override
            public void onCacheUpdated() {
                synchronized (mLock) {
                    mRegistrants.notifyRegistrants();
                }
            }
        };

        mSettingsCache = SettingsCache.getInstance();
        // Every instance adds its own listener to the shared cache, so each newInstance call adds
        // one more.
        mSettingsCache.addListener(mListener);
    }

    /**
     * Gets a new RemoteSettingsManager instance.
     *
     * @param context  Application Context
     * @return RemoteSettingsManager
     */
    public static RemoteSettingsManager newInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null!");
        }

        SettingsCache.setContext(context);
        SettingsCache.waitForInitialSync();
        return new RemoteSettingsManager();
    }

    /**
     * Registers for remote settings changes.  A message will be received when
     * any of the settings change.
     *
     * @param h Handler for notification message.
     * @param what User-defined Message code so that the recipient can identify
     *           what this message is about. Each {@link Handler} has its own name-space
     *           for message codes, so you do not need to worry about yours conflicting
     *           with other handlers.
     * @param obj User-defined object that will be in the obj field of the message
     */
    public void registerForSettingsChange(Handler h, int what, Object obj) {
        synchronized (mLock) {
            Registrant r = new Registrant(h, what, obj);
            mRegistrants.add(r);
        }
    }

    /**
     * Unregisters for remote settings changes.
     *
     * @param h Handler to be removed from the registrant list.
     */
    public void unregisterForSettingsChange(Handler h) {
        // Removes every registration made with h, whatever its what code or object.
        synchronized (mLock) {
            mRegistrants.remove(h);
        }
    }

    /**
     * Gets the bucket name.
     *
     * @return bucket name
     */
    public String bucket() {
        // Fixed in code, not a remote setting.
        return BUCKET;
    }

    /**
     * Gets the APNS config directory.
     */
    public String getApnsDirectory() {
        return mApnsDirectory.getValue();
    }

    /**
     * Get the APNS configuration files index key.
     */
    public String getApnsConfIndexKey() {
        return mApnsConfIndexKey.getValue();
    }

    /**
     * Get the APNS configuration files index signature file key.
     */
    public String getApnsConfIndexSignatureKey() {
        return mApnsConfIndexSignatureKey.getValue();
    }

    /**
     * Get the APNS configuration files index checksum.
     */
    public String getApnsConfIndexChecksum() {
        return mApnsConfIndexChecksum.getValue();
    }

    /**
     * Gets the carrier database directory.
     */
    public String getCarrierDirectory() {
        return mCarrierDirectory.getValue();
    }

    /**
     * Get the carrier database index key.
     */
    public String getCarrierDbIndexKey() {
        return mCarrierDbIndexKey.getValue();
    }

    /**
     * Get the carrier database index signature file key.
     */
    public String getCarrierDbIndexSignatureKey() {
        return mCarrierDbIndexSignatureKey.getValue();
    }

    /**
     * Get the carrier database index checksum.
     */
    public String getCarrierDbIndexChecksum() {
        return mCarrierDbIndexChecksum.getValue();
    }

    /**
     * Gets the NV directory.
     */
    public String getNvDirectory() {
        return mNvDirectory.getValue();
    }

    /**
     * Get the NV files index key.
     */
    public String getNvIndexKey() {
        return mNvIndexKey.getValue();
    }

    /**
     * Get the NV files index signature file key.
     */
    public String getNvIndexSignatureKey() {
        return mNvIndexSignatureKey.getValue();
    }

    /**
     * Get the NV files index checksum.
     */
    public String getNvIndexChecksum() {
        return mNvIndexChecksum.getValue();
    }

    /**
     * Get the cooldown period in milliseconds, or the default if the setting is not positive.
     */
    public int getCooldownPeriod() {
        // Zero or a negative value falls back to six hours. Positive values are returned
        // unchanged, with no upper limit.
        int cooldown = mCooldownPeriod.getValue();
        if (cooldown <= 0) {
            Common.logw(LOG_TAG, "Failed to get cooldown period, using default");
            cooldown = COOLDOWN_DEFAULT;
        }
        return cooldown;
    }

}
