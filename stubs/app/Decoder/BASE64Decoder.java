/*
 * Stand-in for the old third-party Decoder.BASE64Decoder that DES calls; no registry serves it.
 * It hands on to the JDK's Base64 (MIME, so line breaks are tolerated).
 */
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
