/*
 * Started service whose only work is to give itself to UpdateManager as a Context when created. It
 * refuses binding and asks to be recreated after the system kills it.
 */
package com.amazon.wireless.mdmsettings;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MdmSettingsService extends Service {
    private static final String LOG_TAG = "MdmSettings-MdmSettingsService";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Common.logi(LOG_TAG, "Service created");
        // onCreate runs once per instance before any onStartCommand, so UpdateManager has the
        // context before the first start request arrives.
        UpdateManager.setContext(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A sticky service restarted by the system receives a null intent
        if (intent == null) {
            Common.logi(LOG_TAG, "Service restarted by system");
        }

        // START_STICKY makes the system restart the service after its process is killed, which is
        // why onStartCommand must accept a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Common.logi(LOG_TAG, "Service destroyed");
    }

    /**
     * Copies the broadcast action onto an explicit intent for this class; onStartCommand does not
     * read the action.
     */
    public static Intent createIntent(final Context context, final String action) {
        final Intent intent = new Intent(context, MdmSettingsService.class);
        intent.setAction(action);
        return intent;
    }
}
