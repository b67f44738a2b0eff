/*
 * Converts a package's service source files into per-method fragment files and node descriptors,
 * rebuilds the source from those fragments, and compiles the package's Java sources. `fragment`
 * parses marker comments into a ClassInfo of MethodInfo objects; `writeFrags` stores each method
 * as java.frag and node.ndf, and `composite` plus `writeClass` read them back and render the
 * source again. Compilation splits files by UTF-16 byte order mark and builds a classpath from the
 * package manifests' requires. It then runs either the in-process system compiler or an external
 * command built from a MessageFormat pattern. The first non-zero compiler exit code is kept in
 * `exitValue` for `processExitValue`, and `main` maps command-line verbs onto these operations.
 */
package com.wm.app.b2b.server;

import com.zallador.util.CollectionExt;
import com.zallador.util.MultiMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.util.ClassInfo;
import com.wm.app.b2b.util.MethodInfo;
import com.wm.app.b2b.util.Text;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.LocalizedIOException;
import com.wm.util.PatternFilter;
import com.wm.util.StringParser;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.template.Reporter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class NodeUtil
{
    /**
     * When true, compiled classes go to the package's tempclasses directory instead of the normal
     * class directory, and the in-process compiler is forced on.
     */
    private boolean isGRPC = false;
    /**
     * Starts from the JVM's java.class.path; main can widen it through concatClasspaths before
     * compiling.
     */
    private String javaClasspath;
    private String serverClasspath;
    /**
     * Filled lazily by updateBundleClasspath on the first getClassPath call when the
     * wm.server.bundle.class.path property was not set.
     */
    private String bundleClasspath;
    public final static String SYS_PROP_KEEP_ORIGINAL_SERVICENAME = "watt.frag.keep.original.servicename";

    /**
     * Read once at class load; Boolean.valueOf gives false for a missing property. When true,
     * fragment names signature records after the method alone instead of adding an Input or Output
     * suffix.
     */
    private final static boolean keepServicename = Boolean.valueOf(Config.getProperty(SYS_PROP_KEEP_ORIGINAL_SERVICENAME)).booleanValue();
    static final String pathSeparator = File.pathSeparator;
    /**
     * Chosen once by the first writeClass call and then shared by every instance, because the
     * field is static.
     */
    static String javaFileEncoding = null; // charset encoding for server source code
    static boolean isOsWindows = false;

    /**
     * Picks the .jar and .zip entries that getOnePackageClassPath adds to a package's classpath.
     */
    private static PatternFilter JARZIPFILTER = new PatternFilter();
    static {
        JARZIPFILTER.addPattern("*.jar");
        JARZIPFILTER.addPattern("*.zip");

        // Any os.name containing WIN, in any case, counts as Windows; that flag makes the external
        // compile quote file, classpath and output paths.
        String os_name = System.getProperty("os.name").toUpperCase();
        if(os_name.indexOf("WIN") != -1 ) {
            isOsWindows = true;
        }
    } // static

    /**
     * Holds the first non-zero compiler exit code from doCompile or doJVMToolCompile and is never
     * reset, so one failure stays visible to processExitValue for the rest of the run.
     */
    private int exitValue = 0;

    public static void main(String[] args)
        throws Exception
    {
        // args[0] is the server root and args[1] the command; usage ends the JVM with status 1, so
        // a short argument list never reaches the dispatch below.
        if (args.length < 2) {
            usage("jcode");
        }
        String cmd = args[1];
        File sroot = new File(args[0]);
        if (!sroot.exists()) {
            throw new FileNotFoundException("Invalid server root: '"+sroot+"'");
        } else {
            NodeUtil instance = new NodeUtil(sroot);
            // Level 2 prints general log messages and the per-file "compiling:" lines in
            // compileFiles.
            instance.setVerbose(2);
            instance.log("cmd:'"+cmd+"'");
            instance.log("classpath:'"+instance.javaClasspath+"'");
            
            if (cmd.equals("-gui") && args.length == 2) {
                // no action for the -gui option

            } else if (cmd.equals("frag") && args.length == 4) { // frag a single node
                instance.frag(args[2], NSName.create(args[3]));
            } else if (cmd.equals("fragall") && args.length == 3) { // frag all nodes in a package
                instance.fragall(args[2]);
            } else if (cmd.equals("update") && args.length == 4) { // update a package
                // The extra argument is merged into the compile classpath with duplicates removed
                // before the package is updated.
                instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
                instance.log("classpath:'"+instance.javaClasspath+"'");
                instance.update(args[2]);
            } else if (cmd.equals("update") && args.length == 3) { // update a package
                instance.update(args[2]);
            } else if (cmd.equals("upall")) {
            	if(args.length < 2) {
                    usage("jcode");
            	} else {
            		// Everything after the command is either "--skip a,b" or a classpath entry.
            		// For example, "upall x.jar --skip P1,P2" adds x.jar to the classpath and
            		// skips P1 and P2; a later --skip replaces the earlier list, and a --skip with
            		// no value exits through usage.
            		List<String> allArgs = new ArrayList<String>(Arrays.asList(args));
            		List<String> cmdArgs = allArgs.subList(2, allArgs.size());
            		List<String> skippedPackages = new ArrayList<String>();
            		for(int idx = 0; idx < cmdArgs.size(); idx++) {
            			String cmdArg = cmdArgs.get(idx);
            			if(cmdArg.equals("--skip")) {
            				if(++idx < cmdArgs.size()) {
            					String[] toSkip = cmdArgs.get(idx).split(",");
            					skippedPackages = Arrays.asList(toSkip);
            					continue;
            				}
            				usage("jcode");
            			}
                    	instance.javaClasspath = concatClasspaths(instance.javaClasspath, cmdArg);
                        instance.log("classpath:'" + instance.javaClasspath + "'");
            		}               
                    instance.upall(skippedPackages);
            	}
            } else if (cmd.equals("comp") && args.length == 4) { // composite a single node
                String pkg = args[2];
                NSName node = NSName.create(args[3]);
                // composite reads fragments from the interface directory, so a node name is turned
                // into its interface name first.
                if (!node.isInterface())
                    node = node.getInterfaceNSName();
                ClassInfo info = instance.composite(pkg, node);
                instance.writeClass(info, pkg, node);
            } else if (cmd.equals("make") && args.length == 4) { // make a package
                instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
                instance.log("classpath:'"+instance.javaClasspath+"'");
                // changed=true compiles only sources whose class file is missing or older than the
                // source.
                String errs = instance.compile(args[2], true);
                if (errs != null)
                    instance.log("errors = "+errs);
            } else if (cmd.equals("make") && args.length == 3) { // make a package
                String errs = instance.compile(args[2], true);
                if (errs != null)
                    instance.log("errors = "+errs);
            } else if (cmd.equals("makeold") && args.length == 3) { // make a package (old style)
                // The old style compiles .java files found under the class directory rather than
                // the source directory.
                String errs = instance.compile(args[2], false, true);
                if (errs != null)
                    instance.log("errors = "+errs);
            } else if (cmd.equals("makeall") && args.length == 4) { // make a package (new style then old style)
                instance.javaClasspath = concatClasspaths(instance.javaClasspath, args[3]);
                instance.log("classpath:'"+instance.javaClasspath+"'");
                instance.makeall(args[2]);
            } else if (cmd.equals("makeall") && args.length == 3) { // make a package (new style then old style)
                instance.makeall(args[2]);
            } else if ((cmd.equals("all") || cmd.equals("hailmary")) && args.length == 2) { // frag all nodes, then make all nodes
                instance.hailmary();
            } else {
                usage("jcode");
            }
            // Can end the JVM when a compile failed and watt.server.compile.exitOnError is "true".
            instance.processExitValue();
        }
    }

    public static void usage(String app)
    {
        // Prints the command list and exits with status 1, so callers never continue after it.
        System.out.println("usage: select one of the following formats"+EOLN+
            " "+app+" frag    <pkg> <node> // create node fragments from source"+EOLN+
            " "+app+" comp    <pkg> <node> // composite node fragments into source"+EOLN+
            " "+app+" make    <pkg>        // compile package's nodes (new style)"+EOLN+
            " "+app+" makeold <pkg>        // compile package's nodes (old style)"+EOLN+
            " "+app+" makeall <pkg>        // compile package's nodes (new & old)"+EOLN+
            " "+app+" fragall <pkg>        // frag all nodes in specified package"+EOLN+
            " "+app+" update  <pkg>        // compile and frag any changed nodes"+EOLN+
            " "+app+" upall   <pkg>        // same as update for all packages"+EOLN+
            " "+app+" all                  // frag & compile all packages (new & old)");
        System.exit(1);
    }
    /**
     * Supplies every package, source, class, manifest, template and node path used here.
     */
    Resources resources;

    /**
     * 0 silences log, values above 0 print messages, above 1 add per-file compile lines, and above
     * 2 also log the java -version output before an in-process compile.
     */
    int verbose;
    PrintWriter log;

    // JVM java compile
    boolean useJVMToolCompile = false;
    /**
     * These flags are set by the server-root constructor when the matching watt.server.compile
     * property is missing or empty, and forced by the gRPC constructor.
     */
    boolean useUnicodeJVMToolCompile = false;

    // compiler exec string
    String javacExec;
    /**
     * MessageFormat patterns: {0} is the classpath, {1} the output class directory and {2} the
     * source files.
     */
    String javacUnicodeExec;

    // compiler version numbers
    private String sourceVersion = null;
    /**
     * When set, these versions are passed to the compiler as -source and -target.
     */
    private String targetVersion = null;

    /**
     * Sets only the classpaths, resources and logging; the compiler command fields and their
     * in-process flags are not assigned by this constructor.
     */
    public NodeUtil(Resources resources)
    {
    	javaClasspath = System.getProperty("java.class.path");
        serverClasspath = System.getProperty("wm.server.class.path");
        bundleClasspath = System.getProperty("wm.server.bundle.class.path");

    	this.resources = resources;
        verbose = 0;
        log = new PrintWriter(System.out);
    }

    /**
     * Fails with FileNotFoundException unless both the server root and its packages directory
     * exist. Each compiler command comes from a system property, or falls back to a javac pattern
     * and the in-process compiler when that property is absent or empty.
     */
    public NodeUtil(File serverRoot)
        throws IOException
    {
    	javaClasspath = System.getProperty("java.class.path");
        serverClasspath = System.getProperty("wm.server.class.path");
        bundleClasspath = System.getProperty("wm.server.bundle.class.path");

    	if (serverRoot.exists()) {
            this.resources = new Resources(serverRoot, false);
            if (resources.getPackagesDir().exists()) {
                verbose = 0;
                log = new PrintWriter(System.out);

            	javacExec = System.getProperty("watt.server.compile");
                if(  null == javacExec || javacExec.equals(""))
                {
                    useJVMToolCompile = true;

                    javacExec = "javac -g -encoding "+EncUtil.getFileEncoding()+" -classpath {0} -d {1} {2}";
                }
                
                javacUnicodeExec = System.getProperty("watt.server.compile.unicode");
                if(  null == javacUnicodeExec || javacUnicodeExec.equals(""))
                {
                    useUnicodeJVMToolCompile = true;

                    javacUnicodeExec = "javac -g -encoding Unicode -classpath {0} -d {1} {2}";
                }
            } else {
                throw new FileNotFoundException("No 'packages' directory in '"+serverRoot+"'");
            }
        } else {
            throw new FileNotFoundException("Server Root '"+serverRoot+"' does not exist");
        }
    }
    
    public NodeUtil(File serverRoot, boolean isGRPC)
            throws IOException 
    {
    	// Runs the full server-root setup first, so the gRPC overrides below replace whatever the
    	// properties chose.
    	this(serverRoot);
        this.isGRPC = isGRPC;
    	if(isGRPC) {
            useJVMToolCompile = true;
                    
            javacExec = "javac -g -encoding "+EncUtil.getFileEncoding()+" -classpath {0} -d {1} {2}";                   
            useUnicodeJVMToolCompile = true;
            javacUnicodeExec = "javac -g -encoding Unicode -classpath {0} -d {1} {2}";
    	}
    }

    /**
     * Returns true if processing should halt after a compile error.
     *
     * @return true if halting
     */
    public boolean processExitValue()
    {
    	// No failure recorded means no halt. Otherwise exitOnError can terminate the JVM with the
    	// recorded code, and haltOnError decides whether callers such as upall stop.
    	if (exitValue == 0)
    		return false;

    	if ("true".equals(System.getProperty("watt.server.compile.exitOnError"))) {
    		System.exit(exitValue);
    	}
    	return "true".equals(System.getProperty("watt.server.compile.haltOnError"));
    }
    
    public void setVerbose(int lvl)
    {
        verbose = lvl;
    }

    /**
     * Redirects logging to the given writer and raises verbosity to 2 so messages actually appear
     * there.
     */
    public void setVerbose(Writer log)
    {
        verbose = 2;
        this.log = new PrintWriter(log);
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }
    
    public void log(String msg)
    {
        // Null messages are dropped, which lets update pass the possibly-null compile result
        // straight in.
        if (verbose > 0 && msg != null) {
            log.println(msg);
            log.flush();
        }
    }

    /**
     * Processes packages in the order resources lists them, with no dependency sort, fragging
     * every source and then compiling in both styles.
     */
    public void hailmary()
        throws IOException
    {
        String[] pkgs = resources.getPackageList();
        for (String pkg : pkgs) {
            log(" *** package: "+pkg+" ***");
            fragall(pkg);
            makeall(pkg);
        }
    }

    // sort packages passed on their dependencies; returns the list sorted
    public List<String> sortPackages(List<String> packages)
    {
        // Maps each package to the names in its manifest requires. A package whose manifest cannot
        // be read gets no entry, so the sort below treats it as having no dependencies.
        MultiMap<String, String> reqlist = new MultiMap();
        for (String pkg : packages) {
            Manifest mani = null;
            try {
                mani = getManifest(pkg);
            } catch (IOException ioe) {
                // print the trace and skip the package
                ioe.printStackTrace(System.out);
                continue;
            }
            List reqs = mani == null ? null : mani.getRequires();
            if (reqs != null) {
                Iterator rit = reqs.iterator();
                while (rit.hasNext()) {
                    Manifest.Requires req = (Manifest.Requires) rit.next();
                    String dep = req.getPackage();
                    reqlist.put(pkg, new String[]{dep});
                }
            }
        }

        List<String> unsorted = new ArrayList(packages);
        List<String> sorted = new ArrayList();

        // Each pass moves every package whose dependencies are all already in sorted; a pass that
        // moves nothing ends the loop. For [A,B,C] where A needs B and B needs C, pass one takes
        // C, pass two B and pass three A, giving [C,B,A]. A dependency missing from the list, or a
        // cycle, leaves packages unresolved, and they are appended in their original order.
        while (unsorted.size() > 0) {
            boolean sortedPackage = false;
            Iterator<String> uit = unsorted.iterator();
            while(uit.hasNext()) {
            	String pkg = uit.next();
                Collection<String> deps = reqlist.get(pkg);
                if (deps == null || sorted.containsAll(deps)) {
                    // A package with no dependencies (or references completely resolved) will be safely added to sorted
                    sorted.add(pkg);
                    uit.remove();
                    sortedPackage = true;
                }
            }
            if (!sortedPackage) {
                log(" *** unresolved dependency; compilation problems are possible");
                // The remaining packages can't be ordered by their dependencies.
                // Dump them onto the end of sorted.
                sorted.addAll(unsorted);
                break;
            }
        }
        return sorted;
    }

    /**
     * Packages are updated in dependency order. An exception in one package is logged and the loop
     * goes on, but a compile failure stops it when processExitValue says to halt.
     */
    public void upall(List<String> skippedPackages) throws IOException {
        String[] pkgs = resources.getPackageList();
        List<String> compileOrder = sortPackages(Arrays.asList(pkgs));
        pkgs =  compileOrder.toArray(new String[compileOrder.size()]);
        for (String pkg: pkgs) {
            try {
                log(" *** package: "+pkg+" ***");
            	if(skippedPackages != null && skippedPackages.contains(pkg) == true) {
            		log(" *** skipping: "+pkg+" ***");
            		continue;
            	}
                update(pkg);
                if(processExitValue()) return;
            } catch (Exception e) {
                log(e.getLocalizedMessage());
            }
        }
    }
    
    public void makeall(String pkg)
            throws IOException
        {
    		// The flag only reaches the log; callers get no result from this method.
    		boolean doesCompilationHasError = false;
            
    		// First the source directory (new style), then .java files in the class directory (old
    		// style), both compiling every file regardless of timestamps.
    		String err1 = compile(pkg, false, false);
            if (err1 != null) {
                log("errors = "+err1);
                if(checkSummaryLine(err1)) {
                	doesCompilationHasError = true;
                }
            }
            String err2 = compile(pkg, false, true);
            if (err2 != null) {
                log("errors = "+err2);
                if(checkSummaryLine(err2)) {
                	doesCompilationHasError = true;
                }
            }
            log("doesCompilationHasError="+doesCompilationHasError);
        }
    
    /**
     * Only the last line of the compiler output is examined, case-insensitively. For example,
     * output ending in "2 errors" gives true, while output ending in "1 warning" gives false even
     * if it contains an earlier "Error:" prefix.
     */
    private boolean checkSummaryLine(String error) {
    	boolean containsError = false;
    	if(error != null) {
    		// check whether error lines available in the summary line
    		String[] errlines = error.split("\\r?\\n");
            String summaryLineErr = errlines[errlines.length-1];
            
            if(summaryLineErr.toLowerCase().contains("error")) {
            	containsError = true;
            }
    	}
    	return containsError;
    }
    
    public String makeallWithResults(String pkg)
            throws IOException
        {
            // Both result sets are joined with a carriage return (char 13). The result is an empty
            // string, never null, when neither compile produced messages.
            StringBuffer strBuffer = new StringBuffer();
            String err1 = compile(pkg, false, false);
            if (err1 != null) {
                log("errors = "+err1);
                strBuffer.append(err1);
            }
            String err2 = compile(pkg, false, true);
            if (err2 != null) {
                log("errors = "+err2);
                strBuffer.append((char) 13);
                strBuffer.append(err2);
            }
            return strBuffer.toString();
        }

    public String compile(String pkg, boolean changed)
        throws IOException
    {
        return compile(pkg, changed, false);
    }

    // compile a single NSNode source
    public Values compile(String pkg, NSName node)
            throws IOException
        {
            // Compiles one node's source file and returns the Values holding "msgs" and "ok".
            // isUnicode is checked on the plain path before Windows quoting is added, because
            // quotes would make the file unopenable.
            File pkgDir = resources.getPackageDir(pkg);
            if (!pkgDir.exists()) {
                throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
            }
            getPackageSourceDir(pkg);
            File srcFile = resources.getNSNodeJavaSource(pkg, node);
            String filepath = srcFile.getCanonicalPath();
            if (useJVMToolCompile)
            {
                return doJVMToolCompile(pkg, isUnicode(filepath), filepath);
            }
            else
            {
            	boolean unicode = isUnicode(filepath);
            	if (isOsWindows) {
            		filepath = "\"" + filepath + "\"";
                }            
                return doCompile(pkg, filepath, unicode);
            }
        }
    
    private File getPackageClassDir(String pkgName) {
    	
    	// In gRPC mode, classes go to tempclasses under the package code directory.
    	if (isGRPC) {
    		return getGRPCPackageClassDir(pkgName);
    	}
    	
    	return resources.getPackageClassDir(pkgName);	  		
    }
    
    private File getPackageSourceDir(String pkgName) {    	  	
    	return resources.getPackageSourceDir(pkgName);
    	
    }
    
    private File getGRPCPackageClassDir(String pkgName) {
    	
    	return 
    			resources.getDir(resources.getPackageCodeDir(pkgName), "tempclasses");
    }
    
    private File getGRPCPackageSourceDir(String pkgName) {
    	
    	return 
    			resources.getDir(resources.getPackageCodeDir(pkgName), "tempsource");
    }

    // compile all the nodes within a package
    String compile(String pkg, boolean changed, boolean old)
        throws IOException
    {
        // A null package directory and a missing directory raise different localized errors.
        // skip=true makes directories marked .nojmake drop out, and an empty file list yields null
        // instead of running the compiler.
        File pkgDir = resources.getPackageDir(pkg);
        if (pkgDir == null) {
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, "", pkg);
        } else if (!pkgDir.exists()) {
            throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
        }
        File srcDir = old ? getPackageClassDir(pkg) : getPackageSourceDir(pkg);
        String[] files = getJavaFiles(srcDir, changed, true);
        return (files.length == 0) ? null : compileFiles(pkg, srcDir, files);
    }
    
    public String compileGRPC(String pkg)
            throws IOException
        {
            // Compiles every file in the tempsource directory; skip=false means .nojmake markers
            // are not honored here.
            File pkgDir = resources.getPackageDir(pkg);
            if (pkgDir == null) {
                throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_NOT_EXIST, "", pkg);
            } else if (!pkgDir.exists()) {
                throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
            }
            File srcDir = getGRPCPackageSourceDir(pkg);  
            String[] files = getJavaFiles(srcDir, false, false);
            if(files.length == 0) {
                return null;
            }
            return compileFiles(pkg, srcDir, files);
        }

    String compileFiles(String pkg, File srcDir, String[] files)
        throws IOException
    {
        // Files are split by UTF-16 byte order mark, because each group needs a different
        // -encoding. The StringBuffers hold the quoted, space-separated form for the external
        // command, while the lists keep plain paths for the in-process compiler.
        StringBuffer sbDefault = new StringBuffer(512 );
        StringBuffer sbUnicode = new StringBuffer( 512 );
        List<String> defaultFiles = new ArrayList<String>();
        List<String> unicodeFiles = new ArrayList<String>();
        String temp;
        for (String file : files) {
            if (verbose > 1)
                log(" compiling: "+trimToRoot(srcDir, file));

            temp = isOsWindows ? "\"" + file + "\"" : file;
            if( ! isUnicode( file ) )
            {
                sbDefault.append( temp );
                sbDefault.append( " " );
                defaultFiles.add( file );
            }
            else
            {
                sbUnicode.append( temp );
                sbUnicode.append( " " );
                unicodeFiles.add( file );
            }
        }
        StringBuffer msgs = new StringBuffer( 512 );
        // A failing group adds "Error:" before its messages, and both groups' output is
        // concatenated. The result is null only when neither group produced any text.
        if( sbDefault.length()  > 0 )
        {
            if( useJVMToolCompile )
            {
                // The in-process compiler gets the unquoted default-encoding files only.
                Values v = doJVMToolCompile( pkg, false, defaultFiles.toArray( new String[defaultFiles.size()] ) );
                String s = v.getString( "msgs" );
                boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
                if( !ok )
                {
                    msgs.append( "Error:" );
                }
                if( s != null )
                {
                    msgs.append( s );
                }
            }
            else
            {
                doCommandLineCompile( pkg, sbDefault, false, msgs );
            }
        }
        if( sbUnicode.length() > 0 )
        {
            if( useUnicodeJVMToolCompile )
            {
                Values v = doJVMToolCompile( pkg, true, unicodeFiles.toArray( new String[unicodeFiles.size()] ) );
                String s = v.getString( "msgs" );
                boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
                if( !ok )
                {
                    msgs.append( "Error:" );
                }
                if( s != null )
                {
                    msgs.append( s );
                }
            }
            else
            {
                doCommandLineCompile( pkg, sbUnicode, true, msgs );
            }
        }
        return ( msgs.length() == 0 ) ? null : msgs.toString();
    }

    public void doCommandLineCompile( String pkg, StringBuffer sb, boolean isUnicode, StringBuffer outMsgs )
        throws IOException
    {
            // The trailing space left by compileFiles is trimmed before the list becomes the {2}
            // argument of the command pattern.
            Values v = doCompile( pkg, sb.toString().trim(),isUnicode );
            String s = v.getString( "msgs" );
            boolean ok = Boolean.valueOf(v.getString("ok")).booleanValue();
            if( !ok )
            {
                outMsgs.append( "Error:" );
            }
            if( s != null )
            {
                outMsgs.append( s );
            }
    }

    boolean isUnicode( String filename )
    {
        boolean ret = false;

        /*
         * A UTF-16 file starts with a byte order mark:
         * "fe ff" for big-endian or "ff fe" for little-endian.
         */
        byte[] twobytes = new byte[2];
        // Only a byte order mark in the first two bytes counts. Files shorter than two bytes, or
        // any IOException, give false, which sends the file to the default-encoding group.
        try
        {
            FileInputStream is = new FileInputStream( filename );
            if( is.available() < 2 )
            {
                ret = false;
            }
            else
            {
                is.read( twobytes );
                // check for fe ff
                if( twobytes[0] == (byte)0xfe && twobytes[1] == (byte)0xff )
                {
                    ret = true;
                }
                // Check for ff fe 
                else if( twobytes[0] == (byte)0xff && twobytes[1] == (byte)0xfe )
                {
                    ret = true;
                }
            }
            is.close();
        }
        catch (IOException e)
        {
            ret = false;
        }
        return ret;
    }

    String update(String pkg)
        throws IOException
    {
        // Only sources newer than their class files are processed. Directories marked .nojmake are
        // still fragged here, but compile(pkg, true, false) leaves them out.
        File srcDir = getPackageSourceDir(pkg);
        String[] files = getJavaFiles(srcDir, true);
        if (files.length == 0)
            return null;

        for (String file : files) {
            // Turns a path into a node name. For example, source root .../code/source and file
            // .../code/source/a/b/svc.java give "a/b/svc" and then node a.b.svc; the cut happens
            // at the first ".java" in the relative path.
            String nf = trimToRoot(srcDir, file);
            int idx = nf.indexOf(".java");
            String s = nf.substring(0, idx).replace(File.separatorChar, '.');
            frag(pkg, NSName.create(s));
        }

        // The same changed-file test runs again here; fragging writes only under the node
        // directory, so the class timestamps and the selected set stay the same.
        String err = compile(pkg, true, false);
        log(err);

        return err;
    }

    public static String[] getJavaFiles(File root, boolean changed)
        throws IOException
    {
        return getJavaFiles(root, changed, false);
    }

    public static String[] getJavaFiles(File root, boolean changed, boolean skip)
        throws IOException
    {
        // The result holds canonical paths in directory-listing order, which File.list does not
        // guarantee to be sorted.
        List<String> list = new Vector<String>();
        collectJavaFiles(list, root, changed, skip);
        return (String[])list.toArray(new String[list.size()]);
    }


    private static void collectJavaFiles(List<String> javaFiles, File root, boolean changed, boolean skip)
        throws IOException
    {
        // A .nojmake marker prunes a directory only when skip is set; a .nojfrag marker always
        // prunes the directory and everything beneath it.
        if (skip && new File(root, ".nojmake").exists())
            return;

        if (new File(root, ".nojfrag").exists())
            return;

        String[] fileNames = root.list();
        // File.list returns null for a path that is not a readable directory, which ends this
        // branch quietly.
        if (fileNames == null)
            return;

        for (String fileName : fileNames) {
            File node = new File(root, fileName);
            if (fileName.endsWith(".java")) {
                boolean add = true;
                // With changed set, a source is dropped when its class file exists and is at least
                // as new; a missing class file always keeps it.
                if (changed) {
                    File cf = getClassFile(root, fileName);
                    if (cf.exists() && cf.lastModified() >= node.lastModified())
                        add = false;
                }
                if (add)
                    javaFiles.add(node.getCanonicalPath());
            } else {
                if (node.isDirectory())
                    collectJavaFiles(javaFiles, node, changed, skip);
            }
        }
    }

    public static String[] getClassFiles(File root)
        throws IOException
    {
        List<String> list = new Vector<String>();
        collectClassFiles(list, root);
        return list.toArray(new String[list.size()]);
    }


    private static void collectClassFiles(List<String> classFiles, File root)
        throws IOException
    {
        // Recursively gathers canonical paths of .class files; a non-directory root gives an empty
        // result.
        String[] fileNames = root.list();
        if (fileNames == null)
            return;

        for (String fileName : fileNames) {
            File node = new File(root, fileName);
            if (fileName.endsWith(".class"))
                classFiles.add(node.getCanonicalPath());
            else
            if (node.isDirectory())
                collectClassFiles(classFiles, node);
        }
    }

    // Map a java file under code/source to the matching
    // class file location under code/classes.
    private static File getClassFile(File root, String jfile)
    {
        // Maps a source to its class file. For example, root /p/P/code/source/a and "svc.java"
        // become /p/P/code/source/a/svc.class, then /p/P/code/classes/a/svc.class. Only the first
        // code/source segment is replaced; a path without one gives idx -1 and substring throws.
        String cname = jfile.substring(0, jfile.lastIndexOf("."))+".class";
        String tmp = (new File(root, cname)).toString();
        String loc = "code"+File.separator+"source";
        int idx = tmp.indexOf(loc);
        tmp = tmp.substring(0, idx)+"code"+File.separator+"classes"+tmp.substring(idx+loc.length());
        return new File(tmp);
    }

    private void updateBundleClasspath()
    {
        String bundleProperty = "wm.server.bundle.class.path";

        // Collects plugin entries from two plugins directories under common/runtime/bundles.
        StringBuffer bundleClasspath = new StringBuffer();
        File commonDir = resources.getCommonDir();
        File runtimeDir = new File(commonDir, "runtime");
        File bundlesDir = new File(runtimeDir, "bundles");
        File platformDir = new File(bundlesDir, "platform");
        File eclipseDir = new File(platformDir, "eclipse");
        File pluginsDir = new File(eclipseDir, "plugins");

        // filter plugins to add sc core jar
        FilenameFilter scCoreFilter = new FilenameFilter()
        {
            // Accepts every directory plus files whose names contain the core-plugin prefix.
            public boolean accept(File dir, String name)
            {
                File newFile = new File(dir, name);
                if(!newFile.isDirectory() && !name.contains("com.zallador.sc.core_"))
                {
                    return false;
                }

                return true;
            }
        };

        File[] list = pluginsDir.listFiles(scCoreFilter);
        if(null != list)
        {
            for(File scCoreFile : list)
            {
                bundleClasspath.append(scCoreFile.getAbsolutePath());
                bundleClasspath.append(pathSeparator);
            }
        }

        // tes plugins: ehcache and terracotta toolkit jars
        File tesDir = new File(bundlesDir, "tes");
        // The second plugins directory is scanned with its own filter for two other name prefixes.
        eclipseDir = new File(tesDir, "eclipse");
        pluginsDir = new File(eclipseDir, "plugins");

        // filter plugins
        FilenameFilter tcFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                File newFile = new File(dir, name);
                if(!newFile.isDirectory() && !name.contains("net.sf.ehcache.ee_")
                        && !name.contains("org.terracotta.toolkit-runtime-ee_"))
                {
                    return false;
                }

                return true;
            }
        };

        list = pluginsDir.listFiles(tcFilter);
        if(null != list)
        {
            for(File scCoreFile : list)
            {
                bundleClasspath.append(scCoreFile.getAbsolutePath());
                bundleClasspath.append(pathSeparator);
            }
        }

        // The property and field are set only when something was found; otherwise bundleClasspath
        // stays null and getClassPath rescans on every call.
        if(bundleClasspath.length() > 0)
        {
            System.setProperty(bundleProperty, bundleClasspath.toString());
            this.bundleClasspath = bundleClasspath.toString();
        }
    }

    // return classpath for package containing the class directory specified by 'clsDir'
    // includes jars and zips directories under the package directory,
    // server configuration classpath, and server's original startup classpath (for the server install)
    // if 'pkgFirst' is true, the package classpath is put first, otherwise last
    private String getClassPath(File clsDir, boolean pkgFirst)
    {
        // The order is package jars and classes (when pkgFirst), server classpath plus three
        // common jars, bundle classpath, JVM classpath, and then package entries (when not
        // pkgFirst). The compiler uses the first match on the classpath, so this order matters.
        StringBuffer cp = new StringBuffer(256);
        if(pkgFirst == true) {
            cp.append(getOnePackageClassPath(clsDir));
        }
        if ( serverClasspath != null) {
        	cp.append( serverClasspath );
        	cp.append( pathSeparator );
        	cp.append( getAdditionalJars() );
        	cp.append( pathSeparator );
        }
        if(bundleClasspath == null)
        {
            updateBundleClasspath();
        }
        if(bundleClasspath != null)
        {
        	cp.append( bundleClasspath );
        	cp.append( pathSeparator );
        }
        cp.append( javaClasspath );
        if(pkgFirst == false) {
            cp.append(getOnePackageClassPath(clsDir));
        }
        return cp.toString();
    }

    private String getAdditionalJars() {
    	StringBuilder sb = new StringBuilder();
    	// Adds three fixed jars from the common lib directory next to the server root, separated
    	// by the platform separator character.
    	sb.append(getCommonJarPath("wm-scg-core.jar"));
    	sb.append(File.pathSeparatorChar);
    	sb.append(getCommonJarPath("sin-common.jar"));
    	sb.append(File.pathSeparatorChar);
    	sb.append(getCommonJarPath("sin-misc.jar"));
    	return sb.toString();
    }
    
    private String getCommonJarPath(String jarName) {
    	// build the path of a jar in the common lib directory next to the server root
    	StringBuilder sb = new StringBuilder();
    	// Without a root directory, the path falls back to ../common/lib relative to the working
    	// directory.
    	if(resources.rootDir != null) {
    		sb.append(resources.rootDir.getAbsolutePath());
    		sb.append(File.separatorChar);    		    		
    	}
    	sb.append("..");
    	sb.append(File.separatorChar);
    	sb.append("common");
    	sb.append(File.separatorChar);
    	sb.append("lib");
    	sb.append(File.separatorChar);
    	sb.append(jarName);
    	return sb.toString();
    }
    
    // Return classpath for a package - includes package's classes and its Jars
    private String getOnePackageClassPath(File clsDir) {
    	
    	// Lists jars and zips from a "jars" directory beside the class directory, then the class
    	// directory itself, wrapped in leading and trailing separators. For example,
    	// /p/P/code/classes with /p/P/code/jars/a.jar gives
    	// ":/p/P/code/jars/a.jar:/p/P/code/classes:" on Unix.
    	File jarDir = new File(clsDir.getParent(), "jars");
        File[] jarFiles = jarDir.listFiles(JARZIPFILTER);
        List<File> elements = jarFiles == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(jarFiles));
        elements.add(clsDir);
        return pathSeparator + CollectionExt.join(pathSeparator, elements) + pathSeparator;
    }
    
    // Return classpath for the target package and its required packages
    private String getRequiredPackagesClasspath(String pkgName) throws IOException {
        // Transitive requires are gathered in first-seen order. The target package gets the full
        // classpath, with its own entries first when its manifest's classloader value is
        // "package". Each required package then adds only its own jars and class directory.
        Set<String> pkgSet = new LinkedHashSet<String>();
        getRequiredPackageList(pkgName, pkgSet);
        Manifest man = getManifest(pkgName);
        Values manVals = man == null ? null : man.getValues();
        boolean pkgFirst = manVals != null && "package".equals(manVals.get("classloader"));
        List<String> cpList = new ArrayList<String>(); 
        File srcDir = getPackageClassDir(pkgName);
        cpList.add(getClassPath(srcDir, pkgFirst));
        for(String pkg: pkgSet) {
        	File clsDir = getPackageClassDir(pkg);
        	cpList.add(getOnePackageClassPath(clsDir));
        }
        String classpath = CollectionExt.join(pathSeparator, cpList) + pathSeparator;
        
        // compilation of WmTomcat uses servlet-api.jar in place of gf.javax.servlet-api.jar
        if("WmTomcat".equals(pkgName)) {
        	classpath = classpath.replaceAll("gf.javax.servlet-api.jar", "servlet-api.jar");
        }
        return classpath;
	}
    
    // Return all packages required by the target package (including indirect ones)
    private String[] getRequiredPackageList(String pkgName) throws IOException {
    	// Returns the transitive requires of a package as an array, in discovery order.
    	Set<String> reqPkgs = new LinkedHashSet<String>();
    	getRequiredPackageList(pkgName, reqPkgs);
    	return reqPkgs.toArray(new String[reqPkgs.size()]);
    }
    
    private void getRequiredPackageList(String pkgName, Set<String> allReqPkgNames) throws IOException {
    	Manifest man = getManifest(pkgName);
        String[] reqPkgNames = (man == null) ? null : man.getRequiredPackageNames();
        if (reqPkgNames != null && reqPkgNames.length > 0) {
            for (String reqPkg: reqPkgNames) {
                // Set.add returns false for a name already seen, so cycles stop. If A requires B
                // and B requires A, the set becomes {B, A} and recursion ends.
                if (allReqPkgNames.add(reqPkg)) {
                	getRequiredPackageList(reqPkg, allReqPkgNames);
                }
            }
        }
    }
    
    private Manifest getManifest(String pkgName) throws IOException {
    	// Returns null when the manifest file is missing, after logging a warning. Runtime errors
    	// from the XML coder are logged with the package name and rethrown, and IOException
    	// propagates to the caller.
    	Manifest manifest = null;
    	File manFile = resources.getPackageManifest(pkgName);
        if (manFile.exists()) {
            try {
                XMLCoder coder = new XMLCoder(true);
            	Values manVals = coder.readFromFile(manFile);
                manifest = new Manifest(manVals);
            } catch (RuntimeException t) {
                log("Exception " + t + ", processing " + pkgName + " package manifest");
                throw t;
            }
        } else {
            log("Can't find manifest file for "+pkgName+"; compile errors may result");
        }
        return manifest;
    }   
    
    private String addVersionOption(String str, String option, String version) {
        // Prepends an option and its value, or returns str unchanged for a null version. Applying
        // -target then -source to "a.java" with version 8 gives "-source 8 -target 8 a.java".
        return (version == null) ? str : option + " " + version + " " + str;
    }
    
    // compile the java source files within a package and populate the result message "msgs" in Values object
    private Values doCompile(String pkgName, String files, boolean unicode)
        throws IOException
    {
        // The output directory is created on demand because javac does not create the -d target.
        File clsDir = getPackageClassDir(pkgName);
        if (!clsDir.exists()) 
        	clsDir.mkdirs();
        
        String classpath = getRequiredPackagesClasspath(pkgName);
        String filesOriginal = files;
        filesOriginal = addVersionOption(filesOriginal, "-target", targetVersion);
        filesOriginal = addVersionOption(filesOriginal, "-source", sourceVersion);
        
        if (sourceVersion != null)
            files = "-source " + sourceVersion + " " + files;

        String bExec = unicode ? javacUnicodeExec : javacExec;

        log("Compiling with external JDK compiler : " + javacExec);
        String pkgClasses = null;
        // On Windows, the classpath and output directory are quoted so paths containing spaces
        // survive as single arguments.
        if (isOsWindows) {
        	classpath = "\"" + classpath + "\"";
        	pkgClasses = "\"" + clsDir.toString() + "\"";
        } else {
        	pkgClasses = clsDir.toString();
        }
        String cmd = MessageFormat.format( bExec,
            new Object[]{ classpath, pkgClasses, filesOriginal } );

    	log("cmd: " + cmd);

    	String[] env = new String[1];
        env[0] = "CLASSPATH=";

        ByteOutputBuffer bos = new ByteOutputBuffer();
        // runCommand launches the process with CLASSPATH set to empty, so only the -classpath
        // argument in the pattern governs lookup.
        int ev = runCommand(cmd, bos);
        
        if (exitValue == 0 && ev != 0) {  // set exitValue to first non-zero code
        	exitValue = ev;
        }

        // compileFiles and doCommandLineCompile read "ok" back through Boolean.valueOf, and "msgs"
        // is null when the compiler printed nothing.
        Object[][] ary = new Object[][]{
        	{ "msgs", bos.size() > 0 ? bos.toString() : null },
            { "ok", ev == 0 ? "true" : "false" }
        };

        if (ev != 0) {
            log(" command line: '" + cmd + "'");
            for (int i = 0; i < env.length; i++) {
                log(" env[" + i + "]: '" + env[i] + "'");
            }
        }
        return new Values(ary);
    }

	private int runCommand(String cmd, ByteOutputBuffer bob) throws IOException {
		Process process = null;
        
    	// Any failure to start the process, including a missing executable, is reported as the
    	// unable-to-locate-compiler error.
    	try {
    		String[] env = new String[1];
            env[0] = "CLASSPATH=";
    		process = Runtime.getRuntime().exec(cmd, env);
    	}
    	catch (Exception e) {
            e.printStackTrace(System.out);
            throw new LocalizedIOException(ServerExceptionBundle.class , ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "" );
        }

        /**
         * By default the compiler output is read from standard error;
         * readFromStdErr determines whether standard error or standard
         * output is read.
         */
        boolean readFromStdErr = Boolean.valueOf(System.getProperty("watt.server.compile.readFromStdErr","true")).booleanValue();
        // Only one stream is drained, stderr unless watt.server.compile.readFromStdErr is "false".
        // The loop reads to end of stream before waitFor, so the process's full output is captured
        // first.
        InputStream is = readFromStdErr ? process.getErrorStream() : process.getInputStream();
        byte[] buf = new byte[1024];
        int count;
        while ((count = is.read(buf)) > 0) {
            bob.write(buf, 0, count);
        }
        try {
            process.waitFor(); // wait for process to complete
        } catch (Exception e1) {
            Server.logError(e1);
        }
        
    	// If waitFor was interrupted, exitValue can throw IllegalThreadStateException for a
    	// process that is still running.
    	return process.exitValue();
	}
	
	private void logVersionNumber() throws IOException {
		ByteOutputBuffer bob = new ByteOutputBuffer();
		// java -version prints to stderr, which runCommand reads with the default stream setting.
		runCommand("java -version", bob);
		log(bob.toString());	
	}
	
    private Values doJVMToolCompile(String pkgName, boolean unicode, String... files)
					        		throws IOException
    {
    	File clsDir = getPackageClassDir(pkgName);
    
    	// On a runtime without a compiler this returns null; the NullPointerException from
    	// compiler.run is then caught below and reported as the unable-to-locate-compiler error.
    	JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    	if (!clsDir.exists()) {
    		clsDir.mkdirs();
    	}

    	String cp = getRequiredPackagesClasspath(pkgName);
    	// compilation of WmTomcat uses servlet-api.jar in place of gf.javax.servlet-api.jar
    	if(pkgName.equals("WmTomcat")) {
    		cp = cp.replaceAll("gf.javax.servlet-api.jar", "servlet-api.jar");
    	}
    	String bExec = unicode ? javacUnicodeExec : javacExec;

    	log("Compiling with JVM System Java Compiler : " + javacExec);
    	String pkgClasses = clsDir.getCanonicalPath();
    	// The formatted command is used only in the failure log; the compiler actually receives
    	// the argument list built below.
    	String cmd = MessageFormat.format(bExec, new Object[]{ cp, pkgClasses, files });

    	// Mirrors the external javac pattern: debug info, encoding, classpath and output
    	// directory, then optional -source and -target, then the files as separate unquoted
    	// arguments.
    	List<String> argList = new ArrayList<String>();
    	argList.add("-g");
    	argList.add("-encoding");
    	String encoding = unicode ? "Unicode" : EncUtil.getFileEncoding();
    	argList.add(encoding);
    	argList.add("-classpath");
    	argList.add(cp);
    	argList.add("-d");
    	argList.add(pkgClasses);
    	if (sourceVersion != null) {
    		argList.add("-source");
    		argList.add(sourceVersion);
    	}
    	if (targetVersion != null) {
    		argList.add("-target");
    		argList.add(targetVersion);
    	}
    	argList.addAll(Arrays.asList(files));

    	String[] args = argList.toArray(new String[argList.size()]);

    	if (verbose > 2) {
        	logVersionNumber();
        }
    	
    	// Starts at 1 so any path that skips the compiler call counts as a failure.
    	int ev = 1;
    	ByteArrayOutputStream outOS = new ByteArrayOutputStream();
    	ByteArrayOutputStream errOS = new ByteArrayOutputStream();
    	try {
    		ev = compiler.run(null, outOS, errOS, args);
    	} catch (Exception e) {
    		e.printStackTrace(System.out);
    		throw new LocalizedIOException(ServerExceptionBundle.class , ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "" );
    	}

        if (exitValue == 0 && ev != 0) {  // set exitValue to first non-zero code
        	exitValue = ev;
        }

    	/**
    	 * By default the compiler output is taken from standard error;
    	 * readFromStdErr determines whether standard error or standard
    	 * output is used.
    	 */
        boolean readFromStdErr = Boolean.valueOf(System.getProperty("watt.server.compile.readFromStdErr","true")).booleanValue();
        // Defaults to stderr, where javac writes its diagnostics; setting the property to "false"
        // uses stdout instead.
        String msgStr = errOS.toString();
        if(readFromStdErr == false) {
        	msgStr = outOS.toString();        	
        }
        Object[][] ary = new Object[][]{
                { "msgs", msgStr != null && msgStr.length() > 0? msgStr : null },
                { "ok", ev == 0 ? "true" : "false" }
            };
    	
        if (ev != 0) {
            log(" command line: '" + cmd + "'");
            String[] env = new String[1];
            env[0] = "CLASSPATH=";
            for (int i = 0; i < env.length; i++) {
                log(" env[" + i + "]: '" + env[i] + "'");
            }
        }
        
        return new Values(ary);
    }

    
    // generate the java source from the jcode.tmpl template for a composited node
    public void writeClass(ClassInfo info, String pkg, NSName node)
        throws IOException
    {
        // Renders the ClassInfo values through the jcode.tmpl template into the node's source
        // file, overwriting it. The template must exist in the server lib directory, or
        // FileNotFoundException is thrown.
        File pkgDir = resources.getPackageDir(pkg);
        if (javaFileEncoding == null) {
            // watt.server.java.unicode set to "true" makes the template write UTF-16 sources,
            // which isUnicode later sends to the Unicode compile group.
            String s = System.getProperty("watt.server.java.unicode");
            if (s != null && s.equalsIgnoreCase("true"))
                javaFileEncoding = "Unicode";
            else
                javaFileEncoding = EncUtil.getFileEncoding();
        }
        File tmplDir = resources.getLibDir();
        File tmpl = resources.getLibFile("jcode.tmpl");
        if (!tmpl.exists())
            throw new FileNotFoundException(tmpl.toString());

        Reporter r = new Reporter(tmpl.getName(), tmplDir, javaFileEncoding);
        File source = resources.getNSNodeJavaSource(pkg, node);
        log(" writing class: "+trimToRoot(pkgDir, source));
        r.reportToFile(source, info.getValues());
    }


    public String getCompleteClasspath()
    {
        String[] pkgs = resources.getPackageList();
        StringBuffer sb = new StringBuffer(512);
        // Each package contributes its full getClassPath result, so the server and JVM entries
        // repeat once per package.
        for (String pkg : pkgs) {
            File srcDir = getPackageClassDir(pkg);
            sb.append(getClassPath(srcDir, false));
            sb.append(pathSeparator);
        }
        return sb.toString();
    }


    public void fragall(String pkg)
        throws IOException
    {
        // Frags every source regardless of timestamps. Node names come from relative paths:
        // "a/b/svc.java" becomes "a.b.svc.java", and dropping its last five characters gives
        // "a.b.svc".
        File srcDir = getPackageSourceDir(pkg);
        String[] javaFiles = getJavaFiles(srcDir, false);
        for (String javaFile : javaFiles) {
            String fm = trimToRoot(srcDir, javaFile);
            fm = fm.replace(File.separatorChar, '.');
            fm = fm.substring(0, fm.length() - 5);
            NSName node = NSName.create(fm);
            frag(pkg, node);
        }
    }

    // generate (all) the fragments for a node given its source code
    public void frag(String pkg, NSName node)
            throws IOException
        {
            // Parses the node's source into a ClassInfo and writes one fragment set per method.
            log("fragging --("+node+")--");
            // convert the source code to a ClassInfo object
            ClassInfo info = fragment(resources.getNSNodeJavaSource(pkg, node), node);
            // write the fragments out of the ClassInfo object
            writeFrags(info, pkg, node);
        }    
    
    /**
     * Writes all the output files associated with the ClassInfo object
     *
     * @param  info
     *         Contains the decomposed information about the service.
     *
     * @param  pkg
     *         The (service) package
     *
     * @param  node
     *         The service
     */
    public void writeFrags( ClassInfo info, String pkg, NSName node)
                throws IOException
    {
        // Each method gets a directory under the node directory holding java.frag and node.ndf;
        // class-level parts go to node.idf.
        File pkgDir = resources.getPackageDir(pkg);
        File nodeDir = resources.getNSNodeDir(pkg,node);

        XMLCoder coder = new XMLCoder();
        IDataBinCoder binCoder = new IDataBinCoder();
        MethodInfo[] method = info.getMethods();
        // vToM returns null for a source with no method markers, so nothing is written in that
        // case, not even node.idf.
        if( method == null ) return;

        for( int i = 0; i < method.length; i++ )
        {
            File outDir = new File( nodeDir, method[i].getName() );

            if( !outDir.exists() )
                outDir.mkdirs();

            // put the java fragment away with its service name
            File outFile = new File( outDir, "java.frag" );
            log(" writing frag: "+trimToRoot(pkgDir, outFile));
            coder.writeToFile( outFile, method[i].getValues() );

            // The node file or the node table row should be generated
            boolean nodeFileExists = false;
            File nodeFile = new File( outDir, "node.ndf" );
            File binFile = new File(outDir, "node.bin");
            NodeInfo ni;
            // A missing node.ndf starts from a java/unknown service type. An existing one is
            // loaded so that settings not taken from the source are kept.
            if( !nodeFile.exists() )
            {
                ni = new NodeInfo( NSServiceType.create( "java", "unknown"), pkg );
            }
            else
            {
                nodeFileExists = true;

                /**
                 * If a node.bin file is present the node file is read with the
                 * binary coder, otherwise it is read as xml.
                 */
                try {
                    Values val = null;
                    // node.bin acts only as a marker: when present, node.ndf itself is read and
                    // written with the binary coder instead of XML.
                    if( binFile.exists() ) {
                        val = Values.use( binCoder.readFromFile(nodeFile) );
                    }
                    else{
                        val = coder.readFromFile(nodeFile);
                    }
                    ni = new NodeInfo( val, pkg );
                }
                catch (RuntimeException t) {
                    log("Exception " + t + ", processing " + nodeFile);
                    throw t;
                }
            }
            // A method with a signature always rewrites node.ndf unless the file is read-only,
            // which is logged and skipped. Without a signature, an existing node.ndf is left
            // untouched and only a missing one is created.
            if( method[i].getSignature() != null ) {
                if( nodeFile.exists() && ! nodeFile.canWrite() ) {
                    log("\n\n!!!!! ERROR!!!!  file '" + trimToRoot(outDir,"node.ndf") +
                        "' is supposed to be rebuilt, but is not-writable.\n" +
                        "     Check method '" + method[i].getName() +
                        "' in file " + pkg + ":" +
                        trimToRoot(pkgDir, outFile) +
                        "\n     (If the node.ndf file is checked in on purpose, make sure the java code" +
                        "      does NOT have a signature defined)\n\n" );
                    continue;
                }
                ni.setSignature( method[i].getSignature() );
            } else if( nodeFileExists )
                continue;

            // set the specification if one exists
            if (method[i].getSpecification() != null)
                ni.setSpecification(NSName.create(method[i].getSpecification()));

            // set the statelessness of the service
            if (method[i].isStateless())
                ni.setStateless(true);
           
            // set the service subtype if it is not 'default'
            if( method[i].getServiceSubtype() != null )
                ni.getServiceType().setSubtype( method[i].getServiceSubtype() );

            // set the service sigtype if one exists
            if( method[i].getServiceSigtype() != null )
                ni.setServiceSigtype( method[i].getServiceSigtype() );

            // all nodes get an audit level of 0
            ni.setAuditLevel(0);
            try {
                if( binFile.exists() ) {
                    binCoder.writeToFile(nodeFile, ni.getNodeValues());
                }
                else{
                    coder.writeToFile(nodeFile, ni.getNodeValues());
                }
            }
            catch (RuntimeException t) {
                log("Exception " + t + ", writing " + nodeFile);
                throw t;
            }
        }

        // These four parts are non-null only when the source had them, because vToS turns empty
        // lists into null; only then is node.idf written.
        if( info.getShared() != null ||
            info.getImports() != null ||
            info.getExtend() != null ||
            info.getImpls() != null )
        {
            File nodeInfo = null;
            if( !nodeDir.exists() )
                nodeDir.mkdirs();

            nodeInfo = new File( nodeDir, "node.idf" );
            Values nodeValues = (Values)info.getNodeValues();
            try {
                coder.writeToFile( nodeInfo, nodeValues );
            }
            catch (RuntimeException t) {
                log("Exception " + t + ", writing " + nodeInfo);
                throw t;
            }
        }
    }  
    

    // generate the ClassInfo object from the fragment files for a given node
    public ClassInfo composite(String pkg, NSName node)
        throws IOException
    {
        // Walks the method directories of the interface and needs both node.ndf and java.frag in a
        // directory before using it. Signature, specification, subtype, sigtype and statelessness
        // are copied from node.ndf into each MethodInfo.
        File pkgDir = resources.getPackageDir(pkg);
        XMLCoder coder = new XMLCoder();
        File    nodeDir = node.getInterfaceDir(new File(pkgDir, "ns"));

        String[] dirs = nodeDir.list();

        List<MethodInfo> methods = new Vector<MethodInfo>(11);
        List<String> imports = new Vector<String>(11);

        for (int i = 0; i < dirs.length; i++)
        {
            File dir = new File( nodeDir, dirs[i] );
            if( dir.isDirectory() )
            {
                // As in writeFrags, node.bin only chooses the binary coder for reading node.ndf.
                File ndfFile  = new File( dir, "node.ndf"  );
                File binFile  = new File( dir, "node.bin"  );
                if( ! ndfFile.exists() ) continue;
                File frag = new File( dir, "java.frag" );
                if( ! frag.exists() ) continue;

                log(" composite: "+trimToRoot(pkgDir, frag));
                MethodInfo mi = new MethodInfo( coder.readFromFile( frag ) );
                mi.setEncodeUtf8(true);
                Values ndf = null;
                /**
                 * If a node.bin file is present the node file is read with the
                 * binary coder, otherwise it is read as xml.
                 */
                 if( binFile.exists() ) {
                        IDataBinCoder binCoder = new IDataBinCoder();
                        ndf = Values.use( binCoder.readFromFile(ndfFile));
                }
                else {
                    ndf = coder.readFromFile( ndfFile );
                }

                // add signature to MethodInfo
                mi.setSignature(NSSignature.create(Namespace.current(),  ndf.getValues("svc_sig") ));
                // add specification to MethodInfo
                mi.setSpecification(ndf.getString("svc_spec"));
                // add subtype to MethodInfo
                String subStr = ndf.getString("svc_subtype");
                // "default" leaves the subtype unset. A missing svc_sigtype becomes "java 3.0",
                // and "unknown" leaves the sigtype unset, matching what writeFrags would not
                // store.
                if (!subStr.equals("default"))
                        mi.setServiceSubtype(subStr);
                String sigStr = ndf.getString("svc_sigtype");
                if (sigStr == null) {
                    mi.setServiceSigtype("java 3.0");
                } else {
                    if (!sigStr.equals("unknown"))
                        mi.setServiceSigtype(sigStr);
                }
                // add stateless to MethodInfo
                String stStr = ndf.getString("stateless");
                if ((stStr != null) && (stStr.equalsIgnoreCase("yes")))
                    mi.setStateless(true);
                mi.padBody(); // trim leading/trailing blank lines

                methods.add(mi);
                // Imports are merged across methods without duplicates, keeping first-seen order.
                String imp[] = mi.getImports();
                if (imp == null)
                    continue;
                for (int x = 0; x < imp.length; x++)
                {
                    if (!imports.contains(imp[x]))
                        imports.add(imp[x]);
                }
            }
        }
        String extend = null;
        String shared = null;
        List<String> impls    = new Vector<String>();
        // The Java package is the interface name without its last segment: a.b.svc gives a.b, and
        // a name with no dot gives null.
        String cName   = node.getNodeName().toString();
        String pkgName = node.getInterfaceName().toString();
        int    idx     = pkgName.lastIndexOf('.');
        if (idx < 0)
            pkgName = null;
        else
            pkgName = pkgName.substring(0, idx);
        ClassInfo info = new ClassInfo(cName, pkgName, vToS(imports), extend, vToS(impls), shared, vToM(methods));
        info.setEncodeUtf8(true);
        File nodeInfo = new File( nodeDir, "node.idf" );
        if (nodeInfo.exists()) {
            // Values stored in node.idf (shared code, imports, extends, implements) are copied
            // over the computed ones.
            info = new ClassInfo(info.getValues().copyFrom(coder.readFromFile(nodeInfo)));
            info.setEncodeUtf8(true);
        }
        info.padShared(); // trim leading/trailing blank lines
        return info;
    }
    
    
    /**
     * Creates a ClassInfo object from a node source file
     *
     * @param  file source code
     * @return ClassInfo object
     */
    public ClassInfo fragment(File file, NSName node)
            throws IOException
    {
        // Reads the file line by line in the platform file encoding. Each line is checked in turn
        // for an import block, a method block or a shared block, which are consumed up to their
        // end markers; any other line is only checked for extends and implements clauses. IS
        // markers and older B2B markers are treated alike.
        if (!file.exists())
            throw new FileNotFoundException(file.getCanonicalPath());
        List<String> imports = new Vector<String>(11);
        List<MethodInfo> methods     = new Vector<MethodInfo>(11);
        List<String> impls   = new Vector<String>( 5);
        String extend  = null;
        String shared  = null;
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), EncUtil.getFileEncoding());
        BufferedReader reader = new BufferedReader(isr);
    
        // main parse loop
        String line;
        // A missing end marker makes the inner loops run to end of file, after which this loop
        // also stops.
        while ((line = nextLine(reader)) != null) {
            int idx;
            // Locate the start of the import information
            if ((idx = line.indexOf(IMPORT_START)) < 0 && 
                (idx = line.indexOf(OLD_IMPORT_START)) < 0)
            {
                // Locate the start of a method definition
                if ((idx = line.indexOf(METHOD_START)) < 0 && 
                    (idx = line.indexOf(OLD_METHOD_START)) < 0)
                {
                    if ((idx = line.indexOf(SHARED_START)) >= 0 ||
                        (idx = line.indexOf(OLD_SHARED_START)) >= 0)
                    {
                        StringBuffer share = new StringBuffer( 80 );
                        // cycle through to the end of the shared definition
                        while ((line = nextLine(reader)) != null &&
                               (line.indexOf(SHARED_END) < 0 && line.indexOf(OLD_SHARED_END) < 0))
                        {
                            share.append(line + EOLN);
                        }
                        shared = Text.unindent(share.toString());
                    } else {
                        // Malformed extends or implements lines are ignored through the two empty
                        // catches rather than failing the whole parse.
                        try {
                            // Locate the extends definition
                            if ((idx = line.indexOf("extends")) >= 0) {
                                // Skips "extends" and the space after it. "class svc extends Base
                                // implements X {" gives extend "Base".
                                StringTokenizer st = new StringTokenizer(line.substring(idx + 8), " ");
                                extend = st.nextToken();
                            }
                            // Locate Implememts definitions
                            if ((idx = line.indexOf("implements")) >= 0) {
                                StringParser sp = new StringParser(line.substring(idx + 11), ", ", "", false);
                                while (sp.hasMoreTokens()) {
                                    // Tokens beginning with "{", such as the class body brace, are
                                    // not taken as interface names.
                                    String tok = sp.nextToken().trim();
                                    // if token contains '{' -- don't include
                                    if ((tok.length() > 0) && !(tok.startsWith("{")))
                                        impls.add(tok);
                                }
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                        } catch (NoSuchElementException ee) {
                        }
                    }
                    continue;
                }
                // The method name lies between the first '(' after the marker and the next ')':
                // "// --- <<IS-START(getData)>> ---" gives "getData".
                int ns = line.indexOf('(', idx);
                int ne = line.indexOf(')', ns);
                String methodName = line.substring(ns + 1, ne);

                StringBuffer    method = new StringBuffer( 80 );
                String spec = null;
                boolean stateless = false;
                String subtype = null;
                String sigtype = null;
                // The signature starts with no records; recIn stays true until the first output
                // field line, so field lines before it build the input record.
                NSSignature sig = new NSSignature( (NSRecord)null, (NSRecord)null );
                boolean recIn = true; // Signature reference

                // create an empty rstack
                rStack stack = new rStack();

                // skip to end of method information
                while( (line = nextLine(reader )) != null &&
                       ( line.indexOf(METHOD_END) < 0 && line.indexOf(OLD_METHOD_END) < 0 ) )
                {
                    // Each body line is either an input or output field line, which feeds the
                    // record stack, a marker line that is recorded and dropped, or ordinary code
                    // that is kept.
                    boolean irf   = false;
                    // set for marker lines that are not copied into the method body
                    boolean skip  = false;

                    // The first input field line resets the stack to a fresh root record named
                    // after the method, with "Input" added unless keepServicename is set.
                    if( line.indexOf( FIELD_INPUT ) >= 0 )
                    {
                        // Record fragment
                        irf  = true;
                        if( stack.top() == null )
                        {
                            if( stack.top() != null )
                                sig.setOutput( stack.root() );
                            stack.removeAllElements();
                            if (keepServicename)
                                stack.push( new NSRecord(null, methodName, 0) );
                            else
                                stack.push( new NSRecord(null, methodName+"Input", 0) );
                        }
                    }
                    else
                    {
                        if( line.indexOf( FIELD_OUTPUT ) >= 0 )
                        {
                            // output fragment
                            irf  = true;
                            // The first output field line stores the input root in the signature
                            // and restarts the stack with an output root record.
                            if( recIn || stack.top() == null )
                            {
                                if( recIn )
                                    sig.setInput( stack.root() );
                                recIn = false;
                                stack.removeAllElements();
                                if (keepServicename)
                                    stack.push( new NSRecord(null, methodName, 0) );
                                else
                                    stack.push( new NSRecord(null, methodName+"Output", 0) );
                            }
                        }
                        else
                        {
                            if( (idx = line.indexOf( SPEC_POINTER )) >= 0 )
                            {
                                // Attach the NSNode specification pointer
                                skip = true;
                                spec = line.substring(idx + SPEC_POINTER.length());
                            }
                            else
                            if( (idx = line.indexOf( STATELESS )) >= 0 )
                            {
                                // Attach the NSNode statelessness
                                skip = true;
                                stateless = true;
                            }
                            else
                            if( (idx = line.indexOf( SUBTYPE )) >= 0 )
                            {
                                // Attach the NSNode servicetype
                                skip = true;
                                subtype = line.substring( idx + SUBTYPE.length() );
                            }
                        }
                    }
                    // A sigtype marker is checked on every line, separately from the other
                    // markers.
                    if( (idx = line.indexOf( SIGTYPE )) >= 0 )
                    {
                        // Attach the NSNode sigtype
                        skip = true;
                        sigtype = line.substring( idx + SIGTYPE.length() );
                    }

                    if( irf )
                    {
                        // extract all the field information from this line
                        ParsedField pf = parseField( line );
                        // Lines that do not parse as fields are dropped. A field more than one
                        // level deeper than the current record has no parent on the stack, so it
                        // is skipped too.
                        if( pf == null )
                            continue;

                        // skip fields nested deeper than the current record
                        if( pf.indent > stack.size() )
                            continue;

                        // clean the stack up, so that it is the proper size
                        while((pf.indent < stack.size()) )
                            stack.pop();

                        // push it onto the stack if it is a record
                        if( pf.field instanceof NSRecord )
                        {
                            stack.top().addField( pf.field );
                            stack.push( (NSRecord)pf.field );
                        }
                        else
                            stack.top().addField( pf.field );
                        continue;
                    }

                    // marker lines are not part of the method body
                    if (skip) {
                        continue;
                    }

                    // An ordinary line after field lines stores the root record as input or output
                    // and pops one level; later lines repeat this until the stack is empty.
                    if( stack.top() != null )
                    {
                        if( recIn )
                            sig.setInput(  stack.root() );
                        else
                            sig.setOutput( stack.root());
                        stack.pop();
                    }

                    // Keep this line
                    method.append(line + EOLN);
                }

                // The body is unindented as a block. A signature is attached only if at least one
                // input or output root was recorded.
                String umethod = Text.unindent(method.toString());
                MethodInfo methodInfo = new MethodInfo(methodName, umethod, null);
                methodInfo.setEncodeUtf8(true); 
                if( spec != null ) methodInfo.setSpecification( spec );
                if( stateless ) methodInfo.setStateless( stateless );
                if( subtype != null ) methodInfo.setServiceSubtype( subtype );
                if( sigtype != null ) methodInfo.setServiceSigtype( sigtype );
                if( sig.getInput() != null ||
                    sig.getOutput() != null )
                {
                    methodInfo.setSignature( sig );
                }
                methods.add(methodInfo);
                continue;
            }
            // All of the lines upto the end of the imports is an import
            while ((line = nextLine(reader)) != null &&
                   ((line.indexOf(IMPORT_END) < 0)  && (line.indexOf(OLD_IMPORT_END) < 0)   ))
            {
                // Strips the trailing semicolon and the "import " keyword: "import
                // java.util.List;" becomes "java.util.List". Blank lines are dropped.
                if ((idx = line.indexOf(';')) > 0 )
                    line = line.substring(0, idx);
                if ((idx = line.indexOf("import ")) >= 0)
                    line = line.substring(idx + 7);
            if ( line.trim().length() > 0 )
                    imports.add(line);
            }
        }
        reader.close();
        String cName = node.getNodeName().toString();
        // Unlike composite, which derives the package from the interface name, the package given
        // here is the interface name followed by the node name.
        String pkgName = node.getInterfaceName() + "." + node.getNodeName();
        ClassInfo info = new ClassInfo(cName, pkgName,
                                vToS(imports), extend,
                                vToS(impls) , shared,
                                vToM(methods));
        info.setEncodeUtf8(true);
        return info;
    }



    // local class for holding a stack of record fields
    class rStack extends Stack<NSRecord>
    {
        /**
         * The stack holds the chain of open records from the method's root record to the one now
         * receiving fields; top gives null rather than throwing on an empty stack.
         */
        public NSRecord top()
        {
            return isEmpty() ? null : (NSRecord)super.peek();
        }

        public NSRecord root()
        {
            // The bottom element is the method's root Input or Output record that goes into the
            // signature.
            return isEmpty() ? null : (NSRecord)super.elementAt( 0 );
        }
    }

    
    // information gleened from a parsed input/output field
    class ParsedField {
        /**
         * One-based nesting depth, compared with the record stack's size to find the field's
         * parent.
         */
        int indent = 0;
        NSField field;

        ParsedField(int indent, NSField field)
        {
            this.indent  = indent;
            this.field   = field;
        }
    }

    // Generate an NSField object from a source code field definition
    ParsedField parseField(String line)
    {
        // Parses a line such as "// [i] - field:0:optional name opts{a,b} hints[{k,v}]". Dashes
        // after "] " give the depth; "- " yields indent 1, returned as 2. The first token must
        // split on ':' into type, dimension and optional flag, and the next token is the name. A
        // recref also needs its target name. Lines missing these parts give null, and a
        // non-numeric dimension throws NumberFormatException.
        int            indent = 0;
        boolean           userEdit = false;
        // Locate the variable substring
        int idx = line.indexOf( "] " );
        if( idx < 0 )
            return null;
        idx += 2;
        // set the indentation level
        if (line.charAt(idx) == '-') {
            int idx2 = line.indexOf(' ', idx);
            if (idx2 < 0)
                return null;
            indent = idx2 - idx;
            idx    = idx2 + 1;
        }

        line.substring( idx ).trim();
        String opts = null;
        String optsMask = "opts{";
        // "opts{" is looked for first, then " {". eol marks where the type and name tokens end,
        // and the options run to the next '}'.
        int eol = line.indexOf( optsMask, idx );
        boolean optsFound = false;
        if (eol < 0) {
            // Looked for optsMask but did not find it. Check the
            // options mask " {"
                optsMask = " {";
                eol = line.indexOf( optsMask, idx );
                if (eol < 0) {
                        // We did not find it search the whole line for "hints"
                    eol = line.length();
                } else {
                    // Found the options string 
                    optsFound = true;
                }
            
        } else {
                // We found the options string 
            optsFound = true;
        }
        if (optsFound) {
            // We found the options string we search for the closing '}'
            int eoo = line.indexOf( '}', eol );
            if (eoo >= 0) {
                opts = line.substring( eol + optsMask.length(), eoo );
                // A line ending in "*" marks the options or hints as user editable.
                if (line.endsWith("*")) {
                // string options is user editable
                userEdit = true;
            }
        }
        }
        String uhints = null;
        int eoh = line.indexOf( "hints[", idx );
        if( eoh >= 0 ) {

            int eohe = line.indexOf( ']', eoh );
            if( eohe >= 0 ) {
                uhints = line.substring( eoh + "hints[".length(), eohe );
                if (line.endsWith("*")) {
                    // hints is user editable
                    userEdit = true;
                }
            }

            // Hints come after the tokens, so eol is moved back before "hints[" to keep them out
            // of the tokenizer.
            eol = eoh-1;
        }

        StringTokenizer st = new StringTokenizer(line.substring(idx, eol ));
        if( st.countTokens() < 2 )
            return null;
        // Grab the type and general information
        StringTokenizer fd = new StringTokenizer(st.nextToken(), ":");
        if (fd.countTokens() < 3)
            return null;
        // What generic type of field is this?
        String type = fd.nextToken().toLowerCase();
        boolean isfield = type.startsWith("field");
        boolean isobject = type.startsWith("object");
        boolean isrecref = type.startsWith("recref");
        // Get the field dimension
        int fdim = Integer.parseInt(fd.nextToken());
        // Is this field optional?
        boolean fopt = fd.nextToken().toLowerCase().startsWith("opt");
        // Get the field name
        String fname = st.nextToken();
        NSField field;
        // field and object become NSField with different type codes, recref becomes a reference to
        // a record named by the following token, and any other type becomes a nested NSRecord.
        if (isfield)
            field = new NSField(null, fname, 1, fdim);
        else
            if (isobject)
                field = new NSField(null, fname, 3, fdim);
            else
                if (isrecref)
                {
                    if (!st.hasMoreTokens())
                        return null;
                    String nm = st.nextToken();
                    NSRecord rec = new NSRecord(null, null, 0);
                    rec.setNSName(NSName.create(nm));
                    field = new NSRecordRef(null, fname, rec, fdim);
                }
                else
                    field = new NSRecord(null, fname, fdim);
        field.setOptional(fopt);
        // Options and hints are applied only to plain fields, and blank option entries are
        // dropped.
        if (opts != null && isfield) {
            StringParser sp = new StringParser(opts, ", ", "\"", false);
            List<String> v = new Vector<String>();
            while (sp.hasMoreTokens())
            {
                String e = sp.nextToken();
                if (e != null && e.trim().length() > 0)
                    v.add(e);
            }
            if (v.size() > 0) {
                String[] s = (String[])v.toArray(new String[v.size()]);
                if (userEdit) {
                    Values hints = field.getHints();
                    if (hints == null) {
                        hints = new Values();
                        field.setHints(hints);
                    }
                    hints.put("field_usereditable", String.valueOf(true));
                }
                field.setStringOptions( s );
            }
        }
        if( uhints != null && isfield )
        {
            // hints[{a,b},{c,d}] splits on braces into "a,b", "," and "c,d", giving a=b and c=d.
            // An element without a comma makes nextElement throw NoSuchElementException.
            StringTokenizer kv = new StringTokenizer( uhints, "{}" );
            Values hints = field.getHints();
            if( hints == null )
            {
                hints = new Values();
                field.setHints( hints );
            }
            while( kv.hasMoreElements() )
            {
                String kvele = (String)kv.nextElement();
                if( kvele.equals( "," ) )
                    continue;
                StringTokenizer ele = new StringTokenizer( kvele, "," );
                String key = (String)ele.nextElement();
                String val = (String)ele.nextElement();
                hints.put( key, val );
            }
        }
        return new ParsedField(indent + 1, field);
    }

    static String trimToRoot(File pkgDir, File name)
        throws IOException
    {
        // Returns the path relative to the canonical root, for log messages.
        return trimToRoot(pkgDir, name.getCanonicalPath());
    }


    static String trimToRoot(File pkgDir, String name)
        throws IOException
    {
        // When the name is longer than the root, the root length plus one separator character is
        // dropped: root /p/P/code/source and name /p/P/code/source/a/svc.java give "a/svc.java".
        // The prefix itself is not compared.
        String pp = pkgDir.getCanonicalPath();
        return (pp.length() < name.length())
            ? name.substring(pp.length()+1)
            : name;
    }


    /**
     * Serves only as a holder for a node's service values while writeFrags edits and saves them;
     * both invoke methods return null.
     */
    class NodeInfo extends BaseService
    {
        public NodeInfo(NSServiceType implType, String pkg)
        {
            super(null, implType, pkg);
        }

        public NodeInfo(Values val, String pkg)
        {
            super(val, pkg);
        }

        public Values baseInvoke(Values pipe)
        {
            return null;
        }

        public IData baseInvoke(IData pipe)
        {
            return null;
        }

        protected File getTemplateDir()
        {
            File tmplDir = super.getTemplateDir();
            // Falls back to the package's template directory when the base class has none and a
            // package name is set.
            if( tmplDir == null && gPackageName != null )
                tmplDir = NodeUtil.this.resources.getPackageTemplateDir(gPackageName);
            return tmplDir;
        }
    }


    // line end constant
    static final String
        EOLN = System.getProperty( "line.separator" );

    // Constants for parsing MethodInfo source
    static final String OLD_IMPORT_START = "// --- <<B2B-START-IMPORTS>> ---",
                    OLD_IMPORT_END = "// --- <<B2B-END-IMPORTS>> ---",
                    OLD_METHOD_START = "// --- <<B2B-START(",
                    OLD_METHOD_END = "// --- <<B2B-END>> ---",
                    OLD_SHARED_START = "// --- <<B2B-START-SHARED>> ---",
                    OLD_SHARED_END = "// --- <<B2B-END-SHARED>> ---";
                    
    /**
     * Marker comments that fragment looks for in service sources. The older B2B variants above are
     * accepted the same way, and field and annotation markers keep their trailing space or name as
     * part of the match.
     */
    static final String IMPORT_START = "// --- <<IS-START-IMPORTS>> ---",
                    IMPORT_END = "// --- <<IS-END-IMPORTS>> ---",
                    METHOD_START = "// --- <<IS-START(",
                    METHOD_END = "// --- <<IS-END>> ---",
                    SHARED_START = "// --- <<IS-START-SHARED>> ---",
                    SHARED_END = "// --- <<IS-END-SHARED>> ---",
                    FIELD_INPUT = "// [i] ", FIELD_OUTPUT = "// [o] ",
                    SPEC_POINTER = "// @specification ", SUBTYPE = "// @subtype ", SIGTYPE = "// @sigtype ", 
                    STATELESS = "// @stateless";

    String nextLine(BufferedReader reader) throws IOException
    {
        // Kept as a separate method so the parse loops have one place that reads lines.
        return reader.readLine();
    }


    String[] vToS(List<String> list)
    {
        // Empty lists become null, which ClassInfo and the null checks in writeFrags treat as
        // absent.
        return list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }


    MethodInfo[] vToM(List<MethodInfo> list)
    {
        // Returns null for no methods; otherwise the methods are sorted in the order MethodInfo
        // defines through Sortable.
        if (list.isEmpty())
            return null;
        MethodInfo[] x = (MethodInfo[])list.toArray(new MethodInfo[list.size()]);
        return (MethodInfo[])QuickSort.sort((Sortable[])x);
    }

    
    /**
     * To concatenate two classpaths and remove the duplicate jars
     * 
     * @param path1
     * @param path2
     * @return concatenated path
     */
    static String concatClasspaths(String path1, String path2)
    {
        // Splits both paths on the platform separator and keeps the first occurrence of each
        // entry. On Unix, "a.jar:b.jar" and "b.jar:c.jar" give "a.jar:b.jar:c.jar:", always with a
        // trailing separator.
        Set<String> cpset = new LinkedHashSet<String>();
        for (String path : new String[] { path1, path2 }) {
            cpset.addAll(Arrays.asList(path.split(pathSeparator)));
        }
        return CollectionExt.join(pathSeparator, cpset) + pathSeparator;
    }
}
