/*
 * Reads, checks, converts and writes SSH public key files, and moves SFTP user aliases between a
 * registry and an in-memory map. Key text is either an OpenSSH one-line key or a multi-line SecSH
 * block. The v1 path pulls out the base64 body with its own parsers and returns decoded key bytes.
 * The v2 path gives the whole text to the SSH library to check it, then returns that whole text
 * base64-encoded. getHostKeyFromFile and getFingetprintForKey choose the path by the exact string
 * "v2", so a key read one way must be fingerprinted and written the same way.
 */
package com.wm.app.b2b.server.sftp.client;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.FileUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.SecurityUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

/**
 * Helper methods for SSH public key files and SFTP user aliases.
 */
public class SFTPClientUtil {

	private static final String BEGIN_PUB_KEY = "---- BEGIN SSH2 PUBLIC KEY ----";
	private static final String END_PUB_KEY = "---- END SSH2 PUBLIC KEY ----";
	/**
	 * Separators that createPublicKeyFile writes around the base64 key. They are encoded with the
	 * platform default charset.
	 */
	private static final byte[] space;
	private static final byte[] cr;
	static {
		space = " ".getBytes();
		cr = "\n".getBytes();
	}
	
    /**
     * Picks the format by prefix, checking the OpenSSH key types first, and treats anything else
     * starting with '-' as SecSH. For example, "ssh-rsa AAAA... user@host" decodes "AAAA...". An
     * empty file fails at charAt(0) with StringIndexOutOfBoundsException, not SFTPClientException.
     */
    public static byte[] getPublicKeyFromFile(String fileName)
	throws SFTPClientException {

	String publicKeyData = readFileAsString(fileName);
	int c = publicKeyData.charAt(0);
	String base64 = null;
	if (publicKeyData.startsWith("ssh-dsa") ||
			publicKeyData.startsWith("ssh-dss") ||
				publicKeyData.startsWith("ssh-rsa")) {
		// it is OpenSSH format
		base64 = extractOpenSSHBase64(publicKeyData, fileName);
	} else if (c == '-') {
		// it is SecSH format
		base64 = extractSecSHBase64(publicKeyData, fileName);
	} else {
		throw new SFTPClientException(SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, 
					null, new Object[] {fileName});
	}
	
	// Returns the raw decoded key blob, not file text, unlike the v2 readers.
	return Base64.decode(base64.getBytes());
    } 

