/*
 * Opens a JKS keystore and writes the encoded private key under the given alias to the output
 * file, then writes its certificate in DER form to the same name with ".cert.der" appended.
 */
package jcc.manager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

public class DumpSSLKey {
	private static SecureRandom m_securRandow = new SecureRandom();
	public static int e = 0;

	public void dumpKeyBin(String[] args) {

		// The order of the five arguments is fixed; with fewer arguments only usage is printed.
		if (args.length < 5) {
			System.out.println("Usage:");
			System.out.println("java DumpSSLKey jks storepass alias keypass out");
			return;
		}

		String storefile;
		String alias;
		String pfxoutfile;
		char[] keystorepass;
		char[] keypass;

		storefile = args[0];
		keystorepass = args[1].toCharArray();
		alias = args[2];
		keypass = args[3].toCharArray();
		pfxoutfile = args[4];

		try {

			KeyStore ks = KeyStore.getInstance("jks");
			ks.load(new FileInputStream(storefile), keystorepass);

			char[] yourdynamicKey = keypass; // 取得该私钥的口令取自命令行参数。

			FileOutputStream fos = new FileOutputStream(pfxoutfile);
			// KeyStore.getKey returns null for an unknown alias, so the resulting exception lands
			// in the catch block below and is printed.
			fos.write(ks.getKey(alias, yourdynamicKey).getEncoded());
			fos.flush();
			fos.close();

			fos = new FileOutputStream(pfxoutfile + ".cert.der");
			fos.write(ks.getCertificate(alias).getEncoded());
			fos.flush();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		DumpSSLKey key = new DumpSSLKey();
		key.dumpKeyBin(args);
	}

}
