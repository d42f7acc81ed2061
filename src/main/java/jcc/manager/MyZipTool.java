/*
 * Builds zip archives from single files or whole folder trees, and extracts archives into a
 * folder, through static methods that return false instead of throwing. Each compressing method
 * opens one ZipOutputStream and passes every source path to a recursive zipAllFiles overload,
 * which writes one entry per regular file; then it closes the stream. The overload chosen decides
 * whether entry names are bare file names or paths relative to a base. Uncompress checks each
 * entry's target against the canonical output folder before writing it.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MyZipTool {
    /**
     * Size in bytes of every copy buffer used for zipping and extracting, and of the
     * BufferedOutputStream used for each extracted file.
     */
    static final int BUFFER = 1024000;    	
    
	/**
	 * Each entry is named by its path with that same source path cut off the front, so files
	 * inside a folder source are named relative to that folder. Any failure inside zipAllFiles
	 * comes back as an unchecked exception, which the catch below turns into false.
	 */
	public static boolean Compresskillpath(String zipFileName,String[] sourceFile)
	{
		try{
			ZipOutputStream  out  =  new  ZipOutputStream( new  FileOutputStream(zipFileName) );
			//set Compression Level 
			out.setLevel( -1);//0~9
			for(int i=0;i<sourceFile.length;i++)
			{
				File file = new File( sourceFile[i] );				
				zipAllFiles( file,out,file.getPath());
			}
			out.close();
			
		}catch( Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Entries carry only the file name, so a folder tree is flattened. Two files with the same
	 * name in different folders make ZipOutputStream reject the second one as a duplicate entry,
	 * and the call ends with false.
	 */
	public static boolean testcp(String zipFileName,String[] sourceFile)
	{
		try{
			ZipOutputStream  out  =  new  ZipOutputStream( new  FileOutputStream(zipFileName) );
			//set Compression Level 
			out.setLevel( -1);//0~9
			for(int i=0;i<sourceFile.length;i++)
			{
				File file = new File( sourceFile[i] );				
				zipAllFiles( file,out);
			}
			out.close();
			
		}catch( Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
    /*
     * Compress4MDB: Compress 4MDB.zip and ldapdb.ldif of temp folder into one *.zip file;
     *               
     */    
    public static boolean Compress4MDB(String zipFileName)
    {    	        
        // Both sources are fixed under <working dir>/temp. Cutting the working dir plus separator
        // off each path gives the entry names temp/4MDB.zip and temp/ldapdb.ldif.
        String[]  fileStrs = new String[2 ];

        fileStrs[0 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"4MDB.zip" ;
        fileStrs[1 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"ldapdb.ldif" ;
        
        byte [] buf = new  byte[18024 ];
        String outFileName  =  zipFileName;

        try  {
            ZipOutputStream  out  =  new  ZipOutputStream( new  FileOutputStream(outFileName) );
            //set Compression Level 
            out.setLevel( -1);//0~9
            String strBasePath = System.getProperty("user.dir") + File.separator;
            for(int i=0;i<fileStrs.length;i++)
            {
            	File file = new File( fileStrs[i] );
            	
            	// The three-argument zipAllFiles wraps every read or write failure, including a
            	// missing source file, in IllegalArgumentException, which the first catch turns
            	// into false. One missing file therefore fails the whole archive.
            	zipAllFiles( file,out,strBasePath);
            }
            out.close();
            return true;
        } catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch  (IOException e) {
			e.printStackTrace();
			return false;
		}   
    }
    
    /*
     * Compress: Compress files of temp folder into one *.zip file;
     *               
     */
    public static boolean Compress(String zipFileName)
    {    	
        System.getProperty("user.dir");
        DebugCenter.putDebug("Example of ZIP file creation." );

        // Five fixed exports under <working dir>/temp. With the working-dir base below they are
        // named like temp/exportlog.csv, and any missing one makes the method return false.
        String[]  fileStrs = new String[5];
        System.getProperty("user.dir");
        fileStrs[0 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"exportlog.csv" ;
        fileStrs[1 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"exportdevlog.csv" ;
        fileStrs[2 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"exportsesshistory.csv" ;
        fileStrs[3 ] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"ldapdb.ldif" ;
        fileStrs[4] =  System.getProperty("user.dir") + File.separator + "temp"+File.separator+"exporttask.csv" ;
        
        byte [] buf = new  byte[18024 ];
        String outFileName  =  zipFileName;

        try  {
            ZipOutputStream  out  =  new  ZipOutputStream( new  FileOutputStream(outFileName) );
            //set Compression Level 
            out.setLevel( -1);//0~9
            String strBasePath = System.getProperty("user.dir") + File.separator;
            for(int i=0;i<fileStrs.length;i++)
            {
            	File file = new File( fileStrs[i] );
            	
            	zipAllFiles( file,out,strBasePath);
            }
            out.close();
            return true;
        } catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch  (IOException e) {
			e.printStackTrace();
			return false;
		}   
    }
    /*
     * Uncompress: Uncompress files of *.zip file into the destination folder;
     *               
     */
    public static boolean Uncompress(String fileZippath, String fileDestPath)
    {
    	try {
    		String INPUT_ZIP_FILE;
    		String OUTPUT_FOLDER;
    		
    		DebugCenter.putDebug("Example of ZIP file decompression.");
    		INPUT_ZIP_FILE = "F:\\WorkingProject\\TestFiles\\example.zip";
    		OUTPUT_FOLDER = "F:\\WorkingProject\\TestFiles\\temp\\";
    		INPUT_ZIP_FILE = fileZippath;
    		OUTPUT_FOLDER = fileDestPath;
    		
    		File fileInput = new File(INPUT_ZIP_FILE);
    		File fileOutput = new File(OUTPUT_FOLDER);
    		
    		ZipFile zip = new ZipFile(fileInput, ZipFile.OPEN_READ);
    		Enumeration zipFileEntries = zip.entries();
    		// Canonical form of the destination, with '..' and links resolved; it is the reference
    		// that every entry's target must stay inside.
    		String outputRoot = new File(fileOutput, "").getCanonicalPath();

    		// Process each entry
    		while (zipFileEntries.hasMoreElements()) 
    		{
    			// grab a zip file entry
    			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
    			String currentEntry = entry.getName();    			
    			DebugCenter.putDebug("Extracting: " + entry);

    			File destFile = new File(fileOutput, currentEntry);
    			// An entry whose name climbs out of the destination, such as ../x, stops
    			// extraction. The archive is closed and the IOException is caught below, giving
    			// false; files already written stay in place.
    			if (!isInsideFolder(destFile, outputRoot)) {
    				zip.close();
    				throw new IOException("Entry is outside of the destination folder: " + currentEntry);
    			}
    			// Only the parent is created here. A directory entry such as sub/ therefore
    			// creates its enclosing folder, and sub itself appears once a file inside it is
    			// extracted.
    			File destinationParent = destFile.getParentFile();

    			// create the parent directory structure if needed
    			destinationParent.mkdirs();

    			if (!entry.isDirectory()) 
    			{
    				BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));    				
    				
    				byte data[] = new byte[BUFFER];    				
    				
    				FileOutputStream fos = new FileOutputStream(destFile);

    				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
    				int currentByte;

    				// read and write until last byte is encountered
    				while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
    					dest.write(data, 0, currentByte);
    				}
    				dest.flush();
    				dest.close();
    				is.close();
    			}    			
    		}
    		zip.close();
    		return true;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
     }

    /**
     * Compares canonical paths. Appending a separator to the root stops a sibling such as
     * /data/out2/f from passing for root /data/out, while the root itself still matches by
     * equality. Example: root /data/out with entry ../etc/f resolves to /data/etc/f, which fails
     * both tests.
     */
    private static boolean isInsideFolder(File file, String rootPath) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return path.equals(rootPath) || path.startsWith(prefix);
    }

    /**
     * Walks folders recursively and writes one entry per regular file, named by file name alone.
     * Folders get no entry of their own, so empty folders are left out. Failures are rethrown as
     * RuntimeException, which the callers' catch of Exception turns into false.
     */
    private static void zipAllFiles(File file, ZipOutputStream out) {

        if (file.isDirectory()) {
            // if it's a folder, get its file list
        	
            String fileList[] = file.list();
            int len = fileList.length;
            // recursively deal with every file and folder
            for (int i = 0; i < len; i++) {
                File sourceFile = new File(file, fileList[i]);
                zipAllFiles(sourceFile, out);
            }
        } 
        else {
            // if it's a file, then zip it
            byte[] buf = new byte[BUFFER];    			
            try {
            	//get the stream of file
				FileInputStream instream = new FileInputStream(file.getPath());
				//set stream name(file name only)
				String strName =  file.getName();				
				out.putNextEntry( new  ZipEntry(strName));
				int len;
				// write the file in zip
	            while ((len = instream.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            //Complete the filling process of the entry.
	            //Then switches to the next entry.
	            out.closeEntry();
	            instream.close();
	            
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
             catch (IOException e) {
				throw new RuntimeException(e);
			}
          catch (Exception e) {
			throw new RuntimeException(e);
		}       	
        }            
    }
    
    /**
     * Each entry name is the file path with basePath's length cut off the front and separators
     * changed to '/'. Example: base /app/ and file /app/temp/a.csv give temp/a.csv. Only
     * basePath's length is used, so it must be a prefix of every path reached.
     */
    private static void zipAllFiles(File file, ZipOutputStream out, String basePath) {

        if (file.isDirectory()) {
            // if it's a folder, get its file list
            String fileList[] = file.list();
            int len = fileList.length;
            // recursively deal with every file and folder
            for (int i = 0; i < len; i++) {
                File sourceFile = new File(file, fileList[i]);
                zipAllFiles(sourceFile, out, basePath);
            }
        } 
        else {
            // if it's a file, then zip it
            byte[] buf = new byte[BUFFER];    			
            try {
            	//get the stream of file
				FileInputStream instream = new FileInputStream(file.getPath());
				//set stream name(relative path)
				String strName =  file.getPath().substring(basePath.length());				
				out.putNextEntry( new  ZipEntry(strName.replace(File.separatorChar, '/')));
				int len;
				// write the file in zip
	            while ((len = instream.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            //Complete the filling process of the entry.
	            //Then switches to the next entry.
	            out.closeEntry();
	            instream.close();
	            
			} catch (FileNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
             catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
          catch (Exception e) {
			throw new IllegalArgumentException(e);
		}        	
        }             
    }
    
	
	// del all files under the path, then the path itself
    private void delFolder(String folderPath) {
        // The folder is emptied first because File.delete removes only empty directories. The
        // boolean result of delete is not checked, so a folder that could not be emptied simply
        // stays.
        try {
           delAllFile(folderPath); // del all files first
           String filePath = folderPath.toString();
           java.io.File myFilePath = new java.io.File(filePath);
           myFilePath.delete(); // del the path
        }
        catch (Exception e) {
        	DebugCenter.putDebug("");
          e.printStackTrace();
        }
        
    }
    /**
     * Deletes regular files directly, and for each subfolder recurses and then removes it through
     * delFolder. A missing path or a plain file is left untouched. The child path gets a separator
     * only when path lacks a trailing one.
     */
    private  void delAllFile(String path) {    	
       File file = new File(path);
       if (!file.exists()) {
         return ;
       }
       if (!file.isDirectory()) {
         return ;
       }
       String[] tempList = file.list();
       File temp = null;
       for (int i = 0; i < tempList.length; i++) {
          if (path.endsWith(File.separator)) {
             temp = new File(path + tempList[i]);
          }
          else {
              temp = new File(path + File.separator + tempList[i]);
          }
          if (temp.isFile()) {
             temp.delete();
          }
          if (temp.isDirectory()) {
             delAllFile(path+File.separator+ tempList[i]);// del the files under the path first
             delFolder(path+File.separator+ tempList[i]);// then del the folder
          }
       }      
    }

	public static void main(String[] args) {
		MyZipTool zipObj = new MyZipTool();
	}

}
