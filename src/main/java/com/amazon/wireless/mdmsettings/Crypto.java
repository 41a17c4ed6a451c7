/*
 * Checks downloaded bytes two ways: verifySignature tests an RSA signature over SHA-256 against a
 * public key built into the class, and verifyMd5Hash compares an MD5 digest with an expected
 * digest. The key is held as hex text and turned into bytes by decodeHexString on each
 * verification call. Both checks throw NullPointerException for a null data or signature/hash
 * array instead of returning false.
 */
package com.amazon.wireless.mdmsettings;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A collection of cryptography functions.
 */
public class Crypto {
    private static final String LOG_TAG = "MdmSettings-Crypto";

    /**
     * Hex text of the X.509-encoded public key bytes that verifySignature wraps in an
     * X509EncodedKeySpec.
     */
    private static final String PUB_KEY_HEX =
        "30820120300d06092a864886f70d01010105000382010d00308201080282010100c5097f9bfd0340df794b" +
        "c469007c5dcf40fe79fc01b6abd0b1307ce2fc2f22e0f1644bf6a5df297ff89aa9e7655dc132369aa61972" +
        "27e782389417e1a84589a5d773f734a0cf6e79884a17f4aa021fba8c184ae6421fb825c9092802284416a87" +
        "757d060b27351c827702ff6188052a67f9ad8e6e3c5882cb4b7fdad974b8047d13e421d31f41d2562b082d" +
        "ba5b15ed07e232f8af7485b09cf7ad064bb908e6c2574277798e37d995023edb5522f887b70ab89309f1ece" +
        "82d65a1e53e3e8b9d36a797a03cd2e69dbcb49c6b895dda3966f9ae10ff414dca6bf4bb7dc0dbc2c8aa604" +
        "70dd3f30b740e40327c1a278145eff406d07d8de1540e342c0f63705d80d020103";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    /**
     * Returns false only when the key hex cannot be decoded; a key that cannot be parsed, a
     * missing algorithm or a malformed signature surfaces as a GeneralSecurityException for the
     * caller to handle.
     */
    public static boolean verifySignature(final byte[] data, final byte[] sig) throws GeneralSecurityException {
        if (data == null) {
            throw new NullPointerException("fileBytes cannot be null!");
        }
        if (sig == null) {
            throw new NullPointerException("sigBytes cannot be null!");
        }

        boolean isVerified;

        // decodeHexString reports a bad string by returning null rather than throwing, so the null
        // check stands in for error handling.
        final byte[] pubkeyBytes = decodeHexString(PUB_KEY_HEX);
        if (pubkeyBytes == null) {
            isVerified = false;
        }
        else {
            final X509EncodedKeySpec pubkeySpec = new X509EncodedKeySpec(pubkeyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            final PublicKey pubkey = keyFactory.generatePublic(pubkeySpec);

            final Signature sigObj = Signature.getInstance(SIGNATURE_ALGORITHM);
            // The Signature object must be put in verify mode before update and verify; calling
            // them first throws SignatureException.
            sigObj.initVerify(pubkey);
            sigObj.update(data);
            isVerified = sigObj.verify(sig);
        }

        return isVerified;
    }

    /**
     * The expected hash must be the raw 16 digest bytes, not hex text, because Arrays.equals
     * compares bytes directly; hex from an index can be converted with decodeHexString first.
     * Returns false when MD5 is unavailable.
     */
    public static boolean verifyMd5Hash(final byte[] data, final byte[] hash) {
        if (data == null) {
            throw new NullPointerException("fileBytes cannot be null!");
        }
        if (hash == null) {
            throw new NullPointerException("hash cannot be null!");
        }

        boolean isVerified = false;

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] actual = digest.digest(data);
            isVerified = Arrays.equals(actual, hash);
        }
        catch (final NoSuchAlgorithmException e) {
            Common.loge(LOG_TAG, e.getMessage());
        }

        return isVerified;
    }

    /**
     * Two hex characters become one byte, so "0a1f" yields {0x0a, 0x1f}; an odd length or a
     * non-hex character raises DecoderException, which is logged and turned into a null result.
     */
    public static byte[] decodeHexString(final String s) {
        byte[] result = null;

        try {
            result = (byte[]) new Hex().decode(s);
        }
        catch (final DecoderException e) {
            Common.loge(LOG_TAG, "Failed to decode hex string: " + e.getMessage());
        }

        return result;
    }
}
