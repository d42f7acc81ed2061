/*
 * Backs up the var and LogDB folders under the working directory into a zip and encrypts it with
 * DES into a .cbk file. It also restores such a file by decrypting it back to a zip and extracting
 * it. An encrypted file is a 16-byte header, which is eight characters of the file name encrypted
 * with the key, followed by the zip encrypted in 1024-byte chunks with the device serial.
 * FileEncrpt and FileDecrypt must agree on these sizes and on fixString padding. Failures come
 * back as an empty string, "false" or a negative code.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DBBackupManager {

    /**
     * Size in bytes of the copy buffers used when zipping and extracting, about one megabyte each.
     */
    static final int BUFFER = 1024000;
    /**
     * Algorithm name given to both the key factory and the cipher in encrypt and decrypt.
     */
    public static final String DES = "DES";
    private static String userDir = System.getProperty("user.dir");

    /**
     * Creates szPath if missing and zips var and LogDB into it as DBBackup plus a twelve-digit
     * yyMMddHHmmss timestamp plus .zip. It encrypts that zip to a .cbk beside it and deletes the
     * zip. Returns the .cbk path, or an empty string if szPath is not a directory, cannot be
     * created, or zipping or encryption fails.
     */
    public static String backupfile(String szPath, String szKey, String szDevSN) {
        String[] filedir = new String[2];
        filedir[0] = System.getProperty("user.dir") + File.separator + "var";
        filedir[1] = System.getProperty("user.dir") + File.separator + "LogDB";
        // Prefix cut from each file path by zipAllFiles, so entries are stored as var/... and
        // LogDB/... relative to the working directory.
        String szPrefix = System.getProperty("user.dir") + File.separator;
        String tempfilename;
        Calendar datetime = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat dateformat = new SimpleDateFormat("yyMMddHHmmss");
        String filename1 = dateformat.format(datetime.getTime());
        // The .cbk name keeps this timestamp; FileEncrpt and FileDecrypt use the last eight of its
        // twelve digits as the check text.
        tempfilename = szPath + File.separator + "DBBackup" + filename1 + ".zip";
        try {
            File backdir = new File(szPath);
            if (!backdir.exists()) {

                if (!backdir.mkdirs()) {
                    return "";
                }
            } else {
                if (!backdir.isDirectory()) {
                    return "";
                }

            }
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempfilename));
            // -1 is the deflater's default compression level.
            out.setLevel(-1);

            for (int i = 0; i < filedir.length; i++) {
                File dir = new File(filedir[i]);
                zipAllFiles(dir, out, szPrefix);
            }
            // The zip must be closed before FileEncrpt reads it, since its central directory is
            // written on close.
            out.close();
        } catch (Exception ex) {
            return "";
        }
        // The intermediate zip is deleted whether or not encryption succeeded; on failure fileret
        // is the empty string.
        String fileret = FileEncrpt(tempfilename, szKey, szDevSN);
        try {
            File fl = new File(tempfilename);
            fl.delete();
        } catch (Exception ex) {
        }
        return fileret;
    }

    /**
     * Follows the same zip-then-encrypt flow as backupfile, but with caller-supplied folders,
     * archive path and prefix; szPrifix must be a leading part of every path under filedir.
     * Returns the .cbk path or an empty string, and leaves the unencrypted zip at szZipFile.
     */
    public static String createbackupfile(String[] filedir, String szZipFile, String szPrifix, String szKey, String szDevSN) {
        String LogDir = System.getProperty("user.dir") + File.separator + "LogDB";
        String VarDir = System.getProperty("user.dir") + File.separator + "var";
        String[] sourcedir = {
            System.getProperty("user.dir") + File.separator + "var",
            System.getProperty("user.dir") + File.separator + "LogDB",};

       
        long sysTime = System.currentTimeMillis();
        
        
       Date dateTime = new Date(sysTime);  
        @SuppressWarnings("deprecation")
        String outFilename = System.getProperty("user.dir") + File.separator + "dbback"
                + (dateTime.getYear())
                + (dateTime.getMonth())
                + (dateTime.getDate()) + ".zip";
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(szZipFile));
            out.setLevel(-1);

            for (int i = 0; i < filedir.length; i++) {
                File dir = new File(filedir[i]);
                zipAllFiles(dir, out, szPrifix);
            }
            out.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return "";
        } catch (IOException e) {

            e.printStackTrace();
            return "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
        
        
        return FileEncrpt(szZipFile, szKey, szDevSN);
    }

    /**
     * Walks dir depth first and adds each regular file as one entry, named by its path with
     * szPrifix cut off and separators turned into '/'. For example, with prefix "/app/" the file
     * "/app/var/a.db" becomes "var/a.db". A path that does not exist is not a directory, so it is
     * opened as a file, fails, and the failure is rethrown unchecked.
     */
    private static void zipAllFiles(File dir, ZipOutputStream out, String szPrifix) {
        if (dir.isDirectory()) {
            String[] fl = dir.list();
            for (int i = 0; i < fl.length; i++) {
                zipAllFiles(new File(dir, fl[i]), out, szPrifix);
            }
        } else {

            byte[] buf = new byte[BUFFER];
            FileInputStream origin = null;
            try {
                origin = new FileInputStream(dir.getPath());

                // Relies on the path starting with szPrifix; a path shorter than the prefix makes
                // substring throw.
                String filename = dir.getPath().substring(szPrifix.length());
                out.putNextEntry(new ZipEntry(filename.replace(File.separatorChar, '/')));
                int len;
                while ((len = origin.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Each entry is closed before the next putNextEntry; origin is also closed in
                // finally so the file is released when a write fails.
                out.closeEntry();
                origin.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                if (origin != null) {
                    try {
                        origin.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Decrypts the .cbk at dir into outDir as a zip, extracts every entry into outDir and deletes
     * the decrypted zip. Returns 1 on success, -2 when FileDecrypt reports "false" (header
     * mismatch, wrong key or read error), and -1 on an I/O error while extracting.
     */
    public static int Uncompress(String dir, String outDir,String szKey,String szDevSN) {
        try {
            
        String tempFile = outDir;
            // dir now holds the path of the decrypted zip, written inside outDir.
            dir = FileDecrypt(dir,outDir,szKey,szDevSN);
            if(dir.equals("false"))
            {
                return -2;
            }
            File file = new File(dir);
            File outFile = new File(tempFile);

            ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
            Enumeration emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                String filename = entry.getName();
                System.out.println("Extracting: " + entry);
                File tmp = new File(outFile, filename);
                // Entries whose canonical path falls outside outDir, such as names containing
                // "../", are skipped so extraction stays inside the output folder.
                if (!tmp.getCanonicalPath().startsWith(outFile.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Parent folders are made before the directory check, so directory entries still
                // produce their folder.
                tmp.getParentFile().mkdirs();

                if (entry.isDirectory()) {
                    continue;
                }

                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                int count;
                byte data[] = new byte[BUFFER];
                FileOutputStream fos = new FileOutputStream(tmp);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }

                dest.flush();
                dest.close();
                bis.close();
            }
            zipFile.close();
            // Only the temporary decrypted zip is removed; the .cbk input stays.
            file.delete();
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }
        return 1;
    }

    /**
     * Empties szFoldder through delAllFile, then removes the folder itself; any failure is printed
     * and swallowed.
     */
    public static void delFolder(String szFoldder) {
        try {
            delAllFile(szFoldder);

            String folderPath = szFoldder.toString();
            java.io.File myFilePath = new java.io.File(folderPath);
            myFilePath.delete();
        } catch (Exception e) {
            System.out.println("");
            e.printStackTrace();

        }
    }

    /**
     * Deletes every file under path, recursing into subfolders and removing them through
     * delFolder; path itself is kept. Does nothing when path does not exist or is a plain file.
     */
    public static void delAllFile(String path) {
        File file = new File(path);
        File tempFile = null;
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            return;
        }
        String[] tempList = file.list();

        for (int i = 0; i < tempList.length; i++) {
            // Avoids a doubled separator when path already ends with one.
            if (path.endsWith(File.separator)) {
                tempFile = new File(path + tempList[i]);
            } else {
                tempFile = new File(path + File.separator + tempList[i]);
            }
            if (tempFile.isFile()) {
                tempFile.delete();
            }
            if (tempFile.isDirectory()) {
                delAllFile(path + File.separator + tempList[i]);
                delFolder(path + File.separator + tempList[i]);
            }
        }
    }
	/**
	 * Returns s cut or right-padded with spaces to exactly length characters, for example
	 * fixString(8, "AB12") gives "AB12" followed by four spaces. Encryption and decryption both
	 * pass their key strings through it, so the same input yields the same key bytes; s must not
	 * be null.
	 */
	private static String fixString(int length, String s)
	{
		String NewString = "";
		int length_s = s.length();
		if (length_s <= length)
		{
			for (int i = 0; i < length_s; i++)
			{
				NewString += s.charAt(i);
			}
			for (int i = 0; i < length - length_s; i++)
			{
				NewString += " ";
			}
		}
		else
		{
			for (int i = 0; i < length; i++)
			{
				NewString += s.charAt(i);
			}

		}
		return NewString;
	}
    public static String FileEncrpt(String szFrom, String szKey, String szDevSN) {
    	szDevSN = fixString(8, szDevSN);
    	// DESKeySpec reads only the first eight bytes, so only the first eight characters of this
    	// sixteen-character key take part.
    	szKey = fixString(16, szKey);
        byte[] buf = szDevSN.getBytes();



        int cmdlength = 1024;
        byte[] readbuf = new byte[cmdlength];
        try {
            FileInputStream in = new FileInputStream(szFrom);
            // Replaces the last four characters, normally ".zip", with ".cbk"; the output is
            // created next to the input.
            String szTo = szFrom.substring(0, szFrom.length() - 4) + ".cbk";
            FileOutputStream out = new FileOutputStream(szTo);
            String szTemp = new File(szFrom).getName();
            // The eight characters before the four-character extension; for a backupfile archive
            // these are the last eight timestamp digits. The name must be at least twelve
            // characters long or substring throws.
            String szSampleText = szTemp.substring(szTemp.length() - 12, szTemp.length() - 4);
            
            byte[] cmdBytes = szKey.getBytes();
            byte[] encryptdata = null;

            // header: part of the file name encrypted with the key, checked on decryption
            encryptdata = encrypt(szSampleText.getBytes(), cmdBytes);
            System.out.println("Encryt length is :" + encryptdata.length);

            int nsumcount = 0;
            float ni = 0.0f;
	        // With the JDK default DES transformation (ECB, PKCS5 padding) the eight header bytes
	        // encrypt to sixteen, the size FileDecrypt and checkpassword read back.
	        out.write(encryptdata);
            int len = 0;
            while ((len = in.read(readbuf)) != -1) {
	                 // A short final read is copied to an array of its exact length so only real
	                 // bytes are encrypted; for example 100 bytes become a 104-byte block, while
	                 // each full 1024-byte read becomes 1032 bytes.
	                 if (len < cmdlength)   
                {
                    byte[] tempbuf = new byte[len];
                    for (int i = 0; i < tempbuf.length; i++) {
                        tempbuf[i] = readbuf[i];
                    }
                    // Body chunks use the device serial as key, not szKey, so the same serial is
                    // needed to restore.
                    encryptdata = encrypt(tempbuf, buf);
                } else {
                    encryptdata = encrypt(readbuf, buf);
                }

                out.write(encryptdata);
            }
            in.close();
            out.close();
            return szTo;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Reverses FileEncrpt: it checks the 16-byte header against the file name and writes the
     * decrypted body to szTo. The output is named as the input with its four-character extension
     * replaced by .zip. Returns that path, or "false" on a header mismatch or any exception, such
     * as a padding error from a wrong key.
     */
    public static String FileDecrypt(String szFrom, String szTo, String szKey, String szDevSN) {
    	szDevSN = fixString(8, szDevSN);
    	szKey = fixString(16, szKey);
        byte[] buf = szDevSN.getBytes();



        // 1032 is the encrypted size of one full 1024-byte chunk, so each read lines up with one
        // block written by FileEncrpt.
        int cmdlength = 1032;
        byte[] readbuf = new byte[cmdlength];
        byte[] checkbuf = new byte[16];
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(szFrom);
            String szTemp = new File(szFrom).getName();
            
            // Taken from the .cbk name; because .zip and .cbk are both four characters, these are
            // the same eight characters FileEncrpt encrypted.
            String szSampleText = szTemp.substring(szTemp.length() - 12, szTemp.length() - 4);
            byte[] cmdBytes = szKey.getBytes();
            String szFile = new File(szFrom).getName();
            szTo = szTo + File.separator + szFile.substring(0, szFile.length() - 4) + ".zip";
            out = new FileOutputStream(szTo);
            int nsumcount = 0;
            float ni = 0.0f;
            int len = in.read(checkbuf);
            byte[] data ;
            // An empty input skips the header check and yields an empty zip.
            if (len != -1) {
                data = decrypt(checkbuf, cmdBytes);
                
                if(!new String(data).equals(szSampleText))
                {
                    in.close();
                    out.close();
                    return "false";
                }
            }

            int len2 = 0;
            while ((len2 = in.read(readbuf)) != -1) {
            	 byte[] encryptdata;
	                 // The final block is shorter, for example 104 bytes for a 100-byte tail, and
	                 // is decrypted at its exact length.
	                 if (len2 < cmdlength) 	       
                {
                    byte[] tempbuf2 = new byte[len2];
                    for (int i = 0; i < tempbuf2.length; i++) {
                        tempbuf2[i] = readbuf[i];
                    }
                    encryptdata = decrypt(tempbuf2, buf);
                } else {


                    encryptdata = decrypt(readbuf, buf);

                }

                out.write(encryptdata);
            }
            in.close();
            out.close();
            return szTo;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
            }
            return "false";
        }

    }
    
    /**
     * Pads szKey to eight characters and tries to decrypt every body block after the 16-byte
     * header with it, discarding the output. Returns true if no block throws, and false if any
     * does or the file cannot be read.
     */
    public static boolean checkpassword(String szFile, String szKey) {
        szKey = fixString(8, szKey);



        int cmdlength = 1032;
        byte[] readbuf = new byte[cmdlength];
        byte[] checkbuf = new byte[16];
        FileInputStream in = null;
        try {
            in = new FileInputStream(szFile);
            byte[] cmdBytes = szKey.getBytes();
            // skip the header block
            int len = in.read(checkbuf);


            int nsumcount = 0;

            int len2 = 0;
            while ((len2 = in.read(readbuf)) != -1) {
	                 if (len2 < cmdlength) 	   
                {
                    byte[] tempbuf2 = new byte[len2];
                    for (int i = 0; i < tempbuf2.length; i++) {
                        tempbuf2[i] = readbuf[i];
                    }
                    decrypt(tempbuf2, cmdBytes);
                } else {


                    decrypt(readbuf, cmdBytes);

                }

			}
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
            return false;
        }
    }

    

    /**
     * split takes a regular expression and "^" matches only at the start, so this prints the whole
     * string as one element.
     */
    public static void main(String[] args) {
        String str = "1111^2222";
        String[] test;
        test = str.split("^");
        for(int i=0;i<test.length;i++)
        {
            System.out.println(test[i]);
        }
    }
    
    /**
     * Builds a DES key from the first eight bytes of password, which must hold at least eight, and
     * encrypts datasource in one call. The JDK default for "DES" is ECB with PKCS5 padding, so the
     * output is the input length rounded up to the next multiple of eight, with a full extra block
     * added when the input is already aligned.
     */
    public static byte[] encrypt(byte[] datasource, byte[] password) throws Exception {
		SecureRandom random = new SecureRandom();
		DESKeySpec desKey = new DESKeySpec(password);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey securekey = keyFactory.generateSecret(desKey);
		Cipher cipher = Cipher.getInstance(DES);
		cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
		return cipher.doFinal(datasource);
	}

	/**
	 * Inverse of encrypt under the same key rules; src length must be a multiple of eight, and a
	 * wrong key usually surfaces as a padding exception.
	 */
	public static byte[] decrypt(byte[] src, byte[] password) throws Exception {
		SecureRandom random = new SecureRandom();
		DESKeySpec desKey = new DESKeySpec(password);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey securekey = keyFactory.generateSecret(desKey);
		Cipher cipher = Cipher.getInstance(DES);
		cipher.init(Cipher.DECRYPT_MODE, securekey, random);
		return cipher.doFinal(src);
	}
}
