/*
 * Stand-in for the client of the remote settings service. The settings come from a properties
 * file on this machine, named by the system property mdmsettings.remote.settings, by default
 * stubs/remote-settings.properties. reload() stands for the service pushing new settings.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsCache {
    private static final String LOG_TAG = "SettingsCache";

    public static final String FILE_PROPERTY = "mdmsettings.remote.settings";
    private static final String DEFAULT_FILE = "stubs/remote-settings.properties";

    private static final SettingsCache sInstance = new SettingsCache();

    public interface IListener {
        void onCacheUpdated();
    }

    private final List<IListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Replaced whole on each load, so a reader on another thread sees the old or the new settings.
     */
    private volatile Properties mSettings = new Properties();

    /**
     * The file needs no context.
     */
    public static void setContext(final Context context) {
    }

    public static void waitForInitialSync() {
        sInstance.load();
    }

    public static SettingsCache getInstance() {
        return sInstance;
    }

    /**
     * Reloads the file and tells each listener.
     */
    public static void reload() {
        sInstance.load();
        for (final IListener listener : sInstance.mListeners) {
            listener.onCacheUpdated();
        }
    }

    public void addListener(final IListener listener) {
        mListeners.add(listener);
    }

    /**
     * Null when the setting is missing.
     */
    String get(final String name) {
        return mSettings.getProperty(name);
    }

    /**
     * A file that cannot be read leaves no settings, so each gives its default.
     */
    private void load() {
        final String path = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
        final Properties settings = new Properties();
        try (InputStream is = new FileInputStream(path)) {
            settings.load(is);
        } catch (final IOException e) {
            Log.w(LOG_TAG, "Failed to read " + path + ": " + e.getMessage());
        }
        mSettings = settings;
    }
}
