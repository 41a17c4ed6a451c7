/*
 * Stand-in for the platform's PhoneFactory: the device's single default phone, whose command
 * interface is the in-memory modem of RIL.
 */
package com.android.internal.telephony;

public class PhoneFactory {
    private static final PhoneProxy sDefaultPhone = new PhoneProxy(new PhoneBase(new RIL()));

    public static PhoneProxy getDefaultPhone() {
        return sDefaultPhone;
    }
}
