/*
 * Returns the MD5 digest of a non-empty string as hex text produced by BinaryHexConverter.
 */
package jp.renverio.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * 引数として渡された文字列のMD5ダイジェストを計算し、得られたダイジェストを16進数に変換します。
     * @param target MD5計算対象文字列。null又は長さ0の文字列の場合、例外をスローします
     * @return MD5ダイジェスト文字列
     */
    public static String digestMd5(String target) throws NoSuchAlgorithmException {
        // Rejects null and empty input before any digest is computed, so "" never produces a hash.
        if ((target == null) || (target.length() == 0)) {
            throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdNull\ufffdA\ufffd\u0702\ufffd\ufffd\u034b\ufffd\u0142\ufffd\ufffdB");
        }

        //MD5アルゴリズムで計算を行うMessageDigestクラスのオブジェクトを宣言する
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        //計算対象となるバイト配列の指定を行う
        md5.update(target.getBytes());

        //バイト配列でダイジェストを取得しそれを16進の文字列に変換して返す
        byte[] digest = md5.digest();
        // The digest is taken over the string's bytes in the platform default charset and is
        // always 16 bytes before conversion.
        return BinaryHexConverter.bytesToHexString(digest);
    }
}
