/*
 * Stand-in for the platform's PhoneProxy: holds the active phone.
 */
package com.android.internal.telephony;

public class PhoneProxy {
    private final PhoneBase mActivePhone;

    public PhoneProxy(final PhoneBase activePhone) {
        mActivePhone = activePhone;
    }

    public PhoneBase getActivePhone() {
        return mActivePhone;
    }
}
