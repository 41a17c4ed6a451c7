/*
 * Reads the APN and carrier database versions stored in Settings.System and signals the carrier
 * engine content provider that its data has changed. Built through newInstance, which keeps the
 * Context's ContentResolver for all calls.
 */
package com.amazon.wireless.mdmsettings;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.RegistrantList;
import android.provider.Settings;

public class LocalSettingsManager {
    private static final String LOG_TAG = "MdmSettings-LocalSettingsManager";

    private static final String CONFIG_PROPERTIES_PATH = "config.properties";

    private static final String SETTINGS_APNS_DATABASE_VERSION = "apns_database_version";
    private static final String SETTINGS_CARRIER_DATABASE_VERSION = "carrier_database_version";

    private static final Uri CARRIER_XML_URI = Uri.parse("content://carrier_engine/update_xml");

    private RegistrantList mRegistrants = new RegistrantList();

    private final ContentResolver mContentResolver;

    private LocalSettingsManager(final Context context) {
        mContentResolver = context.getContentResolver();
    }

    public static LocalSettingsManager newInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null!");
        }

        return new LocalSettingsManager(context);
    }

    public int getApnsDatabaseVersion() {
        // Settings.System.getInt returns the default -1 when the setting is missing or not an
        // integer, so callers see a value below any real version.
        return Settings.System.getInt(mContentResolver, SETTINGS_APNS_DATABASE_VERSION, -1);
    }

    public int getCarrierDatabaseVersion() {
        return Settings.System.getInt(mContentResolver, SETTINGS_CARRIER_DATABASE_VERSION, -1);
    }

    public void notifyCarrierDbUpdated() {
        // The update carries no values or selection; it serves only as a signal to whatever
        // provider serves this URI.
        mContentResolver.update(CARRIER_XML_URI, null, null, null);
    }
}
