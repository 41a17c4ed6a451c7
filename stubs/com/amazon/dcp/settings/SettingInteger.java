/*
 * Stand-in for an integer setting of the remote settings service, read from SettingsCache. A
 * missing value, or one that does not parse, gives the default.
 */
package com.amazon.dcp.settings;

public class SettingInteger {
    private final String mName;
    private final int mDefault;

    public SettingInteger(final String name, final int defaultValue) {
        mName = name;
        mDefault = defaultValue;
    }

    public int getValue() {
        final String value = SettingsCache.getInstance().get(mName);
        try {
            return value == null ? mDefault : Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return mDefault;
        }
    }
}
