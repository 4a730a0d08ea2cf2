/*
 * Encrypts and decrypts short byte arrays with RSA using PKCS#1 v1.5 padding, taking keys as
 * Base64 text: X.509 encodings for public keys and PKCS#8 encodings for private keys, the same
 * forms generateKeyPair produces. encryptToBase64 and decryptFromBase64 wrap private helpers that
 * parse the key, run a single doFinal and report failure as false instead of throwing. Results
 * come back through a ValueHolder passed in by the caller.
 */
package jp.co.talvetra.core;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.talvetra.data.Pair;
import jp.co.talvetra.util.Base64;
import jp.co.talvetra.data.ValueHolder;

public final class RsaCrypto {
    private final static String ALGORITHM = "RSA";
    /**
     * doFinal here handles a single RSA block, so plaintext is limited to the key size minus 11
     * bytes: 117 bytes for the 1024-bit keys made below.
     */
    private final static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Decodes the Base64 text and builds a public key from X.509 SubjectPublicKeyInfo bytes; parse
     * failures are thrown to the caller.
     */
    private static PublicKey parsePublicKey(final String keyStr)
            throws NoSuchAlgorithmException, InvalidKeySpecException{
        final KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
        final byte[] pubkeyEncodeBytes = Base64.decode(keyStr);
        return factory.generatePublic(new X509EncodedKeySpec(pubkeyEncodeBytes));
    }

    /**
     * Same as parsePublicKey, but it reads PKCS#8 bytes into a private key.
     */
    private static PrivateKey parsePrivateKey(final String keyStr)
            throws NoSuchAlgorithmException, InvalidKeySpecException{
        final KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
        final byte[] privkeyEncodeBytes =  Base64.decode(keyStr);
        return factory.generatePrivate(new PKCS8EncodedKeySpec(privkeyEncodeBytes));
    }

    /**
     * Makes a 1024-bit pair and stores Pair(public, private) as Base64 strings in value; it
     * returns false only when RSA or SHA1PRNG is unavailable.
     */
    public final static boolean generateKeyPair(ValueHolder value) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(1024, SecureRandom.getInstance("SHA1PRNG"));
            final KeyPair keypair = generator.generateKeyPair();
            final String pubEncrypt = Base64.encode(keypair.getPublic().getEncoded());
            final String privEncrypt = Base64.encode(keypair.getPrivate().getEncoded());
            value.setValue(new Pair(pubEncrypt, privEncrypt));
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Returns true with the plaintext bytes in holder, or false when key parsing or decryption
     * fails; a wrong key or altered ciphertext normally fails the padding check.
     */
    private boolean decryptWithPrivateKey(final String keyStr,final byte[] src, ValueHolder holder) {
        boolean flag = true;
        try {
            final KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            final byte[] privkeyEncodeBytes =  Base64.decode(keyStr);
            final PrivateKey privKey = factory.generatePrivate(new PKCS8EncodedKeySpec(privkeyEncodeBytes));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            holder.setValue(cipher.doFinal(src));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException  | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Input longer than the block limit makes doFinal throw IllegalBlockSizeException, which is
     * reported here as false.
     */
    private boolean encryptWithPublicKey(final String keyStr,final byte[] src, ValueHolder holder) {
        boolean flag = true;
        try {
            final KeyFactory factory = KeyFactory.getInstance(RsaCrypto.ALGORITHM);
            final byte[] pubkeyEncodeBytes = Base64.decode(keyStr);
            final PublicKey pubKey = factory.generatePublic(new X509EncodedKeySpec(pubkeyEncodeBytes));
            final Cipher cipher = Cipher.getInstance(RsaCrypto.TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            holder.setValue(cipher.doFinal(src));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException  | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Decrypts into a local holder and copies the bytes out only on success, so the caller's
     * holder keeps its old value on failure.
     */
    final public boolean decryptFromBase64(final String keyStr,final String encrypted, ValueHolder holder) {
        ValueHolder valHolder = new ValueHolder();
        boolean flag = this.decryptWithPrivateKey(keyStr, Base64.decode(encrypted),
                valHolder);
        if (flag) {
            holder.setValue((byte[]) valHolder.getValue());
        }
        return flag;
    }

    /**
     * PKCS#1 v1.5 encryption padding is random, so the same data and key give different Base64
     * output on each call.
     */
    final public boolean encryptToBase64(final String keyStr,final byte[] data, ValueHolder holder) {
        ValueHolder valHolder = new ValueHolder();
        boolean flag = this.encryptWithPublicKey(keyStr, data, valHolder);
        if (flag) {
            holder.setValue(Base64.encode((byte[]) valHolder.getValue()));
        }
        return flag;
    }
}