    /**
     * Any failure, including a missing or unreadable file, is reported as an unknown key format.
     * The result is the whole file base64-encoded, and getFingerprintV2 and createPublicKeyFileV2
     * decode it back before parsing.
     */
    public static byte[] getPublicKeyFromFileV2(String fileName)
	throws SFTPClientException {
    	
    	byte[] bytes;
		try {
			bytes = Files.readAllBytes(Paths.get(fileName));
			SshPublicKeyFile publicKeyFile = SshPublicKeyFileFactory.parse(bytes);
			// parsed only to validate the key format
			publicKeyFile.toPublicKey();
			return Base64.encode(bytes, false);
		} catch (Exception e) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, 
					SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, 
						null, new Object[] {fileName});
		}

    } 
    
    /**
     * Same as the file variant but reads the key from a string as UTF-8. A null key throws
     * NullPointerException inside the try, so it also becomes the format error.
     */
    public static byte[] getPublicKeyFromStringV2(String key)
	throws SFTPClientException {
    	
    	byte[] bytes;
		try {
			bytes = key.getBytes(StandardCharsets.UTF_8);
			SshPublicKeyFile publicKeyFile = SshPublicKeyFileFactory.parse(bytes);
			// parsed only to validate the key format
			publicKeyFile.toPublicKey();
			return Base64.encode(bytes, false);
		} catch (Exception e) {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, 
					SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FORMAT, 
						null);
		}

    } 

    /**
     * Returns null when no file name is given. Any version other than exactly "v2", null included,
     * uses the v1 reader.
     */
    public static byte[] getHostKeyFromFile(String version,String hostKeyFileName) throws SFTPClientException{
		byte[] hostKey=null;
		if(!Strings.isEmpty(hostKeyFileName)) {
			if("v2".equals(version))
				hostKey=getPublicKeyFromFileV2(hostKeyFileName);
			else
				hostKey=getPublicKeyFromFile(hostKeyFileName);
		}
		
		return hostKey;
	}
    
    /**
     * The same "v2" dispatch as getHostKeyFromFile, so hostKey must come from the matching reader.
     * Both branches return "???" instead of throwing.
     */
    public static String getFingetprintForKey(String version, byte[] hostKey) {
		String fingerprint = null;

		if ("v2".equals(version))
			fingerprint = getFingerprintV2(hostKey);
		else
			fingerprint = getFingerprint(hostKey);

		return fingerprint;
	}

    public static byte[] getPublicKeyFromString(String publicKeyData) 
	throws SFTPClientException {

	int c = publicKeyData.charAt(0);
	String base64 = null;

	// Extraction errors and the explicit unknown-format throw are all replaced here by
	// ERROR_UNKNOWN_PUBLIC_KEY_FORMAT, so the "Dummy" name never reaches the caller. charAt(0)
	// above is outside the try, so an empty string still throws StringIndexOutOfBoundsException.
	try {
		if (publicKeyData.startsWith("ssh-dsa") ||
				publicKeyData.startsWith("ssh-dss") ||
					publicKeyData.startsWith("ssh-rsa")) {
			// it is OpenSSH format
			base64 = extractOpenSSHBase64(publicKeyData, "Dummy");
		} else if (c == '-') {
			// it is SecSH format
			base64 = extractSecSHBase64(publicKeyData, "Dummy");
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, 
					SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FORMAT, 
						null);
		}
	} catch (Exception e) {
		throw new SFTPClientException(SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FORMAT, 
					null);
	}
	
	return Base64.decode(base64.getBytes());
    } 

    /**
     * Writes one line, "type base64 " followed by a newline, and keeps the space before the
     * newline. base64Key must already be base64 text. Returns the path it wrote, with its suffix:
     * "host.pub" with "ssh-rsa" becomes "host_rsa.pub".
     */
    public static String createPublicKeyFile(String fileName, String type,
						 byte[] base64Key)
	throws SFTPClientException { 

	fileName = getPublicKeyFileWithTypeSuffix(fileName, type);

	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(fileName);
	    fos.write(type.getBytes("UTF-8"));
	    fos.write(space);
	    fos.write(base64Key);
	    fos.write(space);
	    fos.write(cr);
	} catch (Exception ex) {
	    throw new SFTPClientException(SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, 
					 null, new Object[] {fileName});
	} finally {
		try {
			if (fos != null) fos.close();
		} catch (IOException ex) {
    	    throw new SFTPClientException(SFTPClientExceptionBundle.class, 
    				SFTPClientExceptionBundle.ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, 
    					 null, new Object[] {fileName});
		}
	}

	return fileName;
    }

    public static String createPublicKeyFileV2(String fileName, byte[] hostKey)
	throws SFTPClientException { 

	String pubKeyFile = fileName;
	FileWriter fileWriter = null;
	try {
		// hostKey is the base64 file text returned by the v2 readers, so it is decoded, parsed and
		// rebuilt as a library key file before being written.
		SshPublicKey publickey = SshPublicKeyFileFactory.parse(Base64.decode(hostKey)).toPublicKey();
		SshPublicKeyFile pubkeyFile = SshPublicKeyFileFactory.create(publickey, null, 0);
        pubKeyFile = getPublicKeyFileWithTypeSuffixV2(fileName, publickey.getAlgorithm());
		File file = new File(pubKeyFile);
		// FileWriter uses the platform default charset. Errors on close are ignored below.
		fileWriter = new FileWriter(file);
		fileWriter.write(pubkeyFile.toString());
		fileWriter.flush();
	} catch (IOException e) {
	    throw new SFTPClientException(SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, 
					 null, new Object[] {pubKeyFile});
	} finally {
		try {
			if (fileWriter != null) fileWriter.close();
		} catch (Exception e) {
	    
		}
	}

	return pubKeyFile;
    }

    /**
     * Removes only a trailing ".pub", then appends "_" + type + ".pub". For example,
     * "keys/host.pub" with "ssh-rsa" becomes "keys/host_ssh-rsa.pub", and "host" becomes
     * "host_ssh-rsa.pub".
     */
    public static String getPublicKeyFileWithTypeSuffixV2(String fileName, String type) {

    	if (fileName.endsWith(".pub")) {
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
				
		fileName = fileName + "_" + type + ".pub";
	
		return fileName;
    }

    public static String readFileAsString(String fileName) 
	throws SFTPClientException {

	java.io.File pubKeyFile = new java.io.File(fileName);
	// A missing file, an unreadable file and a later I/O failure all give the same read error. The
	// file is decoded as UTF-8.
	if (!pubKeyFile.exists() || !pubKeyFile.canRead()) {
	    throw new SFTPClientException (SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_CANNOT_READ_PUBLIC_KEY_FILE, 
					     null, new Object[] {fileName});
	}

	String fileData = "";
	try {
		fileData = FileUtils.readFileToString(pubKeyFile, "UTF-8");
	} catch (IOException ioe) {
	    throw new SFTPClientException (SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_CANNOT_READ_PUBLIC_KEY_FILE, 
					null, new Object[] {fileName});
	} 

	return fileData;
    }
    

    /**
     * Takes an MD5 digest of the raw key bytes from the FIPS provider. Each byte becomes lowercase
     * hex without zero padding, joined by colons, so bytes 0x0a, 0xff give "a:ff". Any failure,
     * including a null key, returns "???".
     */
    public static String getFingerprint(byte[] key){

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5", SecurityUtil.getFipsProvider());
            md5.update(key, 0, key.length);
            byte[] digest = md5.digest();
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<digest.length; i++){
                int val = digest[i]&0xff;
                sb.append(Integer.toHexString(val));
                if(i+1<digest.length){ sb.append(":"); }
            }
            return sb.toString();
        } catch(Exception ex){
            return "???";
        }
    }
    
    public static String getFingerprintV2(byte[] key) {
    	
    	try {
    		
    		// Expects the base64 file text from the v2 readers, not raw key bytes. The fingerprint
    		// format is whatever the library produces.
    		SshPublicKey publickey = SshPublicKeyFileFactory.parse(Base64.decode(key)).toPublicKey();
    		return publickey.getFingerprint();
    	} catch (Exception ex) {
    		return "???";
    	}
    }

    /**
     * Type is compared case-insensitively. "ssh-dsa" and "ssh-dss" map to "_dsa.pub" and "ssh-rsa"
     * maps to "_rsa.pub". Any other type adds no suffix, so "host.pub" with "ecdsa" becomes just
     * "host".
     */
    private static String getPublicKeyFileWithTypeSuffix(String fileName, 
							 String type) {

	if (fileName.endsWith(".pub")) {
	    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
	}

	String suffix = "";
	if (type.equalsIgnoreCase("ssh-dsa") || type.equalsIgnoreCase("ssh-dss")) {
		suffix = "_dsa.pub";
	}
	if (type.equalsIgnoreCase("ssh-rsa")) {
		suffix = "_rsa.pub";
	}
	fileName = fileName + suffix;

	return fileName;

    }

    /**
     * Returns the second whitespace-separated token, so a trailing comment is ignored. Fewer than
     * two tokens gives the unknown-format error.
     */
    public static String extractOpenSSHBase64(String key, String fileName)
		throws SFTPClientException {

	try {
	    StringTokenizer st = new StringTokenizer(key);
	    // skip the key type prefix, e.g. 'ssh-dss' or 'ssh-rsa'
	    st.nextToken();
	    String base64 = st.nextToken();
	    return base64;
	} catch (NoSuchElementException nsee) {
	    throw new SFTPClientException(SFTPClientExceptionBundle.class, 
		    SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, 
			 null, new Object[] {fileName});
	}
    }

    /**
     * Walks the lines as a small state machine. Lines before the BEGIN marker are skipped. After
     * it, a line whose first colon is past position 0 is a header, and a trailing backslash
     * carries the header onto the next line. Every other line, blank ones included, is trimmed and
     * added to the body. Trimming also removes a '\r' left by splitting on "\n".
     */
    private static String extractSecSHBase64(String key, String fileName)
	throws SFTPClientException {

	StringBuilder base64Data = new StringBuilder();

	boolean startKey = false;
	boolean startKeyBody = false;
	boolean endKey = false;
	boolean nextLineIsHeader = false;
	String trimLine = null;

	for (String line : key.split("\n")) {
	    trimLine = line.trim();
	    if (!startKey && trimLine.equals(BEGIN_PUB_KEY)) {
		startKey = true;
	    } else if (startKey) {
		if (trimLine.equals(END_PUB_KEY)) {
		    endKey = true;
		    break;
		}
		if (nextLineIsHeader) {
		    if (!trimLine.endsWith("\\")) nextLineIsHeader = false;
		} else if (trimLine.indexOf(':') > 0) {
		    // it is a header line
		    if (startKeyBody) {
			// A header after any body line is rejected. A blank line counts as body, so a header
			// that follows a blank line fails too.
			throw new SFTPClientException(SFTPClientExceptionBundle.class, 
				SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, 
					 null, new Object[] {fileName});
		    } else {
			if (trimLine.endsWith("\\")) nextLineIsHeader = true;
		    }
		} else {
		    startKeyBody = true;
		    base64Data.append(trimLine);
		}
	    }
	}
	// Without the END marker the block is incomplete. Lines after END are never read.
	if (!endKey) {
	    throw new SFTPClientException(SFTPClientExceptionBundle.class, 
		SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT, 
			 null, new Object[] {fileName});
	}
	return base64Data.toString();
    }

	/**
	 * Commons IO creates missing parent directories before writing. Returns the absolute path.
	 */
	public static String createFileFromBytes(File tmpFile, byte[] fileContent) throws IOException{
		FileUtils.writeByteArrayToFile(tmpFile, fileContent);
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Passes each entry inside dir, but not dir itself, to FileUtil.rmDir. Any exception stops the
	 * loop quietly, including the NullPointerException when listFiles returns null for a path that
	 * is not a directory.
	 */
	public static void cleanupDir(File dir){
		try{
			File[] files = dir.listFiles();
			for(File file:files){
				FileUtil.rmDir(file, true);
			}
		}catch(Exception de){
			//ignore;
		}
	}
    
	   
	/**
	 * A missing "SFTPUserAliases" entry gives an empty map. If two entries share an alias, the
	 * later one replaces the earlier value but keeps the first one's position in the order.
	 */
	public static Map<String, SFTPUserAlias> loadUserAliases(IDataRegistry registry)
				 throws IOException {
		
		IData[] userAliases = (IData[]) registry.get("SFTPUserAliases");
		Map<String, SFTPUserAlias> userAliasesMap = Collections.synchronizedMap(
				new LinkedHashMap <String, SFTPUserAlias> ());
		SFTPUserAlias userAliasObj = null;
	    if (userAliases != null) {
	    		for (IData userAlias : userAliases) {
	    			userAliasObj = new SFTPUserAlias();
	    			userAliasObj.setIData(userAlias);
	    			userAliasesMap.put(userAliasObj.getAlias(), userAliasObj);
	    		}
	    }
	    return userAliasesMap;
	}
	
	
	/**
	 * Replaces the whole stored list and writes it to disk, so callers must pass every alias, for
	 * example the array from getUserAliasList.
	 */
	public static void saveUserAliases(IDataRegistry registry, IData[] aliases) {
		
		registry.put("SFTPUserAliases", aliases);
        registry.writeToFile();
	}
	
    /**
     * Builds the array in the map's insertion order. Each alias's data is copied into a new IData,
     * so the array does not hold the aliases' own top-level objects.
     */
    public static IData[] getUserAliasList(Map<String, SFTPUserAlias> userAliasesMap) {

        IData[] iDataUserAliases = new IData[userAliasesMap.size()];
        Set<String> keySet = userAliasesMap.keySet();
        SFTPUserAlias valObj = null;
        int i = 0;
        for(String key :keySet) {
            valObj = userAliasesMap.get(key);
            iDataUserAliases[i] =  IDataFactory.create();
            IDataUtil.copy(valObj.getIData(), iDataUserAliases[i]);
            i++;
        }
        
        return iDataUserAliases;
    } 
    
}
