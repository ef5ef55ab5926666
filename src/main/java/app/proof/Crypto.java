/*
 * Static helpers for hex and base64url conversion, SHA-256 hashing and P-256 ECDSA keys and
 * signatures, built only on JDK classes. createPublicKey decodes a base64url coordinate pair and
 * makes an EC point from it. It binds that point to curve parameters that are resolved once and
 * kept in the shared curveSpec field under the class lock. encodeDer turns a 64-byte r||s
 * signature into the DER form that the standard JDK ECDSA Signature algorithms take. The hash
 * helpers return raw bytes or the lowercase hex that toHex produces.
 */
package app.proof;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

/** Byte, encoding and EC key helpers. Pure JVM, no Android. */
public abstract class Crypto {

    public static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase digits, high nibble first. Masking with 0xFF undoes sign
     * extension, so byte -85 gives v = 171, HEX[10] 'a' and HEX[11] 'b', which is "ab". An empty
     * array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * True only for a non-null string of exactly len characters that Character.digit accepts in
     * radix 16, so upper and lower case both pass.
     */
    public static boolean isHexOfLength(String s, int len) {
        if (s == null || s.length() != len) return false;
        for (int i = 0; i < len; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) return false;
        }
        return true;
    }

    /**
     * P-256 parameters filled in lazily and shared by all callers. createPublicKey reads and
     * writes this field only while it holds the Crypto.class lock.
     */
    public static ECParameterSpec curveSpec;

    /** Builds the P-256 (secp256r1) EC public key from a base64url x / y pair. */
    public static PublicKey createPublicKey(String x64, String y64)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] x = base64UrlDecode(x64);
        byte[] y = base64UrlDecode(y64);
        // Each coordinate must be exactly 32 bytes, the P-256 field size. Shorter encodings with
        // their leading zeros stripped are rejected, not padded.
        if (x.length != 32 || y.length != 32) throw new IllegalArgumentException("bad key");

        // Signum 1 keeps both coordinates non-negative even when the top byte has its high bit
        // set.
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        KeyFactory factory = KeyFactory.getInstance("EC");
        ECParameterSpec spec;
        // Once curveSpec is non-null it is reused as it is. The local copy lets key generation run
        // outside the lock.
        synchronized (Crypto.class) {
            if (curveSpec == null) {
                try {
                    AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                    params.init(new ECGenParameterSpec("secp256r1"));
                    curveSpec = params.getParameterSpec(ECParameterSpec.class);
                } catch (Exception e) {
                    // If the platform cannot supply secp256r1 by name,
                    // build the P-256 domain parameters explicitly.
                    BigInteger p = new BigInteger(
                            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
                    BigInteger a = new BigInteger(
                            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16);
                    BigInteger b = new BigInteger(
                            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
                    BigInteger gx = new BigInteger(
                            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);
                    BigInteger gy = new BigInteger(
                            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16);
                    BigInteger n = new BigInteger(
                            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
                    // The fallback builds the same curve from its prime field, coefficients,
                    // generator and order, with cofactor 1.
                    EllipticCurve ec = new EllipticCurve(new ECFieldFp(p), a, b);
                    curveSpec = new ECParameterSpec(ec, new ECPoint(gx, gy), n, 1);
                }
            }
            spec = curveSpec;
        }
        // The platform KeyFactory receives the point and the curve, and its own checks decide
        // whether InvalidKeySpecException is thrown.
        PublicKey key = factory.generatePublic(new ECPublicKeySpec(point, spec));
        return key;
    }

    /** Encodes a 64-byte raw IEEE-1363 ECDSA signature (r || s) as an ASN.1 DER sequence. */
    public static byte[] encodeDer(byte[] rawSig) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // rawSig must hold at least 64 bytes, with r in bytes 0-31 and s in bytes 32-63. Fewer
        // bytes throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 2; i++) {
            int start = i * 32;
            int end = start + 32;
            // Leading zero bytes are skipped, but one byte is always kept, so an all-zero half
            // encodes as the single byte 00.
            int p = start;
            while (p < end - 1 && rawSig[p] == 0) p++;
            // DER integers are signed, so a zero byte goes in front when the first kept byte has
            // its high bit set. For example, r = 00 9A ... skips one zero, and 0x9A needs padding,
            // which gives 02 20 00 9A ... with length 31 + 1 = 32.
            boolean pad = (rawSig[p] & 0x80) != 0;
            body.write(0x02);
            body.write(end - p + (pad ? 1 : 0));
            if (pad) body.write(0);
            body.write(rawSig, p, end - p);
        }
        byte[] seq = body.toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        // Each integer takes at most 2 + 33 bytes, so the body is at most 70 bytes and one
        // short-form length byte is enough.
        der.write(seq.length);
        der.write(seq, 0, seq.length);
        return der.toByteArray();
    }

    /**
     * Each call makes a fresh MessageDigest, so callers never share digest state. An unavailable
     * algorithm surfaces as IllegalStateException.
     */
    public static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes left and then right in one pass. The result equals SHA-256 over their concatenation,
     * without building a joined array.
     */
    public static byte[] sha256Concat(byte[] left, byte[] right) {
        MessageDigest digest = sha256Digest();
        digest.update(left);
        digest.update(right);
        return digest.digest();
    }

    /**
     * Hashes the UTF-8 bytes of text and returns 64 lowercase hex characters.
     */
    public static String sha256Hex(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return toHex(sha256Digest().digest(bytes));
    }

    public static byte[] base64UrlDecode(String value) {
        // Accepts both base64 alphabets, with or without padding. Whitespace around the value is
        // trimmed, '+' and '/' are mapped to their URL-safe forms, and trailing '=' is dropped,
        // since the URL decoder also takes unpadded input. Any other invalid character makes the
        // decoder throw IllegalArgumentException.
        String s = value.trim().replace('+', '-').replace('/', '_');
        while (s.endsWith("=")) s = s.substring(0, s.length() - 1);
        return Base64.getUrlDecoder().decode(s);
    }

    public static byte[] fromHex(String hex) {
        // Null or odd-length input is rejected before decoding. Each pair is read as high nibble
        // then low nibble, so "0a" gives 10, and any non-hex character throws.
        if (hex == null || hex.length() % 2 != 0) throw new IllegalArgumentException("bad hex");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
