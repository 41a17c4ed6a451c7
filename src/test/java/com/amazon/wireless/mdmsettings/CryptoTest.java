/*
 * Checks the digest, hex and signature helpers. MD5 matches only raw digest bytes, hex decodes
 * only complete pairs of hex digits, and a signature not made with the service's key is rejected.
 */
package com.amazon.wireless.mdmsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final byte[] DATA = "a".getBytes(StandardCharsets.UTF_8);
    private static final String MD5_OF_DATA = "0cc175b9c0f1b6a831c399e269772661";

    @Test
    public void md5IsComparedAsRawDigestBytes() {
        assertTrue(Crypto.verifyMd5Hash(DATA, Crypto.decodeHexString(MD5_OF_DATA)));
        // The ASCII hex text of the same digest is rejected, so callers must decode the hex first.
        assertFalse(Crypto.verifyMd5Hash(DATA, MD5_OF_DATA.getBytes(StandardCharsets.UTF_8)));
        // Right digest, wrong data: the comparison depends on the data, not only on the digest's
        // form.
        assertFalse(Crypto.verifyMd5Hash("b".getBytes(StandardCharsets.UTF_8),
                Crypto.decodeHexString(MD5_OF_DATA)));
    }

    @Test
    public void hexDecodesOnlyWholeHexPairs() {
        assertArrayEquals(new byte[] {0x0a, 0x1f}, Crypto.decodeHexString("0a1F"));
        // An odd digit count gives null rather than a partial array.
        assertNull(Crypto.decodeHexString("0a1"));
        // A non-hex character anywhere gives null.
        assertNull(Crypto.decodeHexString("0g"));
    }

    @Test
    public void aSignatureNotMadeWithTheKeyDoesNotVerify() throws Exception {
        assertFalse(Crypto.verifySignature(DATA, new byte[256]));
    }
}
