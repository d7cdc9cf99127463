/*
 * Converts between byte arrays and lowercase hexadecimal strings, two characters per byte.
 */
package jp.renverio.API;

public class BinaryHexConverter {

    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < bytes.length; i++) {
            if((bytes[i] & 0xff) < 0x10) // 1桁の場合は0埋め
            {
                sb.append("0");
            }
            sb.append(Integer.toHexString(bytes[i] & 0xff));
        }
        return sb.toString();
    }

    public static byte[] HexStringToBytes(String hexString) {
        // An odd-length string loses its last character because size rounds down; a non-hex pair
        // makes parseInt throw NumberFormatException.
        final int size = hexString.length() / 2;
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
        }
        return ret;
    }
}
