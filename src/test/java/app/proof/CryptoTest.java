/*
 * Generates a fresh secp256r1 key pair, encodes its affine x and y as unpadded base64url, and
 * rebuilds the key with Crypto.createPublicKey. Each JDK signature is turned into raw r||s by the
 * local helpers, and Crypto.encodeDer must turn it back into DER that the rebuilt key verifies for
 * the signed message and rejects for another.
 */
package app.proof;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import org.junit.Test;

/** Signature checks of proofs rest on these: a P-256 key from base64url x/y and a raw r||s signature. */
public class CryptoTest {

    /**
     * Fits a positive BigInteger into exactly 32 big-endian bytes. toByteArray adds a zero sign
     * byte when the top bit is set, giving 33 bytes, and copying only the last 32 drops it. A
     * 31-byte value lands at offset 1 behind one zero.
     */
    private static byte[] fixed32(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    /**
     * Reads a DER SEQUENCE of two INTEGERs with one-byte lengths: der[3] is r's length, r starts
     * at 4, s's length is at 5+rl and s starts at 6+rl. For a 33-byte r, s's length is at der[38].
     * Each value is padded by fixed32 into its 32-byte half.
     */
    private static byte[] derToRaw(byte[] der) {
        int rl = der[3], sl = der[5 + rl];
        byte[] raw = new byte[64];
        System.arraycopy(fixed32(new BigInteger(1, java.util.Arrays.copyOfRange(der, 4, 4 + rl))), 0, raw, 0, 32);
        System.arraycopy(fixed32(new BigInteger(1, java.util.Arrays.copyOfRange(der, 6 + rl, 6 + rl + sl))), 0, raw, 32, 32);
        return raw;
    }

    @Test
    public void rawSignatureVerifiesWithKeyRebuiltFromCoordinates() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = gen.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        PublicKey rebuilt = Crypto.createPublicKey(b64.encodeToString(fixed32(pub.getW().getAffineX())),
                b64.encodeToString(fixed32(pub.getW().getAffineY())));

        byte[] msg = "proof".getBytes("UTF-8");
        for (int i = 0; i < 20; i++) { // enough signatures to meet r or s with a high bit set
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(pair.getPrivate());
            s.update(msg);
            byte[] raw = derToRaw(s.sign());
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(rebuilt);
            v.update(msg);
            // The same raw signature has to verify for "proof" and fail for "other", so encodeDer
            // must keep r and s intact.
            assertTrue(v.verify(Crypto.encodeDer(raw)));
            v.initVerify(rebuilt);
            v.update("other".getBytes("UTF-8"));
            assertFalse(v.verify(Crypto.encodeDer(raw)));
        }
    }
}
