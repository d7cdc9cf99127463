/*
 * Wraps the javax.crypto Cipher API so that a whole byte array is encrypted or decrypted under a
 * caller-supplied AES key in one call. encrypt and decrypt form one pair that uses CBC with PKCS5
 * padding and the class's shared iv, so bytes from encrypt are restored by decrypt with the same
 * key. encryptNoPadding and decryptNoPadding form a second pair that uses the provider's default
 * transformation for plain "AES" and passes no IV. Every method builds a fresh Cipher per call, so
 * no cipher state is shared between calls.
 */
package jp.renverio.SSO;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES
 *
 */
public class AES {
    // 初期ベクター
    private static String iv = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

    // 暗号化
    public static byte[] encrypt(
            final byte[] key,
            final byte[] input)
            throws
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        // The iv text is turned into bytes as UTF-8; CBC needs exactly 16 bytes, the AES block
        // size, or init throws InvalidAlgorithmParameterException.
        byte[] ivByte = iv.getBytes("UTF8");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByte);
        // SecretKeySpec accepts any length, but init throws InvalidKeyException unless the key is
        // 16, 24 or 32 bytes.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input yields 32 bytes and a
        // 16-byte input also yields 32.
        return cipher.doFinal(input);
    }

    // 復号
    public static byte[] decrypt(
            final byte[] key,
            final byte[] input)
            throws
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        byte[] ivByte = iv.getBytes("UTF8");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByte);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Throws IllegalBlockSizeException if the input length is not a multiple of 16, and
        // typically BadPaddingException when the key or iv differs from the encrypting call.
        return cipher.doFinal(input);
    }

    // 暗号化(IV 無し、既定の変換)
    public static byte[] encryptNoPadding(
            final byte[] key,
            final byte[] input)
            throws
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // No mode, padding or IV is named, so the provider's default for "AES" applies and this
        // output is meant for decryptNoPadding, not decrypt.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(input);
    }

    // 復号(IV 無し、既定の変換)
    public static byte[] decryptNoPadding(
            final byte[] key,
            final byte[] input)
            throws
            UnsupportedEncodingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // This must resolve to the same default transformation as encryptNoPadding, so both calls
        // need to run on the same provider.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(input);
    }
}
