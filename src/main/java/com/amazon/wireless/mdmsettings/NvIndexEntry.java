package com.amazon.wireless.mdmsettings;

/**
 * Immutable description of one NV index entry. Values are stored exactly as the index gave them,
 * so the file and signature paths may be empty strings but are never null when built by NvIndex.
 */
public class NvIndexEntry {

    private final String mCarrier;
    private final int mNvVersion;
    private final int mFwVersion;
    private final String mFilePath;
    private final String mSignaturePath;

    public NvIndexEntry(String carrier, int nvVersion, int fwVersion, String filePath, String signaturePath) {
        mCarrier = carrier;
        mNvVersion = nvVersion;
        mFwVersion = fwVersion;
        mFilePath = filePath;
        mSignaturePath = signaturePath;
    }

    /**
     * Gets carrier of this index entry.
     */
    public String carrier() {
        return mCarrier;
    }

    /**
     * Gets NV version of this index entry.
     */
    public int version() {
        return mNvVersion;
    }

    /**
     * Gets firmware version of this index entry.
     */
    public int fwVersion() {
        return mFwVersion;
    }

    /**
     * Gets file path of NV file.
     */
    public String filePath() {
        return mFilePath;
    }

    /**
     * Gets signature path of NV file.
     */
    public String signaturePath() {
        return mSignaturePath;
    }

    @Override
    public String toString() {
        return "carrier=" + mCarrier +
               ", nvVersion=" + mNvVersion +
               ", fwVersion=" + mFwVersion +
               ", file=" + mFilePath +
               ", signature=" + mSignaturePath;
    }
}
