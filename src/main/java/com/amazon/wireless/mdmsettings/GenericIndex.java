package com.amazon.wireless.mdmsettings;

import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of the index file looks like this:
 *
 * {
 *   "<type>": [
 *     {
 *       "dbver": "XXXX",
 *       "chksum": "XXXXXXXXXXXXXXXXXXXXXXXX",
 *       "file": "foo/bar",
 *       "sig": "foo/bar.sig"
 *     },
 *     { ... }
 *   ],
 *   ...
 * }
 *
 * The keys correspond to the type of the content found in the index file.
 */
public class GenericIndex {
    private static final String LOG_TAG = "MdmSettings-GenericIndex";

    private static final String FIELD_DATABASE_VERSION = "dbver";
    private static final String FIELD_CHECKSUM = "chksum";
    private static final String FIELD_FILE = "file";
    private static final String FIELD_SIGNATURE = "sig";

    /**
     * Keyed by database version. If two entries share a version, the later one in the file
     * replaces the earlier.
     */
    private final SparseArray<GenericIndexEntry> mEntries;

    private GenericIndex(final SparseArray<GenericIndexEntry> entries) {
        mEntries = entries;
    }

    /**
     * Create an index object from the data ("read" from somewhere).
     *
     * @param data data read from somewhere (not null)
     * @param type type of the index
     * @return index object
     */
    public static GenericIndex create(final byte[] data, final String type) {
        // Returns null on malformed JSON, a read failure, or any rejection by createInternal, so
        // callers must check for null.
        if (data == null) {
            throw new NullPointerException("data cannot be null!");
        }

        GenericIndex index = null;
        final ObjectMapper mapper = new ObjectMapper();

        JsonNode node = null;

        try {
            node = mapper.readTree(data);
        }
        catch (final JsonProcessingException jpe) {
            Common.logw(LOG_TAG, "JsonProcessingException encountered: " + jpe.getMessage());
            return index;
        }
        catch (final IOException ioe) {
            Common.logw(LOG_TAG, "IOException encountered: " + ioe.getMessage());
            return index;
        }

        index = createInternal(node, type);
        return index;
    }

    /**
     * Create an index object from the stream ("read" from somewhere).
     *
     * @param is stream read from somewhere (not null)
     * @param type type of the index
     * @return index object
     */
    public static GenericIndex create(final InputStream is, final String type) {
        // Same contract as the byte-array form, but reads the JSON from the stream.
        if (is == null) {
            throw new NullPointerException("is cannot be null!");
        }

        GenericIndex index = null;
        final ObjectMapper mapper = new ObjectMapper();

        JsonNode node = null;

        try {
            node = mapper.readTree(is);
        }
        catch (final JsonProcessingException jpe) {
            Common.logw(LOG_TAG, "JsonProcessingException encountered: " + jpe.getMessage());
            return index;
        }
        catch (final IOException ioe) {
            Common.logw(LOG_TAG, "IOException encountered: " + ioe.getMessage());
            return index;
        }

        index = createInternal(node, type);
        return index;
    }

    /**
     * Reads only the array under the given type key and ignores other keys. A missing key or a
     * non-array value gives null. One entry with a non-numeric dbver discards the whole index.
     */
    private static GenericIndex createInternal(final JsonNode rootNode, final String type) {
        GenericIndex index = null;
        final SparseArray<GenericIndexEntry> entries = new SparseArray<GenericIndexEntry>();

        // path() never returns null. A missing key gives a missing node, which is not an array.
        final JsonNode indexNode = rootNode.path(type);
        if (indexNode.isArray()) {
            for (final JsonNode node : indexNode) {
                final int databaseVersion;
                try {
                    // asText() yields the digits whether dbver is a JSON string or a number. A
                    // missing dbver fails to parse.
                    databaseVersion = Integer.parseInt(node.path(FIELD_DATABASE_VERSION).asText());
                }
                catch (final NumberFormatException e) {
                    Common.loge(LOG_TAG, "Error: number expected");
                    return index;
                }

                // A missing field comes back as empty text, not null.
                final String checksum = node.path(FIELD_CHECKSUM).asText();
                final String file = node.path(FIELD_FILE).asText();
                final String signature = node.path(FIELD_SIGNATURE).asText();

                final GenericIndexEntry entry = new GenericIndexEntry(databaseVersion, checksum, file, signature);
                entries.put(databaseVersion, entry);
            }

            index = new GenericIndex(entries);
        }
        else {
            Common.loge(LOG_TAG, "Error: array expected");
        }

        return index;
    }

    /**
     * Returns the entry with the highest version at or below databaseVersion. With entries 3 and
     * 7, a request for 5 gives 3 and a request for 9 gives 7. A request of 0 or below returns
     * null. The search steps down one version at a time.
     */
    public GenericIndexEntry getEntry(final int databaseVersion) {
        GenericIndexEntry entry = null;

        for (int i = databaseVersion; i > 0; i--) {
            entry = mEntries.get(i);
            if (entry != null) {
                break;
            }
        }

        return entry;
    }
}
