/*
 * Forwards every broadcast it receives to MdmSettingsService with the same action, but only when
 * running in the phone uid's process on a device whose Build.WAN flag is set. Any other case is
 * logged and dropped.
 */
package com.amazon.wireless.mdmsettings;

import amazon.os.Build;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MdmSettingsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MdmSettings-MdmSettingsReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final int uid = android.os.Process.myUid();

        // Only the process running as uid 1001 (the phone uid) handles updates
        if (uid != android.os.Process.PHONE_UID) {
            Common.logi(LOG_TAG, "Guest user, ignoring");
        }
        else if (!Build.WAN) {
            Common.logi(LOG_TAG, "Not a WAN type device");
        }
        else {
            // The service is started with an explicit intent, so only this app's service can
            // receive it.
            final Intent serviceIntent = MdmSettingsService.createIntent(context, action);
            context.startService(serviceIntent);
        }
    }
}
