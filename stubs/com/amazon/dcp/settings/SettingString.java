/*
 * Stand-in for a string setting of the remote settings service, read from SettingsCache.
 */
package com.amazon.dcp.settings;

public class SettingString {
    private final String mName;
    private final String mDefault;

    public SettingString(final String name, final String defaultValue) {
        mName = name;
        mDefault = defaultValue;
    }

    public String getValue() {
        final String value = SettingsCache.getInstance().get(mName);
        return value == null ? mDefault : value;
    }
}
