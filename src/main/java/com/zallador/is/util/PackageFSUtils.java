package com.zallador.is.util;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FilenameUtils;

/**
 * PackageFSUtils
 * 
 * Returns recursive directory listing for a given package as an IData object.
 * 
 */
public class PackageFSUtils {

	/**
	 * Get package resource tree for the provided package.
	 * 
	 * Parameters;
	 * 
	 * @param packageName
	 * 	The name of the package to return directory listing for.
	 * @param includeBinaryContent
	 *  true if the contents of binary files is also to be included as a string, else false.
	 * @return IData	
	 * @throws ServiceException
	 */
    public static IData getPackageResourceTree(String packageName, boolean includeBinaryContent) throws ServiceException {

    	File packageDir = PackageManager.getPackageDir();
    	String packageDirectory = packageDir.getAbsolutePath();
    	File pkg = new File(packageDir, packageName);
    	Path basePath = packageDir.toPath().toAbsolutePath().normalize();
    	Path pkgPath = pkg.toPath().toAbsolutePath().normalize();
    	// Normalised paths are compared so names such as "../x" that resolve outside the packages
    	// directory are rejected before anything is read.
    	if (!pkgPath.startsWith(basePath)) {
    		throw new ServiceException("Invalid package name: " + packageName);
    	}
    	IData packageInfo = IDataFactory.create();
    	
    	// recursively build directory listing
    	setProperties(pkg, packageInfo, packageDirectory, includeBinaryContent);
    	// The package root gets its own properties first, then its children are added under
    	// "directories" and "files".
    	recurseDirectoryContents(pkg, packageInfo, packageDirectory, includeBinaryContent);
    	
    	return packageInfo;
    }
    
    /**
     * Recursively populates IData parent object with child objects for files and directories.
     * 
     * Parent directory property "directories" is an array of IData objects, each representing a 
     * child directory resource, or is null (does not exist) if no child directories exist.
     * 
     * Parent directory property "files" is an array of IData objects (each representing a file
     * resource) or is null (does not exist) if no files in the directory exist.
     * 
     * @param dir
     * @param parentDirData
     * @param packageDirectory
     * @param includeBinaryContent
     * @throws ServiceException
     */
    private static void recurseDirectoryContents(File dir, IData parentDirData, String packageDirectory, boolean includeBinaryContent) throws ServiceException {
    	
    	// listFiles returns null for a path that is not a readable directory, for example a
    	// nonexistent package, and that is reported as a ServiceException.
    	File[] files = dir.listFiles();
    	if (files == null) {
    		throw new ServiceException("Cannot list directory: " + dir.getAbsolutePath());
    	}
    	List<IData> childFiles = new ArrayList<IData>();
    	List<IData> childDirs = new ArrayList<IData>();
    	
    	for (File file: files) {
    		
			if (file.isDirectory()) {
				
				IData dirData = IDataFactory.create();
				
				setProperties(file, dirData, packageDirectory, includeBinaryContent);
				recurseDirectoryContents(file, dirData, packageDirectory, includeBinaryContent);
				
				childDirs.add(dirData);				
			}
			else {
				IData fileData = IDataFactory.create();
				setProperties(file, fileData, packageDirectory, includeBinaryContent);
				childFiles.add(fileData);				
			}					
    	}
    	
    	IDataCursor parentDirCursor = parentDirData.getCursor();
    	if (childDirs.size() > 0) {
    		IData[] dirArray = childDirs.toArray(new IData[] {});
    		// The sort result is used only in the put below; a key absent from the map means the
    		// directory had no children of that kind.
    		IDataUtil.sortIDataArrayByKey(dirArray, "name", 0, false);
			IDataUtil.put(parentDirCursor, "directories", IDataUtil.sortIDataArrayByKey(dirArray, "name", 0, false));		
    	}
    	if (childFiles.size() > 0) {
    		IData[] fileArray = childFiles.toArray(new IData[] {});
    		IDataUtil.sortIDataArrayByKey(fileArray, "name", 0, false);
			IDataUtil.put(parentDirCursor, "files", IDataUtil.sortIDataArrayByKey(fileArray, "name", 0, false));
    	}
		parentDirCursor.destroy();
    }
    
