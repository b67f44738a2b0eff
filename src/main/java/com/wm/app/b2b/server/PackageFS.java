package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The file system implementation of PackageStore.  This stores package data
 * in the file system.  It stores namespace nodes in XML or binary files.
 */
public class PackageFS
  extends PackageStore
{
  /**
   * Read once per instance from a system property; only a case-insensitive "true" selects binary
   * storage of node.ndf, and any other value, including an absent property, means XML.
   */
  private boolean binary = getBooleanFromString(System.getProperty("watt.package.storageType.binary", "false"));
  /**
   * Turn on/off debug tracing
   */
  private static final boolean debug = false;

  public static final int PCKGES0018 = 18;
  public static final int PCKGES0019 = 19;
  public static final int PCKGES0020 = 20;
  public static final int PCKGES0021 = 21;

  /**
  * The absolute path needs to match the pattern: 
  * \packages\packagename\code\source
  * i.e. with the \code\source component in the path.
  */
  public static final String CODE_SOURCE_PATH = "code" + File.separator + "source";

  /**
  * The absolute path needs to match the pattern: 
  * \packages\packagename\code\classes
  * i.e. with the \code\classes component in the path.
  */
  public static final String CODE_CLASSES_PATH = "code" + File.separator + "classes";
  
Resources gResources;

  /**
   * Create a new PackageFS object for the named package.
   */
  public PackageFS(String name)
  {
    gName = name;

    Resources res = Server.getResources();

    init(name, res);
  }

  /**
   * Create a new Package object for the named package.
   */
  public PackageFS(String name, Resources res)
  {
    gName = name;

    init(name, res);
  }

  /**
   * Caches every package directory from the given Resources, so later path lookups on this store
   * never go back to Resources for them, except in cleanupFiles.
   */
  private void init(String name, Resources res)
  {
    // fixed configuration items
    rootDir = res.getRootDir();

    pkgDir = res.getPackageDir(name);

    nsDir = res.getPackageNSDir(name);
    codeDir = res.getPackageCodeDir(name);
    classDir = res.getPackageClassDir(name);
    srcDir = res.getPackageSourceDir(name);

    cfgDir = res.getConfigDir();

    gResources = res;
  }

  /**
   * Shut down the package.
   */
  @Override
  public void shutdown()
  {
    // nothing to do here
  }

  /**
   * Can a store write to an NSName?
   */
  @Override
  public boolean canWrite(NSName name)
  {
    File subdir = getNodePath(name);
    File df;

    // Interface nodes keep their description in node.idf and all other nodes in node.ndf, so the
    // same directory may hold both files.
    if ( name.isInterface() )
      df = new File(subdir, "node.idf");
    else
      df = new File(subdir, "node.ndf");

    // succeed if it doesn't already exist or if we can write it
    return !df.exists() || df.canWrite();
  }

  /**
   * Update the description file for an NSName.
   */
  @Override
  public void updateDescription(NSName name, IData definition) throws IOException
  {
    // Parent directories are created on demand, so a first write of a node needs no prior setup.
    File subdir = getNodePath(name);
    if ( subdir != null && !subdir.exists() ) subdir.mkdirs();

    File df;
    Name node = name.getNodeName();
    try
    {
      if ( name.isInterface() )
      {
        df = new File(subdir, "node.idf");
        XMLCoder xmlCoder = new XMLCoder();
        xmlCoder.writeToFile(df, Values.use(definition));
      }
      else
      {
        // Store service info in binary or XML form.
        writeBinOrXML("node.ndf", subdir, definition, binary);
      }
    }
    catch (Exception e)
    {
      // Only IOException is rethrown; any other failure is logged and swallowed, so the caller
      // sees success.
      JournalLogger.logError(PCKGES0018, 28);
      JournalLogger.logError(PCKGES0019, 28, e.getMessage());
      Server.logError(e);
      if ( e instanceof IOException ) throw (IOException)e;
    }
  }

  /**
   * Delete the description file for an NSName.
   */
  @Override
  public void deleteDescription(NSName name)
  {
    File subdir = getNodePath(name);
    if ( subdir != null )
    {
      Name node = name.getNodeName();
      File df;

      // The directory is shared when both node.idf and node.ndf exist, so it is removed only when
      // the other description file is absent.
      boolean canDeleteSubdir = true;

      File nf;
      if ( name.isInterface() )
      {
        df = new File(subdir, "node.idf");
        nf = new File(subdir, Strings.cat("node.idf", ".bak"));
        // check to see if there is also a node file
        File test = new File(subdir, "node.ndf");
        if ( test.exists() ) canDeleteSubdir = false;
      }
      else
      {
        df = new File(subdir, "node.ndf");
        nf = new File(subdir, Strings.cat("node.ndf", ".bak"));
        // check to see if there is also an interface file
        File test = new File(subdir, "node.idf");
        if ( test.exists() ) canDeleteSubdir = false;
      }

      // we've already backed this up once, delete any previous backup
      if ( nf.exists() ) nf.delete();

      if ( PackageManager.backupNodes() )
      {
        // With backups on, the file is renamed rather than deleted and the directory is always
        // kept.
        df.renameTo(nf);
      }
      else
      {
        // when there is just one file left, we can delete the whole directory
        if ( canDeleteSubdir )
          Files.rmrf(subdir);
        else
          df.delete();
      }
    }
  }

  /**
   * Determine if a description path exists.
   */
  @Override
  public boolean descriptionPathExists(NSName name)
  {
    boolean exists = false;

    File subdir = getNodePath(name);
    if ( subdir != null )
    {
      try
      {
        // Dots in the interface name become path separators, so a name such as a.b is checked
        // against a canonical path ending in a/b (or a\b).
        String rpath = name.getInterfaceName().toString().replace('.', File.separatorChar);
        String cpath = subdir.getCanonicalPath();
        // The suffix check on the canonical path rejects a directory that exists but resolves
        // elsewhere, such as through a link or a differently cased name.
        exists = (subdir.exists() && cpath.endsWith(rpath));
      }
      catch (Exception e) { exists = false; }
    }

    return exists;
  }

  /**
   * Determine if a description exists.
   */
  @Override
  public boolean descriptionExists(NSName name)
  {
    File subdir = getNodePath(name);
    if ( subdir == null ) return false;

    Name node = name.getNodeName();
    File df;

    if ( name.isInterface() ) df = new File(subdir, "node.idf");
    else
      df = new File(subdir, "node.ndf");

    boolean exists = df.exists();

    return exists;
  }

  /**
   * Get an NSNode description for an NSName.
   */
  @Override
  public IData getDescription(NSName name)
  {
    XMLCoder xmlCoder;
    IData rvals = null;

    File subdir = getNodePath(name);
    
    // marker file telling that node.ndf is stored in binary form
    File binFile = null;    
    

    if ( subdir == null )
    {
      // we don't even have a package, so do nothing
    }
    else
    {
      Name node = name.getNodeName();
      File df;
      if ( name.isInterface() )
      {
        df = new File(subdir, "node.idf");
      }
      else
      {
        df = new File(subdir, "node.ndf");
        
        // The empty node.bin file is only a marker saying node.ndf is in binary form; its contents
        // are never read.
        binFile = new File(subdir, "node.bin");
        if(df.exists() && binFile.exists()) {
            
            return readBinary(df);
        }
      }

      if ( df.exists() )
      {
        try
        {
          xmlCoder = new XMLCoder();
          rvals = xmlCoder.readFromFile(df);
        }
        catch (Exception e)
        {
          // if bin file doesn't exist then maybe we can create one
          if( !name.isInterface() && df.exists() && binFile != null && !binFile.exists()) {
              
              try {
                  // readBinary logs and returns null instead of throwing, so the marker is also
                  // created when the binary read fails.
                  IData res =  readBinary(df);
                  binFile.createNewFile();
                  return res;                  
              }
              catch(Exception ae) {
                  JournalLogger.logError(PCKGES0020, 28);
                  JournalLogger.logError(PCKGES0019, 28, e.getMessage());
                  Server.logError(e);
              }
          }
          else {
              JournalLogger.logError(PCKGES0020, 28);
              JournalLogger.logError(PCKGES0019, 28, e.getMessage());
              Server.logError(e);
          }
        }
      }
    }

    return rvals;
  }

  /**
   * Add/update a file associated with a node.
   */
  @Override
  public void addToNode(NSName name, String fname, IData data) throws IOException
  {
    File subdir = getNodePath(name);
    if ( subdir != null && !subdir.exists() ) subdir.mkdirs();

    File datafile = new File(subdir, fname);
    try
    {
      // Only node.ndf follows the binary setting; every other node file is always written as XML.
      if ( fname.equals("node.ndf") ) {
          // Store service info in binary or XML form.
          writeBinOrXML("node.ndf", subdir, data, binary);
      } else {            	        
          XMLCoder xmlCoder = new XMLCoder();
          xmlCoder.writeToFile(datafile, Values.use(data));
      }
    }
    catch (Exception e)
    {
      JournalLogger.logError(PCKGES0021, 28);
      JournalLogger.logError(PCKGES0019, 28, e.getMessage());

      //  creating IOException whose constructor takes a message and one (file and datafile) extra parm
      Object[] args = new Object[]{ datafile.getCanonicalPath(), name.getFullName()};
      // The original exception is dropped, and the rethrown one carries the file path and node
      // name as message arguments.
      throw ( new LocalizedIOException(
        ServerExceptionBundle.class,
        ServerExceptionBundle.UNABLE_SAVE_FILE,"",args));

    }
  }

  /**
   * Delete a file associated with a node.
   */
  @Override
  public void deleteFromNode(NSName name, String fname)
  {
    File subdir = getNodePath(name);
    if ( subdir != null )
    {
      File datafile = new File(subdir, fname);
      File bakfile = new File(subdir, Strings.cat(fname, ".bak"));
      if ( bakfile.exists() ) bakfile.delete();
      // Deletion here is always a rename to .bak, regardless of the backup setting used in
      // deleteDescription.
      datafile.renameTo(bakfile);
    }
    subdir = null;
  }

  /**
   * Get a file associated with a node.
   */
  @Override
  public IData getFromNode(NSName name, String fname)
  {
    try
    {
      File datafile = new File(getNodePath(name), fname);
      XMLCoder xmlCoder = new XMLCoder();
      File binFile = new File(getNodePath(name), "node.bin");
      // The binary path is taken only for node.ndf with its marker present; any read failure
      // yields null.
      if( fname.equals("node.ndf") && binFile.exists()){
          return readBinary(datafile);
      }
      return xmlCoder.readFromFile(datafile);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Retrieve the path corresponding to an NSName.
   */
  @Override
  public File getNodePath(NSName name)
  {
    File subdir = null;
    File f = PackageManager.getNSPath(getNSDir(), name);
    if ( f != null )
    {
      Name node = name.getNodeName();
      // Interface nodes map to the namespace path itself, while other nodes get a subdirectory
      // named after their node name.
      if ( name.isInterface() ) subdir = f;
      else
        subdir = new File(f, node.toString());
    }
    return subdir;
  }
  
  /**
   * Delete/cleanup local files associated with this node.
   * 
   * @param name The NSName of the node to be cleaned up
   */  
  @Override
  public void cleanupFiles(NSName name)
  {
		// delete the *.java files at corresponding location in {PCKGDIR}\code\source
		String fname = name.getNodeName().toString();
		File sdir = gResources.getNSNodeSourceDir(gName, name);
		File srcFile = new File(sdir, Strings.cat(fname, ".java"));
		removeFileAndParentDirs(srcFile, CODE_SOURCE_PATH);

		// delete the *.class files at corresponding location in {PCKGDIR}\classes
		File cdir = gResources.getNSNodeClassDir(gName, name);
		File clsFile = new File(cdir, Strings.cat(fname, ".class"));
		String[] allFileList = cdir.list();

		// Deletes nested and anonymous class files such as Foo$1.class, which share the prefix
		// fname$; list() returns null when cdir is missing or unreadable.
		for (int i = 0; allFileList != null && i < allFileList.length; i++) {
			if (allFileList[i].startsWith(fname + "$")) {
				File file = new File(cdir, allFileList[i]);
				if (file.exists()) {
					if (file.isDirectory())
						continue;
					file.delete();
				}
			}
		}
		// Runs after the $ classes are gone, so the parent directory can become empty and be
		// pruned.
		removeFileAndParentDirs(clsFile, CODE_CLASSES_PATH);
  }
  
  /**
   * Delete/cleanup local files associated with this node from NSGRPCDescriptor
   * 
   * @param node The gRPC descriptor whose generated files are to be cleaned up
   */
      @Override
      public void cleanupFiles(NSGRPCDescriptor node)
      {
        //Just assign this to a local variable to remove boilerplate code
      String[] javaFiles = node.getJavaFiles();
      String[] classFiles = node.getClassFiles();
      File pkgSourceDir = gResources.getPackageSourceDir(node.getPackage().getName());
      File pkgClassesDir = gResources.getPackageClassDir(node.getPackage().getName());
      //Empty the packages/<pkg-name>/code/source directory first
      for (String javaFile:javaFiles) {
        File sFile = gResources.getFile(pkgSourceDir, javaFile);
        removeFileAndParentDirs(sFile, CODE_SOURCE_PATH);                
      }
      //Then empty the packages/<pkg-name>/code/classes directory
      for (String classFile:classFiles){ 
        File sFile = gResources.getFile(pkgClassesDir, classFile);
        removeFileAndParentDirs(sFile, CODE_CLASSES_PATH);
      }
  }

  /**
    * Deletes the supplied 'file' and then its empty parent directories, one by one,
    * stopping at the first directory that is not empty or whose path ends with 'dirStr'.
    * 
    * @param file the file to delete
    * @param dirStr the path ending at which the removal of parent directories stops
    */
  protected void removeFileAndParentDirs(File file, String dirStr) {
    // Remove only if its exists
    if(file.exists()) {
          file.delete();
    }

    // Remove empty parent dirs from the path till we reach the directory matching 'dirStr'.

    File dir = file.getParentFile();
    // Stops at the first non-empty or unreadable directory, or once the path ends with the
    // code/source or code/classes marker, so that root directory is never deleted.
    while (dir != null && dir.list() != null && dir.list().length == 0  && !dir.toString().endsWith(dirStr)) {
      dir.delete();          
      dir = dir.getParentFile();
    }
  }

    /*
     *  Write out file either in binary or XML form
     */

    private void writeBinOrXML(String fname, File subdir, IData data, boolean writeBin) throws IOException {

        File datafile = new File(subdir, fname);

        // Binary output is written first and the marker added afterwards, so a failed write never
        // leaves a marker beside stale XML.
        if(writeBin && fname.equals("node.ndf")) {
            IDataBinCoder binCoder = new IDataBinCoder();
            binCoder.writeToFile(datafile, data);

            File tempBin = new File(subdir, "node.bin");
            if(!tempBin.exists()) {
                tempBin.createNewFile();
            }
        }
        else {
            XMLCoder xmlCoder = new XMLCoder();
            xmlCoder.writeToFile(datafile, Values.use(data));
            // Writing XML removes any marker, so readers do not decode the new XML file as binary.
            if(fname.equals("node.ndf")) {
                File binFile = new File(subdir, "node.bin");
                if(binFile.exists()) {
                    binFile.delete();
                }
            }
        }
    }

    private IData readBinary(File dir) {

        IData result = null;
        try {
            IDataBinCoder binCoder = new IDataBinCoder();
            result = binCoder.readFromFile(dir);
        }
        catch (Exception e)
        {
          JournalLogger.logError(PCKGES0020, 28);
          JournalLogger.logError(PCKGES0019, 28, e.getMessage());        
        }
        return result;

    }

    private boolean getBooleanFromString(String val) {

        boolean result = false;

        if (val != null && !val.isEmpty() ){
            if (val.equalsIgnoreCase("true")){
                result = true;
            }
        }

        return result;
    }
} // END: class PackageFS
