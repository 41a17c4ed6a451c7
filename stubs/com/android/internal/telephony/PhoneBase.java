/*
 * Stand-in for the platform's PhoneBase: a phone whose command interface is a RIL.
 */
package com.android.internal.telephony;

public class PhoneBase {
    public final RIL mCi;

    public PhoneBase(final RIL ci) {
        mCi = ci;
    }
}
