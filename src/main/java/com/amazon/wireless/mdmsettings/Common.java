/*
 * Holds a debug flag and thin logging wrappers that pass a tag and message straight to the
 * telephony Rlog logger.
 */
package com.amazon.wireless.mdmsettings;

import android.telephony.Rlog;

/**
 * The constants and utility methods.
 */
public class Common {
    public static final boolean DBG = false;

    /**
     * Each wrapper returns whatever Rlog returns for the matching level.
     */
    public static int logv(String tag, String msg) {
        return Rlog.v(tag, msg);
    }

    public static int logd(String tag, String msg) {
        return Rlog.d(tag, msg);
    }

    public static int logi(String tag, String msg) {
        return Rlog.i(tag, msg);
    }

    public static int logw(String tag, String msg) {
        return Rlog.w(tag, msg);
    }

    public static int loge(String tag, String msg) {
        return Rlog.e(tag, msg);
    }
}
