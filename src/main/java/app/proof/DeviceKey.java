/*
 * Builds the device signing identity once per process: getInstance lazily runs the constructor,
 * which ensures a P-256 key exists in the Android Keystore and then derives everything else from
 * the stored entry. The public point is exported as two 32-byte base64url coordinates. The
 * certificates are exported as base64 DER strings only when attestation produced more than one. A
 * flag records whether the key sits in secure hardware.
 */
package app.proof;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Device identity: a P-256 signing key in the Android Keystore, its public
 * coordinates, its attestation chain (if any) and whether it is kept in
 * secure hardware.
 */
public final class DeviceKey {

    public static DeviceKey instance;

    public final String publicKeyX;
    public final String publicKeyY;
    public final List certificateChain;
    public final PrivateKey privateKey;
    public final boolean hardwareBacked;

    public DeviceKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        // The key is generated only when the alias is absent, so the random challenge applies only
        // to the first creation; later runs reuse the stored key and its chain.
        if (!ks.containsAlias("hcp_device_v1")) {
            // fresh attestation challenge per key installation
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            // If generation with an attestation challenge throws, it is retried without one; a
            // failure of that second attempt propagates out of the constructor.
            try {
                DeviceKey.generateKey(challenge);
            } catch (Exception without) {
                // attestation not available -> generate the key without a challenge
                DeviceKey.generateKey(null);
            }
        }

        this.privateKey = (PrivateKey) ks.getKey("hcp_device_v1", null);
        Certificate[] certs = ks.getCertificateChain("hcp_device_v1");
        // The leaf certificate carries the public key; without attestation the chain holds only
        // that one certificate.
        ECPublicKey pub = (ECPublicKey) certs[0].getPublicKey();

        // coordinates as 32 bytes, left-padded, base64url without padding
        BigInteger affineX = pub.getW().getAffineX();
        char[] digits = Crypto.HEX;
        // toByteArray is two's complement, so it may add a leading zero sign byte (33 bytes) or be
        // shorter than 32 bytes when the top bytes are zero. Only the last min(length, 32) bytes
        // are copied, right-aligned: a 33-byte array loses its first byte, and a 31-byte array
        // lands at offsets 1..31 behind one zero byte. Each 32-byte result encodes to 43
        // characters.
        byte[] xBytes = affineX.toByteArray();
        byte[] xPadded = new byte[32];
        int xLength = Math.min(xBytes.length, 32);
        System.arraycopy(xBytes, xBytes.length - xLength, xPadded, 32 - xLength, xLength);
        this.publicKeyX = Base64.getUrlEncoder().withoutPadding().encodeToString(xPadded);
        byte[] yBytes = pub.getW().getAffineY().toByteArray();
        byte[] yPadded = new byte[32];
        int yLength = Math.min(yBytes.length, 32);
        System.arraycopy(yBytes, yBytes.length - yLength, yPadded, 32 - yLength, yLength);
        this.publicKeyY = Base64.getUrlEncoder().withoutPadding().encodeToString(yPadded);

        List chain = new ArrayList<>();
        // A single certificate means there is no attestation chain, so the list stays empty;
        // otherwise every certificate, leaf first, is encoded as standard padded base64.
        if (certs.length > 1) {
            for (Certificate cert : certs) {
                chain.add(Base64.getEncoder().encodeToString(cert.getEncoded()));
            }
        }

        this.certificateChain = Collections.unmodifiableList(chain);

        boolean hw;
        try {
            KeyFactory factory = KeyFactory.getInstance(this.privateKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = factory.getKeySpec(this.privateKey, KeyInfo.class);

            // From API 31 the security level is checked, and both trusted environment and
            // StrongBox count as hardware; earlier releases use isInsideSecureHardware.
            if (Build.VERSION.SDK_INT >= 31) {
                int level = info.getSecurityLevel();
                hw = (level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || level == KeyProperties.SECURITY_LEVEL_STRONGBOX);
            } else {
                hw = info.isInsideSecureHardware();
            }
        } catch (Throwable ignored) {
            // If the key info cannot be read, having an attestation chain is taken as the hardware
            // indication.
            hw = certs.length > 1;
        }

        this.hardwareBacked = hw;
    }

    /**
     * Creates and stores under the alias a P-256 sign/verify key restricted to SHA-256 digests.
     * The returned pair is discarded because the constructor reads the key back from the keystore.
     * A non-null challenge requests an attestation chain.
     */
    public static void generateKey(byte[] challenge) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            "hcp_device_v1",
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        ).setAlgorithmParameterSpec(
            new ECGenParameterSpec("secp256r1")
        ).setDigests(
            KeyProperties.DIGEST_SHA256
        );

        if (challenge != null) {
            builder.setAttestationChallenge(challenge);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        );
        generator.initialize(builder.build());
        generator.generateKeyPair();

    }

    /**
     * Synchronized so concurrent first callers build only one instance; if the constructor throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized DeviceKey getInstance() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        if (DeviceKey.instance == null) {
            DeviceKey.instance = new DeviceKey();
        }

        return DeviceKey.instance;
    }
}
