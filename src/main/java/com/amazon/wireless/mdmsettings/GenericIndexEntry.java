/*
 * Immutable record of one index entry: a database version, a checksum string, and the paths of a
 * data file and its signature file. GenericIndex fills these from the JSON fields dbver, chksum,
 * file and sig and keys each entry by its version.
 */
package com.amazon.wireless.mdmsettings;

public class GenericIndexEntry {
    private final int mDatabaseVersion;
    private final String mChecksum;
    private final String mFilePath;
    private final String mSignaturePath;

    public GenericIndexEntry(final int databaseVersion,
                             final String checksum,
                             final String filePath,
                             final String signaturePath) {
        mDatabaseVersion = databaseVersion;
        mChecksum = checksum;
        mFilePath = filePath;
        mSignaturePath = signaturePath;
    }

    public int databaseVersion() {
        return mDatabaseVersion;
    }

    public String checksum() {
        return mChecksum;
    }

    public String filePath() {
        return mFilePath;
    }

    public String signaturePath() {
        return mSignaturePath;
    }

    @Override
    public String toString() {
        // Example output: "version=3, checksum=ab12, file=foo/bar, signature=foo/bar.sig"; null
        // fields print as "null".
        final StringBuilder sb = new StringBuilder()
            .append("version=").append(mDatabaseVersion)
            .append(", checksum=").append(mChecksum)
            .append(", file=").append(mFilePath)
            .append(", signature=").append(mSignaturePath);

        return sb.toString();
    }
}
