/*
 * Stand-in for the device's OemConstants: the carrier IDs of the carriers' alpha names.
 */
package com.android.internal.telephony;

public class OemConstants {
    /**
     * Index i holds the alpha name of carrier ID i + 1; ID 7 has no name.
     */
    private static final String[] CARRIER_ALPHAS =
            {"att", "vf_eu", "vzw", "dt", "tef_uk", "tmo_us", null, "telstra"};

    /**
     * Returns -1 for an unknown name or none.
     */
    public static int carrierAlphaToId(final String alpha) {
        for (int i = 0; i < CARRIER_ALPHAS.length; i++) {
            if (CARRIER_ALPHAS[i] != null && CARRIER_ALPHAS[i].equals(alpha)) {
                return i + 1;
            }
        }
        return -1;
    }
}
