/*
 * Stages deployment files between two directories: reads come from a root directory, while copies,
 * writes and archives go through a work directory that the constructor empties and recreates.
 * Callers copy files from the root or add generated content into the work directory under relative
 * folder names, then archive it with createZip or getZipStream. unzip goes the other way and
 * extracts an archive into the root directory, where the get methods decode files as raw bytes,
 * Values, IData, Properties or a stream. Those methods wrap I/O failures in DeployerException.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.talrero.sc.codec.Base64;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileHandler {

    // localsettings
    public final static String FOLDER_NAME_EXTENDED_SETTINGS = "settings";

    // Users
    public final static String FOLDER_NAME_USERS = "users";

    // JNDI
    public final static String FOLDER_NAME_JNDI = "jndi";

    //LDAP
    public final static String FOLDER_NAME_LDAP = "ldap";

    // Client Certificates
    public final static String FOLDER_CLIENT_CERTS = "clientcertificates";

    // JMS
    public final static String FOLDER_NAME_JMS = "jms";

    // Groups
    public final static String FOLDER_NAME_GROUPS = "groups";
    
    // ACLs
    public final static String FOLDER_NAME_ACLS  = "acls";
    
    // Ports
    public final static String FOLDER_NAME_PORTS = "ports";
    
    // Remote Server Aliases
    public final static String FOLDER_NAME_REMOTE_SERVER_ALIAS = "remoteservers";
    
    // JDBC Pools
    public final static String FOLDER_NAME_JDBC_POOLS = "jdbcpools";
    
    // JDBC Drivers
    public final static String FOLDER_NAME_JDBC_DRIVERS = "jdbcdrivers";
    
    // JDBC Functions
    public final static String FOLDER_NAME_JDBC_FUNCTIONS = "jdbcfunctions";
    
    // Scheduled Tasks
    public final static String FOLDER_NAME_SCHEDULED_TASKS = "tasks";
    
    // KeyStore Aliases
    public final static String FOLDER_NAME_KEYSTORE_ALIASES = "keystorealiases";
    
    // Truststore Aliases
    public final static String FOLDER_NAME_TRUSTSTORE_ALIASES = "truststorealiases";
    
    // SAMLISSUERS
    public final static String FOLDER_NAME_SAMLISSUERS = "samlissuers";
    
    // BROKER
    public final static String FOLDER_NAME_BROKER = "broker";
    
    // WEBSERVICE ENDPOINT ALIASES
    public final static String FOLDER_NAME_WEBSERVICE_ENDPOINT_ALIASES = "webserviceendpointaliases";

    // URL ALIASES
    public final static String FOLDER_NAME_URL_ALIASES = "urlaliases";
    
    // PROXY SERVER ALIASES
    public final static String FOLDER_NAME_PROXY_SERVER_ALIAS = "proxyserveraliases";
    
    // PROXY SERVER BYPASS
    public final static String FOLDER_NAME_PROXY_SERVER_BYPASS = "proxyserverbypass";

    //WS Policy
    public final static String FOLDER_NAME_WSPOLICY = "wspolicies";

    public final static String FOLDER_NAME_CACHE_MANAGER = "cachemanagers";
    public final static String FOLDER_NAME_PARSING = "parsing";

    // Global Variables
    public final static String FOLDER_NAME_GLOBAL_VARIABLES="globalvariables";

	// SFTP Server Aliases
	public final static String FOLDER_NAME_SFTP_SERVER_ALIASES = "sftpserveraliases";
	// SFTP User Aliases
	public final static String FOLDER_NAME_SFTP_USER_ALIASES = "sftpuseraliases";
	
	//Csrf guard
	public final static String FOLDER_NAME_CSRF_GUARD = "csrfguardconfig";

    public final static String FOLDER_NAME_ENTERPRISE_GATEWAY = "enterprisegatewayrules";	
	    
	public final static String FOLDER_NAME_REGISTRY_ALIAS = "registry";
	public final static String FOLDER_NAME_MONITOR = "monitor";
	
	public final static String FOLDER_NAME_MQTT = "mqtt";
	public final static String FOLDER_NAME_MESSAGING = "messaging";
	//INTEGRATION LIVE
    public final static String FOLDER_NAME_INTEGRATION_LIVE_SETTINGS = "wmcloudsettings";
    public final static String  FOLDER_NAME_INTEGRATION_LIVE_ACCOUNTS = "wmcloudaccounts";
    public final static String  FOLDER_NAME_INTEGRATION_LIVE_APPLICATIONS = "wmcloudapplications";
    
    /**
     * Source side: get methods, copyFile and copyFolder(String, boolean) read from here, unzip
     * extracts into it, and clean(true) deletes it.
     */
    private File rootDir = null;
    /**
     * Staging side: copy and add methods write here, and createZip and getZipStream archive it.
     * The constructor and clean() both wipe it.
     */
    private File tmpDir = null;

	/**
	 * Built over rootDir. The Base64 helpers resolve relative paths against its root directory
	 * when they are not told to use the server's resources.
	 */
	private Resources resources;

	/**
	 * Regex character class matching backslash, slash, colon, double quote, asterisk, question
	 * mark, angle brackets and vertical bar. It is used only when
	 * watt.server.deployer.fileNamePattern is unset.
	 */
	private String DEFAULT_FILE_PATTERN="[\\\\/:\"*?<>|]"; 
	/**
	 * Compiled once in the constructor. An invalid regex in the system property makes
	 * Pattern.compile throw there, so no handler is created.
	 */
	private Pattern pattern;

    public FileHandler(String rootDir, String tmpDir){
        this.rootDir = new File(rootDir);
        this.tmpDir = new File(tmpDir);

        // Removes anything already at the work path, including files staged by an earlier handler
        // on the same path, so later archives hold only what this handler stages.
        if(this.tmpDir.exists()){
            Files.rmrf(this.tmpDir, true);
        }
        this.tmpDir.mkdirs();
        resources = new Resources(rootDir, false);
		
		String regEx = System.getProperty("watt.server.deployer.fileNamePattern", DEFAULT_FILE_PATTERN);

		pattern = Pattern.compile(regEx);

    }

	public Resources getResources(){
		return resources;
	}

    /**
     * Resolves a relative folder and file under the work directory. A null dirName places the file
     * directly in it. The name is used as given, with no normalization.
     */
    private File constructFileObjectFromTempDir(String dirName, String fileName){
        File file = null;
        if(dirName != null){
            file = new File(new File(tmpDir,dirName),fileName);
        }
        else{
            file = new File(tmpDir,fileName);
        }
        return file;
    }

    private File constructFileObjectFromTempDir(String fileName){
        return constructFileObjectFromTempDir(null, fileName);
    }

    
    /**
     * Same resolution as the work-directory variant, but under rootDir. It is public so callers
     * can locate source files before copying or reading them.
     */
    public File constructFileObjectFromRootDir(String dirName, String fileName){
        File file = null;
        if(dirName != null){
            file = new File(new File(rootDir,dirName),fileName);
        }
        else{
            file = new File(rootDir,fileName);
        }
        return file;
    }

    public File constructFileObjectFromRootDir(String fileName){
        return constructFileObjectFromRootDir(null, fileName);
    }

    /**
     * Mirrors one file from the root directory into the same relative location in the work
     * directory. For example, ("users", "a.xml") copies rootDir/users/a.xml to tmpDir/users/a.xml.
     */
    public  void copyFile(String dirName, String fileName) throws DeployerException {
        File srcFile =  constructFileObjectFromRootDir(dirName, fileName);
        File destFile = constructFileObjectFromTempDir(dirName, fileName);

        // make sure the directories are in place
        destFile.getParentFile().mkdirs();

        try{
            Files.copy(srcFile,destFile);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
    }

    public void copyFile(String fileName) throws DeployerException {
        copyFile(null, fileName);
    }

    /**
     * Both paths are used exactly as passed, without resolving them against rootDir or tmpDir, so
     * callers can copy between arbitrary folders.
     */
    public void copyFolder(File srcFolder, File destFolder, boolean recursive) throws DeployerException {
        try{
            Files.copy(srcFolder, destFolder, recursive);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
    }
    
	/**
	 * Same as the three-argument form, but passes copyOnlyIdfFile through to Files.copy unchanged.
	 */
	public void copyFolder(File srcFolder, File destFolder, boolean recursive, boolean copyOnlyIdfFile)
			throws DeployerException {
		try {
			Files.copy(srcFolder, destFolder, recursive, copyOnlyIdfFile);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
	}

    /**
     * The same relative path is used on both sides, so the staged tree keeps the root layout. For
     * example, ("ports", true) copies rootDir/ports into tmpDir/ports.
     */
    public void copyFolder(String folderPath, boolean recursive) throws DeployerException {
        File srcFolder  = constructFileObjectFromRootDir(folderPath);
        File destFolder = constructFileObjectFromTempDir(folderPath);
        copyFolder(srcFolder, destFolder, recursive);
    }

    /**
     * Parent folders are created first because a freshly emptied work directory has no subfolders,
     * and the write would otherwise fail on a missing directory.
     */
    public  void addFile(String dirName, String fileName, byte[] content) throws DeployerException {
        try{
            File file = constructFileObjectFromTempDir(dirName, fileName);
            file.getParentFile().mkdirs();
            Files.write(file, content);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
    }

    /**
     * Copies an external file into the work directory under a chosen folder and name. srcFile is
     * not resolved against rootDir.
     */
    public  void addFile(String dirName, String fileName, File srcFile) throws DeployerException {
        try{
            File dstFile = constructFileObjectFromTempDir(dirName, fileName);
            dstFile.getParentFile().mkdirs();
            Files.copy(srcFile, dstFile);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
    }

    /**
     * Writes the properties in java.util.Properties text format with an empty header comment.
     * getFileAsProperties reads this format back, but from the root directory.
     */
    public void addFile(String dirName, String fileName, Properties properties) throws DeployerException {
        FileOutputStream fsStream = null;
        try{
            File file = constructFileObjectFromTempDir(dirName, fileName);
            file.getParentFile().mkdirs();
            fsStream = new FileOutputStream(file);
            properties.store(fsStream,"");
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
        finally{
            // Close errors are swallowed so that they cannot replace an exception already thrown
            // by the write, or turn a completed write into a failure.
            if(fsStream != null){
                try{
                            fsStream.flush();
                    fsStream.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }

    /**
     * Encodes the IData as XML with IDataXMLCoder. getFileAsIData decodes the same format once the
     * archive has been extracted into the root directory.
     */
    public void addFile(String dirName, String fileName, IData data) throws DeployerException {
        FileOutputStream fsStream = null;
        try{
            IDataXMLCoder coder = new IDataXMLCoder();
            File file = constructFileObjectFromTempDir(dirName, fileName);
            file.getParentFile().mkdirs();
            fsStream = new FileOutputStream(file);
            coder.encode(fsStream,data);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
        finally{
            if(fsStream != null){
                try{
                    fsStream.flush();
                    fsStream.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }

    /**
     * Encodes Values with XMLCoder, which is the format getFileAsValues decodes.
     */
    public void addFile(String dirName, String fileName, Values values) throws DeployerException {
        FileOutputStream fsStream = null;
        try{
            XMLCoder coder = new XMLCoder();
            File file = constructFileObjectFromTempDir(dirName, fileName);
            file.getParentFile().mkdirs();
            fsStream = new FileOutputStream(file);
            coder.encode(fsStream,values);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
        finally{
            if(fsStream != null){
                try{
                    fsStream.flush();
                    fsStream.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }

    /**
     * Loads the whole root-directory file into memory. A missing or unreadable file surfaces as
     * DeployerException.
     */
    public  byte[] getFile(String dirName, String fileName) throws DeployerException {
		byte[] content = null;

        File file = constructFileObjectFromRootDir(dirName, fileName);
        try{
            content = Files.readFully(file);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
        return content;
    }

    public Values getFileAsValues(String dirName, String fileName) throws DeployerException {
        File file = constructFileObjectFromRootDir(dirName, fileName);
        return getFileAsValues(file);
    }

    /**
     * The File is opened exactly as given, not resolved against rootDir, and the stream is closed
     * in all cases.
     */
    public Values getFileAsValues(File file) throws DeployerException {
        FileInputStream fsStream = null;
		try {
			XMLCoder coder = new XMLCoder();
			fsStream = new FileInputStream(file);
			return coder.decode(fsStream);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		} finally {
			if (fsStream != null) {
				try {
					fsStream.close();
				} catch (IOException ex) {
				}
			}
		}
    }

    public IData getFileAsIData(String dirName, String fileName) throws DeployerException {
        File file = constructFileObjectFromRootDir(dirName, fileName);
        return getFileAsIData(file);
    }

    /**
     * Counterpart of the IData addFile. Like the Values variant, it opens the File as given and
     * ignores close failures.
     */
    public IData getFileAsIData(File file) throws DeployerException {
		FileInputStream fsStream = null;
		try {
			IDataXMLCoder coder = new IDataXMLCoder();
			fsStream = new FileInputStream(file);
			return coder.decode(fsStream);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		} finally {
			if (fsStream != null) {
				try {
					fsStream.close();
				} catch (IOException ex) {
				}
			}
		}
    }

    /**
     * Loads Properties from a root-directory file. The stream is closed in the finally block even
     * when load fails.
     */
    public  Properties getFileAsProperties(String dirName, String fileName) throws DeployerException {
		FileInputStream fsStream = null;
		try {
			File file = constructFileObjectFromRootDir(dirName, fileName);
			Properties properties = new Properties();
			fsStream = new FileInputStream(file);
			properties.load(fsStream);
			return properties;
		} catch (IOException ex) {
			throw new DeployerException(ex);
		} finally {
			if (fsStream != null) {
				try {
					fsStream.close();
				} catch (IOException ex) {
				}
			}
		}
    }


    /**
     * Returns an open stream that the caller owns and must close. Only a file that cannot be
     * opened is wrapped as DeployerException.
     */
    public InputStream getFileAsStream(String dirName, String fileName) throws DeployerException {
        try{
            File file = constructFileObjectFromRootDir(dirName, fileName);
            return new FileInputStream (file);

        }
        catch(FileNotFoundException ex){
            throw new DeployerException(ex);
        }
    }

    public InputStream getFileAsStream(String fileName) throws DeployerException {
        return getFileAsStream(null, fileName);
    }

    /**
     * Archives the whole work directory into a FileUtil temporary stream, passing null for three
     * arguments and the deployer work directory from DeployerUtils as the last.
     */
    public FileUtil.TemporaryOutputStream getZipStream() throws DeployerException {
        try {
            FileUtil fileUtil = new FileUtil();
            return fileUtil.createZipStream(tmpDir, null, null, null, DeployerUtils.getWorkDir());

        }
        catch(IOException ex) {
            throw new DeployerException(ex);
        }
    }

    /**
     * Extracts into rootDir rather than the work directory, so the extracted files become readable
     * through the get methods.
     */
    public void unzip(InputStream inStream) throws DeployerException {
		try {
			Files.unzip(inStream, rootDir);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
    }

    /**
     * Removes only the staging directory and leaves rootDir untouched.
     */
    public void clean(){
        Files.rmrf(tmpDir, true);
    }

    /**
     * With cleanAll set, the root directory is deleted too, after the work directory.
     */
    public void clean(boolean cleanAll){
        clean();
        if(cleanAll){
            Files.rmrf(rootDir, true);
        }
    }

    /**
     * Any existing file at zipFile is deleted before FileUtil.createZip archives the work
     * directory into that location.
     */
    public void createZip(File zipFile) throws DeployerException {
        if(zipFile.exists()){
            zipFile.delete();
        }
        try{
            FileUtil fileUtil = new FileUtil();
            fileUtil.createZip(tmpDir, null, null, zipFile);
        }
        catch(IOException ex){
            throw new DeployerException(ex);
        }
    }
    
    public File getRootDir(){
    	return rootDir;
    }
    
    /**
     * Despite the name, this returns the staging directory passed to the constructor as tmpDir,
     * not DeployerUtils.getWorkDir().
     */
    public File getWorkDir(){
    	return tmpDir;
    }
	
	/**
	 * Replaces each regex match with the concatenated Character.hashCode values of its characters,
	 * which equal their UTF-16 code values. With the default pattern, "a:b" becomes "a58b". A
	 * custom pattern matching "<>" as one group would give "6062".
	 */
	private String applyPattern(String fileName) {
		Matcher m = pattern.matcher(fileName);
		StringBuffer sb = new StringBuffer();
		while(m.find())
		{
			String chars = m.group();
			char[] charArray = chars.toCharArray();
			StringBuffer numeric = new StringBuffer();
			for(char character : charArray)
			{
				numeric.append(Character.valueOf(character).hashCode());
			}
			
			// The replacement contains only digits, so the special handling of dollar signs and
			// backslashes in appendReplacement never applies.
			m.appendReplacement(sb, numeric.toString());
		}// end of while
		// Copies the text after the last match. Without this call, everything past the final
		// replaced character would be lost.
		m.appendTail(sb);

		return sb.toString();
	}
	
	/**
	 * Turns a name into a file-system-safe data file name. For example, "my/alias" becomes
	 * "my47alias.dat", because '/' is 47. A name without matches only gains the suffix.
	 */
	public String getDataFileName(String fileName){
		String modifiedFileName = applyPattern(fileName);
		return  modifiedFileName.concat(".dat");
	}

    /**
     * Utility method to read content of a binary file and return it Base64 encoded.
     * 
     * @param fileLocation
     *            Root folder specific absolute or relative file path to binary file.
     */
    public String readBinaryFileAsBase64Content(String fileLocation, boolean fromServerRootFolder) throws Exception {
        // Stays null when fileLocation is empty or when readFully yields no content, so callers
        // must handle a null result.
        String binaryFileData = null;
        if (!Strings.isEmpty(fileLocation)) {
            File binaryFile = new File(fileLocation);
            // Relative paths are anchored at the server's root directory or at this handler's
            // resources root, depending on fromServerRootFolder. Absolute paths are used
            // unchanged.
            if (!binaryFile.isAbsolute()) {
                if (fromServerRootFolder)
                    binaryFile = new File(Server.getResources().getRootDir().getAbsolutePath(), fileLocation);
                else
                    binaryFile = new File(getResources().getRootDir().getAbsolutePath(), fileLocation);
            }
            // read content of file
            byte[] binaryContent = Files.readFully(binaryFile);
            if (binaryContent != null) {
                // encode using base64
                String b64 = new String(Base64.encode(binaryContent), "UTF-8");
                binaryFileData = b64;
            }
        }
        return binaryFileData;
    }

    public void writeBase64ContentToBinaryFile(String fileLocation, String binaryFileData, boolean fromServerRootFolder) throws Exception {
        // Nothing is written, and no error is raised, when the location is empty or the data is
        // null.
        if (!Strings.isEmpty(fileLocation) && binaryFileData != null) {

            // Reverses readBinaryFileAsBase64Content: the text goes back to ASCII bytes, and
            // Base64.decode restores the original binary content.
            byte[] b64 = binaryFileData.getBytes("UTF-8");
            File binaryFile = new File(fileLocation);
            // Relative paths resolve the same way as in readBinaryFileAsBase64Content, so a round
            // trip with the same flag targets the same file.
            if (!binaryFile.isAbsolute()) {
                if (fromServerRootFolder)
                    binaryFile = new File(Server.getResources().getRootDir().getAbsolutePath(), fileLocation);
                else
                    binaryFile = new File(getResources().getRootDir().getAbsolutePath(), fileLocation);
            }
            // create folder if it does not exist
            binaryFile.getParentFile().mkdirs();

            Files.write(binaryFile, Base64.decode(b64));
        }
    }

    /**
     * Builds a handler on fixed Windows paths, which wipes c:\temp\sca\work, stages five small
     * files under users and tasks, and zips them into c:\temp\sca\test.zip.
     */
    public static void main(String args[]) throws Exception{

        String rootDir = "c:\\temp\\sca\\is";
        String tmpDir = "c:\\temp\\sca\\work";

        FileHandler fileHandler = new FileHandler(rootDir, tmpDir);
        String dirName = "users";
        fileHandler.addFile(dirName,"user1.xml","This is a test for user1".getBytes());
        fileHandler.addFile(dirName,"user2.xml","This is a test for user2".getBytes());
        fileHandler.addFile(dirName,"user3.xml","This is a test for user3".getBytes());

        dirName = "tasks";
        fileHandler.addFile(dirName,"task1.xml","This is a test for task1".getBytes());
        fileHandler.addFile(dirName,"task2.xml","This is a test for task2".getBytes());

        // The zip is placed in the parent of the work directory so that it is not inside the
        // folder being archived.
        File zipFile = new File(new File(tmpDir).getParentFile(), "test.zip");
        fileHandler.createZip(zipFile);
    }
}
