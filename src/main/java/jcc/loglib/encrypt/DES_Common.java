package jcc.loglib.encrypt;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

// triple DES (168-bit key) used by the exported log files
public class DES_Common {
	private static final String CIPHER = "DESede/ECB/PKCS5Padding";

	// a new random 24-byte key
	public static byte[] getKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("DESede");
		kg.init(168);
		return kg.generateKey().getEncoded();
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}
}
