package jcc.manager;

import java.util.Base64;

public class CBBase64 {

	/* decodes Base64 text (line breaks allowed) */
	public static byte[] stringToBinary(String data) throws CBBase64EncodingException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new CBBase64EncodingException("Invalid Base64 data", e);
		}
	}
}