    /**
     * Sets all directory/file properties into the provided IData object for the provided File.
     * 
     * @param file
     * @param data
     * @param packageDirectory
     * @param includeBinaryContent
     * @throws ServiceException
     */
    private static void setProperties(File file, IData data, String packageDirectory, boolean includeBinaryContent) throws ServiceException {
    	
    	boolean isFile = file.isFile();
    	boolean isDirectory = file.isDirectory();
    	IDataCursor fileCursor = data.getCursor();  // file data object
    	
		IDataUtil.put(fileCursor, "name", file.getName());
		IDataUtil.put(fileCursor, "path", file.getAbsolutePath());
		IDataUtil.put(fileCursor, "packageDirectory", packageDirectory);
		IDataUtil.put(fileCursor, "isDirectory", new Boolean(isDirectory));
		IDataUtil.put(fileCursor, "isFile", new Boolean(isFile));
		IDataUtil.put(fileCursor, "isHidden", new Boolean(file.isHidden()));
 		
		IDataUtil.put(fileCursor, "totalSpace", new Long(file.getTotalSpace()));
		IDataUtil.put(fileCursor, "lastModified", new Long(file.lastModified()));
		IDataUtil.put(fileCursor, "length", new Long(file.length()));
   		
		IDataUtil.put(fileCursor, "canExecute", new Boolean(file.canExecute()));
		IDataUtil.put(fileCursor, "canRead", new Boolean(file.canRead()));
		IDataUtil.put(fileCursor, "canWrite", new Boolean(file.canWrite()));
		
		try {
			BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);			
			FileTime fileTime = attr.creationTime();			
			// A zero or missing creation time is left out instead of storing the epoch.
			if (fileTime != null && fileTime.toMillis() != 0) {
				IDataUtil.put(fileCursor, "created", fileTime.toMillis());
		    }
		}
		catch (IOException ioe) {
			throw new ServiceException(ioe);
		}
		
