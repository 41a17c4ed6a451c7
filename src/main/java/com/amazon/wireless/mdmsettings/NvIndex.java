package com.amazon.wireless.mdmsettings;

import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parsed NV index, one SparseArray of entries per carrier keyed by NV version. The JSON is an
 * object whose field names are carrier names and whose values are arrays of entries. Only the
 * static create methods build it, and the map is never changed afterwards.
 */
public class NvIndex {

    private static final String LOG_TAG = "MdmSettings-Index";

    private static final String FIELD_VERSION = "ver";
    private static final String FIELD_FIRMWARE_VERSION = "fw";
    private static final String FIELD_FILE = "file";
    private static final String FIELD_SIGNATURE = "sig";

    private final Map<String, SparseArray<NvIndexEntry>> mCarrierMap;

    private NvIndex(Map<String, SparseArray<NvIndexEntry>> map) {
        mCarrierMap = map;
    }

    /**
     * Create a NvIndex instance from the given byte array containing
     * the NV index JSON.
     *
     * @param data  Byte array containing the NV index JSON
     *
     * @return NvIndex instance containing all entries specified by data
     */
    public static NvIndex create(byte[] data) {
        // A null argument throws, but JSON that cannot be parsed or read only logs a warning and
        // returns null, so callers must check for null as well as catch.
        if (data == null) {
            throw new NullPointerException("data cannot be null!");
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode parent = null;

        try {
            parent = objectMapper.readTree(data);
        } catch (JsonProcessingException e) {
            Common.logw(LOG_TAG, "JsonProcessingException encountered: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Common.logw(LOG_TAG, "IOException encountered: " + e.getMessage());
            return null;
        }

        return createInternal(parent);
    }

    /**
     * Create a NvIndex instance from the given stream containing
     * the NV index JSON.
     *
     * @param is  Stream containing the NV index JSON
     *
     * @return NvIndex instance containing all entries specified by the index
     */
    public static NvIndex create(InputStream is) {
        if (is == null) {
            throw new NullPointerException("is cannot be null!");
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode parent = null;

        try {
            parent = objectMapper.readTree(is);
        } catch (JsonProcessingException e) {
            Common.logw(LOG_TAG, "JsonProcessingException encountered: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Common.logw(LOG_TAG, "IOException encountered: " + e.getMessage());
            return null;
        }

        return createInternal(parent);
    }

    /**
     * All or nothing: one carrier that is not an array, or one bad entry anywhere, rejects the
     * whole index. A partly built index is never returned.
     */
    private static NvIndex createInternal(JsonNode parent) {
        final Map<String, SparseArray<NvIndexEntry>> carrierMap = new HashMap<>();
        Iterator<String> carrierNames = parent.fieldNames();
        while (carrierNames.hasNext()) {
            String carrier = carrierNames.next();
            JsonNode carrierEntries = parent.path(carrier);
            if (!carrierEntries.isArray()) { // expected an array
                Common.loge(LOG_TAG, "Error: array expected");
                return null;
            }

            SparseArray<NvIndexEntry> carrierInfo = new SparseArray<>();
            // -1 lets the first entry start at any version. After that each entry must be exactly
            // one higher, so 3, 4, 5 is accepted and 3, 5 or 4, 3 is rejected.
            int lastVersion = -1;
            for (final JsonNode entry : carrierEntries) {
                final int version, fwVersion;
                try {
                    // A missing field reads as an empty string, so a missing, empty or non-integer
                    // "ver" or "fw" (such as "1.5") fails here and rejects the whole index.
                    version = Integer.parseInt(entry.path(FIELD_VERSION).asText());
                    fwVersion = Integer.parseInt(entry.path(FIELD_FIRMWARE_VERSION).asText());
                } catch (NumberFormatException e) {
                    Common.loge(LOG_TAG, "Error: number expected");
                    return null;
                }
                if (version != lastVersion + 1 && lastVersion >= 0) {
                    Common.loge(LOG_TAG, "Error: version must increment by 1");
                    return null;
                }
                lastVersion = version;

                // These are not checked, so a missing "file" or "sig" is stored as an empty
                // string, never as null.
                final String file = entry.path(FIELD_FILE).asText();
                final String signature = entry.path(FIELD_SIGNATURE).asText();

                final NvIndexEntry nie = new NvIndexEntry(carrier, version, fwVersion, file, signature);
                // Versions only rise, so each key is larger than the ones before it and append
                // simply adds to the end.
                carrierInfo.append(version, nie);
            }
            // An empty array still adds the carrier. Lookups then return null without the "Carrier
            // not found" log.
            carrierMap.put(carrier, carrierInfo);
        }

        return new NvIndex(carrierMap);
    }

    /**
     * Gets the index entry matching the given carrier and version.
     *
     * @param carrier  Carrier to look up
     * @param version  Version to get
     *
     * @return The NvIndexEntry or null if not found
     */
    public NvIndexEntry get(String carrier, int version) {
        // An unknown carrier logs an error. A known carrier without that version returns null
        // silently.
        final SparseArray<NvIndexEntry> carrierInfo = getEntries(carrier);
        if (carrierInfo == null) {
            Common.loge(LOG_TAG, "Carrier not found: " + carrier);
            return null;
        }

        return getEntry(carrierInfo, version);
    }

    /**
     * Gets the index entry following the one provided.
     *
     * @param entry  The NvIndexEntry prior to the next one
     *
     * @return The NvIndexEntry or null if not found
     */
    public NvIndexEntry next(NvIndexEntry entry) {
        // This depends on versions being consecutive, which createInternal enforces. It returns
        // null after the newest entry, and a null entry throws.
        return get(entry.carrier(), entry.version() + 1);
    }

    private SparseArray<NvIndexEntry> getEntries(String carrier) {
        return mCarrierMap.get(carrier);
    }

    private NvIndexEntry getEntry(SparseArray<NvIndexEntry> carrierInfo, int version) {
        return carrierInfo.get(version);
    }
}
