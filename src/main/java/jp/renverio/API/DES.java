/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. cipherEncrypt encodes through CommonFunction.base64Encode, and cipherDecode
 * decodes with BASE64Decoder before decrypting. The key and IV are the default-charset bytes of
 * the given strings. An IV that is not 8 bytes, or an unsuitable key, makes init throw. Both
 * methods print any of the listed crypto exceptions and return null, so callers must check for
 * null.
 */
package jp.renverio.API;

import Decoder.BASE64Decoder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.renverio.SSO.CommonFunction;

public class DES {
    public static String cipherEncrypt(String str, String key, String iv) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // The plaintext is encoded with the platform default charset, and cipherDecode builds
            // the result the same way, so a round trip keeps non-ASCII text only under the same
            // default charset.
            byte[] encryptedBytes = cipher.doFinal(str.getBytes());
            return CommonFunction.base64Encode(encryptedBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A malformed Base64 input is thrown to the caller as IOException, unlike the crypto failures,
     * which return null.
     */
    public static String cipherDecode(String str, String key, String iv) throws IOException {
        try{
            BASE64Decoder base64decoder = new BASE64Decoder();
            byte[] base64 = base64decoder.decodeBuffer(str);
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // A wrong key or IV usually fails the padding check here and gives null, but it can
            // also decrypt to meaningless text without any error.
            byte[] decryptedBytes = cipher.doFinal(base64);
            return new String(decryptedBytes);
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;

    }
}
