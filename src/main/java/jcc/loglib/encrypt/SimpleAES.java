package jcc.loglib.encrypt;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

// AES-128/ECB/PKCS5 used by the database backup files (1024 plain bytes -> 1040 cipher bytes)
public class SimpleAES {
	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	// a new random 16-byte key
	public static byte[] getKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		return kg.generateKey().getEncoded();
	}

	public static Key getKey(byte[] key) {
		return new SecretKeySpec(key, "AES");
	}

	// 16-byte key derived from a password
	public static byte[] initKeyForAES(String password) throws Exception {
		return MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
	}

	public static byte[] encrypt(byte[] data, Key key) throws Exception {
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(data);
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		return encrypt(data, getKey(key));
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.DECRYPT_MODE, getKey(key));
		return c.doFinal(data);
	}
}
