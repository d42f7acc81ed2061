package jcc.loglib.encrypt;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

// configurable AES used by the exported log files
public class WatneAES_Implementer {
	private KeySize m_keySize = KeySize.BITS128;
	private Mode m_mode = Mode.ECB;
	private Padding m_padding = Padding.PKCS5PADDING;
	private byte[] m_key;
	private byte[] m_plainText;
	private byte[] m_cipherBytes;

	public void setKeySize(KeySize keySize) { m_keySize = keySize; }
	public void setMode(Mode mode) { m_mode = mode; }
	public void setPadding(Padding padding) { m_padding = padding; }
	public void setKey(byte[] key) { m_key = key; }
	public byte[] getKey() { return m_key; }
	public void setPlainText(byte[] plainText) { m_plainText = plainText; }
	public byte[] getCipherBytes() { return m_cipherBytes; }

	public void generateKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(m_keySize.bits);
		m_key = kg.generateKey().getEncoded();
	}

	public void encrypt() throws Exception {
		m_cipherBytes = cipher().doFinal(m_plainText);
	}

	// like the DES export: password digest, "AES", the encrypted file key, then the file in 1024-byte blocks each encrypted
	public void encryptFile(String in, String out, byte[] encryptedKey, byte[] digest) throws Exception {
		Cipher c = cipher();
		try (FileInputStream fin = new FileInputStream(in); FileOutputStream fout = new FileOutputStream(out)) {
			fout.write(digest);
			fout.write("AES".getBytes());
			fout.write(encryptedKey);
			byte[] buf = new byte[1024];
			int n;
			while ((n = fin.read(buf)) != -1)
				fout.write(c.doFinal(buf, 0, n));
		}
	}

	private Cipher cipher() throws Exception {
		Cipher c = Cipher.getInstance("AES/" + m_mode.name() + "/" + m_padding.name());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_key, "AES"));
		return c;
	}
}