		if (isFile) {
			
			// is the file content human-readable String?
			boolean contentIsText = contentIsText(file, true);
			IDataUtil.put(fileCursor, "contentIsText", new Boolean(contentIsText));
			
			try {	
				// as bytes not string
				byte[] fileContent = Files.readAllBytes(file.toPath());
				
				boolean populateContentProperty = false;
				
				// Text files always get their contents; binary files only when
				// includeBinaryContent is true. The whole file is read either way to compute the
				// checksum.
				if (contentIsText || (!contentIsText && includeBinaryContent)) {
					populateContentProperty = true;
				}
				if (populateContentProperty) {
					// store content as String
					String contentString = new String(fileContent);
					IDataUtil.put(fileCursor, "contents", contentString);
				}
		        // calculate md5 checksum of content	        
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        md.update(fileContent);
		        // The MD5 digest is Base64 encoded, so it is always a 24-character string.
		        String checksum = Base64.getEncoder().encodeToString(md.digest());
				IDataUtil.put(fileCursor, "checksum", checksum);					
			}
			catch (NoSuchAlgorithmException | IOException e) {
				throw new ServiceException(e);
			}
			
			// if a jar rather than a file, provide any manifest properties
			if (isJar(file)) {
				setManifestProperties(file, fileCursor);
			}
		}	
		fileCursor.destroy();
    }
    
    /**
     * 
     * @param file
     * @return
     */
    private static boolean isJar(File file) {    
    	
		String ext = FilenameUtils.getExtension(file.getAbsolutePath());
		return "jar".equals(ext);
    }
    
    /**
     * 
     * @param file
     * @param fileCursor
     */
    private static void setManifestProperties(File file, IDataCursor fileCursor) {
		try (InputStream stream = new FileInputStream(file)) {
		    // Files with a ".jar" extension that are not valid archives fall into the IOException
		    // catch and simply get no manifest properties.
		    JarInputStream jarStream = new JarInputStream(stream);
		    Manifest mf = jarStream.getManifest();
		    if (mf != null) {
		    	Attributes attrs = mf.getMainAttributes();
		    	if (attrs != null) {
		    		
					IData jarData = IDataFactory.create();
					IDataCursor jarCursor = jarData.getCursor();
					// The child IData is attached before it is filled, so the entries added below
					// are visible under "jarManifestProperties".
					IDataUtil.put(fileCursor, "jarManifestProperties", jarData);
			    	Iterator it = attrs.keySet().iterator();
		    		while (it.hasNext()) {
		    			Attributes.Name attrName = (Attributes.Name)it.next();
		    			String attrValue = attrs.getValue(attrName);
		    			IDataUtil.put(jarCursor, attrName.toString(), attrValue);
		    		}
		    		jarCursor.destroy();
		    	}
		    }
		    try {
		    	jarStream.close();
		    } catch( IOException ignore ) {}		    			    
		}
		catch (IOException ioe) {
			// continue.. ignore manifest
		}	    
    }
    
	/**
	 * Is the content of the file human-readable or binary?
	 * @param file
	 * @param acceptUTF8encoding
	 * @return
	 * @throws ServiceException
	 */
	private static boolean contentIsText(File file, boolean acceptUTF8encoding) throws ServiceException {
		final int BUFFER_SIZE = 10240;	

		/**
		 * The buffer to check if the file read contains text or binary data.
		 */
		byte[] buffer = new byte[BUFFER_SIZE];
		boolean isText = true;

		try{
			RandomAccessFile fis = new RandomAccessFile(file, "r");
			try {			
				// Read from the beginning of the file
				fis.seek(0);
				// Only the first 10240 bytes are checked; read is -1 for an empty file, so the
				// loop never runs and the file counts as text.
				int read = fis.read(buffer);
				int utf8value = 0;
				int byteValue;
				int lastByteTranslated = 0;			
				// The loop stops at the first byte judged non-text.
				for (int i = 0; i < read && isText; i++){
					byte singleByte = buffer[i];
					byteValue = (int) singleByte & 0xFF;
					// Each byte is paired with the previous one as a 16-bit value, for example
					// 0xC3 followed by 0xA9 gives 50089, which falls in the accepted UTF-8 range.
					utf8value = lastByteTranslated + byteValue;
					lastByteTranslated = byteValue << 8;

					isText = isCharacterTextOrBinary(acceptUTF8encoding, byteValue, utf8value);
				}
			} catch (IOException e) {
				throw new ServiceException(e);
			} finally {
				try{
					fis.close() ;
				} catch (Throwable th) {
					System.out.println("Failure closing the file input stream or logging the file absolute path.\n" + th.toString() + "\n");
				}
			}
			return isText;
		} catch (FileNotFoundException e) {
			throw new ServiceException(e);
		} 
	}

	/**
	 * Test for the given values if characters can be displayed or not.
	 */
	private static boolean isCharacterTextOrBinary(boolean acceptUTF8encoding, int byteValue, int utf8value){
		final int ASCII_TEXT_SYMBOLS_LOWER_BOUND = 32;
		final int ASCII_TEXT_SYMBOLS_UPPER_BOUND = 126;
		final int LATIN_CHARSET_LOWER_BOUND = 160;
		final int LATIN_CHARSET_UPPER_BOUND = 238;         
		final int LATIN_IN_UTF_8_LOWER_BOUND = 11822;
		final int LATIN_IN_UTF_8_UPPER_BOUND = 50111;
		final int CARRIAGE_RETURN_CHARACTER = 13;
		final int TAB_CHARACTER = 9;
		final int LINE_FEED_CHARACTER = 10;
		final int FORM_FEED_CHARACTER = 12;

		// A byte passes if it is tab, LF, FF, CR, printable ASCII 32 to 126, or 160 to 238, or if
		// the two-byte value lies between 11822 and 50111 when UTF-8 is accepted.
		return 	byteValue == TAB_CHARACTER || 
				byteValue == LINE_FEED_CHARACTER ||
				byteValue == FORM_FEED_CHARACTER || 
				byteValue == CARRIAGE_RETURN_CHARACTER || 
				(byteValue >= ASCII_TEXT_SYMBOLS_LOWER_BOUND && 
				byteValue <= ASCII_TEXT_SYMBOLS_UPPER_BOUND) || 
				(byteValue >= LATIN_CHARSET_LOWER_BOUND && 
				byteValue <= LATIN_CHARSET_UPPER_BOUND) || 
				(acceptUTF8encoding && utf8value >= LATIN_IN_UTF_8_LOWER_BOUND && 
				utf8value <= LATIN_IN_UTF_8_UPPER_BOUND);
	}
}
