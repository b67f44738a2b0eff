/*
 * Assigns each release an increasing integer ordinal and reports the product's version and build
 * strings, taken from the Implementation-Version attribute in the manifest of the jar or class
 * directory this class was loaded from. The ordinal constants get their values from one shared
 * counter as the static initializers run in declaration order, and getInternalVersion reports the
 * newest one. getVersion, getMajorVersion and getBuild all go through getVersionBuild, which reads
 * the manifest again on every call and splits the attribute at its hyphen.
 * getImplementationVersion turns any failure to find or read the manifest into an empty string.
 */
package com.wm.app.b2b.server;

import java.net.URL;
import java.util.jar.Attributes;

public class Build
{
   /**
    * Static initializers run top to bottom, so each constant below gets one more than the one
    * above: EUPHRATES_VERSION is 1, THREE_FIVE_ONE_VERSION is 2, and VERSION_10_15 is 31. New
    * releases must be appended at the end, because inserting one in the middle shifts every later
    * value.
    */
   private static int versionNumber;
   public static final int EUPHRATES_VERSION   = ++versionNumber;
   public static final int THREE_FIVE_ONE_VERSION   = ++versionNumber;
   public static final int YARRA_VERSION       = ++versionNumber;
   public static final int NILE_VERSION        = ++versionNumber;
   public static final int UPDATE401_VERSION   = ++versionNumber;
   public static final int UPDATE402_VERSION   = ++versionNumber;
   public static final int CONGO_VERSION       = ++versionNumber;
   public static final int DANUBE_VERSION      = ++versionNumber;
   public static final int DANUBE_GA_VERSION   = ++versionNumber;
   public static final int ELBE_VERSION        = ++versionNumber;
   public static final int FUSION_VERSION      = ++versionNumber;
   /**
    * Though private, this still takes an ordinal; deleting it would lower every later constant by
    * one.
    */
   private static final int UNUSED_VERSION     = ++versionNumber;
   public static final int ION_VERSION         = ++versionNumber;
   public static final int JAEGERMEISTER_VERSION=++versionNumber;
   public static final int K_VERSION           = ++versionNumber;
   public static final int L_VERSION           = ++versionNumber;
   public static final int M_VERSION           = ++versionNumber;
   public static final int N_VERSION           = ++versionNumber;
   public static final int O_VERSION           = ++versionNumber;
   public static final int VERSION_9_9         = ++versionNumber;
   public static final int VERSION_9_10        = ++versionNumber;
   public static final int VERSION_9_12        = ++versionNumber;
   public static final int VERSION_10_0        = ++versionNumber;
   public static final int VERSION_10_1        = ++versionNumber;
   public static final int VERSION_10_2        = ++versionNumber;
   public static final int VERSION_10_3        = ++versionNumber;
   public static final int VERSION_10_4        = ++versionNumber;
   public static final int VERSION_10_5        = ++versionNumber;
   public static final int VERSION_10_7        = ++versionNumber;
   public static final int VERSION_10_11        = ++versionNumber;
   public static final int VERSION_10_15        = ++versionNumber;
   /**
    * This must be declared after the constant it copies, since static fields initialize in order;
    * with the list as shown its value is 31.
    */
   static final int internalVersion  = VERSION_10_15;     // set to current version

   public static String getMajorVersion()
   {
      // Keeps the text before the first dot, so "10.15.0" gives "10"; the version string needs at
      // least one dot for this substring to succeed.
      String ver = getVersion();
      return ver.substring(0, ver.indexOf('.')); // n.x.y returns n
   }
   
    
   // replaces the trailing number of the version part with 0
   public static String getVersion()
   {
      String ver = getVersionBuild(0);
      // For example "7.0.0.0.2" becomes "7.0.0.0.0"; a version with no trailing digits is returned
      // unchanged.
      return ver.replaceFirst("\\d+$", "0");
   }
   
   
   public static String getBuild()
   {
      return getVersionBuild(1);
   }

   private static String getVersionBuild(int verBldNumber)
   {
      // implVersion e.g. 2.0.0-045 or 7.0.0.0.2-069
      String impVer = getImplementationVersion();
      // The pattern removes the hyphen and any leading zeros of the build, so "2.0.0-045" splits
      // into "2.0.0" and "45". With no hyphen or with more than one, the length is not 2 and both
      // parts come back empty. "2.0.0-000" also yields a single element, because split discards
      // the trailing empty string.
      String[] verBld = impVer.split("\\-0*");
      return verBld.length == 2 ? verBld[verBldNumber] : "";
   }

   public static final int getInternalVersion()
   {
      return internalVersion;
   }

    /**
     * Fetch path to the JAR-file manifest (or class directory) from which this
     * class was loaded.
     * @return path to the JAR-file manifest; null if path cannot be found.
     */
   private static String getManifestPath() {
       Class<?> cls = Build.class;
       String clsName = cls.getSimpleName() + ".class";
       // The simple name resolves relative to this class's package, so the URL ends in
       // com/wm/app/b2b/server/Build.class inside its jar or directory.
       URL clsRes = cls.getResource(clsName);
       String clsPath = (clsRes == null) ? null : clsRes.toString();
       // The dots in the fully qualified name act as regex wildcards and so match the slashes of
       // the URL path. Anchored at the end, the whole package path is swapped for
       // META-INF/MANIFEST.MF at the root of the same jar or directory.
       return (clsPath == null) ? clsPath :
           clsPath.replaceFirst(cls.getName() + ".class$", "META-INF/MANIFEST.MF");
   }
   
    private static String getImplementationVersion()
    {
        String manifestPath = getManifestPath();
        if (manifestPath == null) {
            return "";
        }

        try {
            // Any failure here, such as a class directory with no manifest or an unreadable file,
            // falls to the catch and becomes an empty string.
            java.util.jar.Manifest manifest = new java.util.jar.Manifest(new URL(manifestPath).openStream());
            Attributes attrs = manifest.getMainAttributes();
            String implVersion = attrs.getValue("Implementation-Version");
            return implVersion == null ? "" : implVersion;
        } catch (Exception e) {
            return "";
        }
        
    }

  // !DO NOT ALLOW INSTANCES OF THIS CLASS TO BE CREATED
    private Build() {
        // Throwing, rather than only being private, also stops instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

}
