/*
 * Loads device configuration once per process from two app asset property files and exposes it
 * through a lazily created singleton. The constructor first reads config.properties for the modem
 * name and four boolean flags, which fall back to false when missing or unreadable. Only when the
 * carrier-reconfig flag comes out true does it then read compat.properties, mapping integer
 * carrier IDs to integer SKUs. getInstance guards creation with a static lock, so concurrent first
 * calls build a single instance. All values are fixed after construction.
 */
package com.amazon.wireless.mdmsettings;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesManager {

    private static final String CONFIG_PROPERTIES_PATH = "config.properties";
    private static final String COMPAT_PROPERTIES_PATH = "compat.properties";

    private static final String MODEM_NAME_PROPERTY = "modem_name";
    private static final String DIAG_REBOOT_PROPERTY = "diag_reboot";
    private static final String SPC_CODE_PROPERTY = "spc_code";
    private static final String EFS_SYNC_PROPERTY = "efs_sync";
    private static final String CARRIER_RECONFIG_PROPERTY = "carrier_reconfig";

    private static final String LOG_TAG = "MdmSettings-PropertiesManager";

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Null if the config file loads but lacks modem_name; empty string if the file cannot be
     * opened.
     */
    private String mModemName;
    private boolean mDiagRebootEnabled;
    private boolean mSpcCodeEnabled;
    private boolean mEfsSyncEnabled;
    private boolean mCarrierReconfigEnabled;
    /**
     * Stays empty unless carrier reconfig is enabled, so SKU lookups then always return -1.
     */
    private SparseArray<Integer> mCarrierIdToSkuMap = new SparseArray<>();

    private static final Object sLock = new Object();

    private static PropertiesManager sInstance;

    private PropertiesManager(Context context) {
        // Try-with-resources closes the asset stream on both success and failure. An IOException
        // from opening or loading resets every value to its fallback.
        try (InputStream istream = context.getAssets().open(CONFIG_PROPERTIES_PATH)) {
            Properties properties = new Properties();
            properties.load(istream);

            mModemName = properties.getProperty(MODEM_NAME_PROPERTY);
            mDiagRebootEnabled = getBoolean(properties.getProperty(DIAG_REBOOT_PROPERTY), false);
            mSpcCodeEnabled = getBoolean(properties.getProperty(SPC_CODE_PROPERTY), false);
            mEfsSyncEnabled = getBoolean(properties.getProperty(EFS_SYNC_PROPERTY), false);
            mCarrierReconfigEnabled = getBoolean(properties.getProperty(CARRIER_RECONFIG_PROPERTY), false);
        } catch (IOException ioException) {
            Common.loge(LOG_TAG, "Exception encountered while opening config file");
            mModemName = "";
            mDiagRebootEnabled = false;
            mSpcCodeEnabled = false;
            mEfsSyncEnabled = false;
            mCarrierReconfigEnabled = false;
        }

        // This check must follow the config load, since the flag it reads is set there.
        if (mCarrierReconfigEnabled) {
            try (InputStream istream = context.getAssets().open(COMPAT_PROPERTIES_PATH)) {
                Properties properties = new Properties();
                properties.load(istream);

                Enumeration<?> list = properties.propertyNames();
                while (list.hasMoreElements()) {
                    // The per-entry try means a bad line skips only that entry: "310=12" maps 310
                    // to 12, while "abc=5" or "310=x" is logged and ignored.
                    try {
                        String carrierId = (String)list.nextElement();
                        Integer sku = Integer.parseInt(properties.getProperty(carrierId));
                        mCarrierIdToSkuMap.append(Integer.parseInt(carrierId), sku);
                    } catch (NumberFormatException numberFormatException) {
                        Common.loge(LOG_TAG, "Exception encountered while parsing SKU");
                    }
                }
            } catch (IOException ioException) {
                Common.loge(LOG_TAG, "Exception encountered while opening compatability file");
            }
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static PropertiesManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null!");
        }

        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new PropertiesManager(context);
            }
            return sInstance;
        }
    }

    /**
     * Returns -1 for an unmapped carrier ID.
     */
    public int lookupSkuFromCarrierId(int id) {
        Integer sku = mCarrierIdToSkuMap.get(id);
        if (sku == null) {
            return -1;
        }
        return sku;
    }

    public String getModemName() {
        return mModemName;
    }

    public boolean isDiagRebootEnabled() {
        return mDiagRebootEnabled;
    }

    public boolean isSpcCodeEnabled() {
        return mSpcCodeEnabled;
    }

    public boolean isEfsSyncEnabled() {
        return mEfsSyncEnabled;
    }

    public boolean isCarrierReconfigEnabled() {
        return mCarrierReconfigEnabled;
    }

    /**
     * Matches case-insensitively, so "TRUE" gives true, while null or any other text such as "yes"
     * gives the default.
     */
    private static boolean getBoolean(String string, boolean defaultValue) {
        boolean value = defaultValue;
        if (TRUE.equalsIgnoreCase(string)) {
            value = true;
        } else if (FALSE.equalsIgnoreCase(string)) {
            value = false;
        }
        return value;
    }

}
