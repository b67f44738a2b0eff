package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/*
 * Class loader for use with packages.
 *
 * This is a package friendly enhancement of the ClassLoader whereby some
 * of the class loading logic is altered to allow for per package class loaders.
 */
public class PackageClassLoader extends ServerClassLoader
{
    // The packages that this thread is searching the dependencies of, each with the class name.
    private static final ThreadLocal<Set<String>> searching = ThreadLocal.withInitial(HashSet::new);

    public PackageClassLoader(String pkg)
    {
        super(pkg);
    }


    protected Class loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException
    {

        //If the class is being loaded from the java.* namespace then load
        //the class using the system classloader.
        if ( name.indexOf("java.") == 0)
            return getSystemClassLoader().loadClass(name);

        //try package loader
        try
        {
            return loadClassInPackage(name, resolve);
        }
        catch ( ClassNotFoundException ec )
        {
            Class c = null;
            try
            {
                c = myLoader.loadClass( name );
                return c;
            }
            catch ( Exception e )
            {
                throw new ClassNotFoundException( e.getMessage() );
            }
        }
    }




    public synchronized Class loadClassInPackage(String name, boolean resolve) throws ClassNotFoundException
    {


        // Check if the class has already been loaded
        Class clazz = findLoadedClass(name);
        if (clazz != null)
        {
            return clazz;
        }


        // Check if the class should be cached
        if (cachePackageClasses && !cachePackageClassesDone)
        {
            cachePackageClasses();
        }


        clazz = findClass(name);


        if (resolve)
        {
            resolveClass(clazz);
        }

        return clazz;
    }


    /**
     * Look in dependencies for this class.
     */
    protected Class findClassInDepChain(String name) throws ClassNotFoundException
    {
  // when bootstrapping the server, pkg is not set. In this case we want to
  // search all imported packages because we haven't loaded the Manifest.
  // once the Manifest is loaded then use the required packages list.

  if (pkg != null)
  {
      // A package met again while it searches its dependencies for the name is in a dependency
      // cycle, and the search ends there.
      String searchKey = pkg + "/" + name;
      if (!searching.get().add(searchKey))
          throw new ClassNotFoundException(name);
      try
      {
      Package p = PackageManager.getPackage(pkg);
      Manifest m = p.getManifest();
      if (m == null)
          throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package " + pkg + " not found.");

      String[] depends = m.getRequiredPackageNames();
      if (depends != null)
      {
    for (int i = 0; i < depends.length; i++)
    {

        if ( PackageManager.isEnabled(depends[i]) )
        {
      ServerClassLoader loader = (ServerClassLoader)pkgs.get(depends[i]);
      if (loader != null)
      {
          try
          {
            if(loader instanceof PackageClassLoader)
            {
                PackageClassLoader pcl = (PackageClassLoader) loader;
                return pcl.loadClassInPackage(name, false);
            }
            else
            {
                return loader.loadClass(name);
            }
          }
          catch (ClassNotFoundException e)
          {
            // do nothing;
          }
      }
        }
    }
      }
      }
      finally
      {
          searching.get().remove(searchKey);
      }
  }
  else
  {

          // bootstrap case
          Enumeration en = pkgs.keys();
          // During bootstrap every enabled registered loader except this one is tried, in the
          // order of the table's keys.
          while (en.hasMoreElements())
          {
              String pkgName = (String) en.nextElement();
              if ( PackageManager.isEnabled(pkgName) )
              {
                  ServerClassLoader loader = (ServerClassLoader)pkgs.get(pkgName);
                  if (loader != null && loader!=this)
                    try
                    {
                      if(loader instanceof PackageClassLoader)
                      {
                          PackageClassLoader pcl = (PackageClassLoader) loader;
                          return pcl.loadClassInPackage(name, false);
                      }
                      else
                          return loader.loadClass(name);
                    }
                    catch (ClassNotFoundException e)
                    {
                      // do nothing;
                    }
              }
          }

      }

          //We have checked all of the classpath... time to bail.
      throw new ClassNotFoundException(name);
 }

    public URL getResource(String name)
    {
        URL url;

        // Resources from this package take precedence; the parent search runs only when none is
        // found here.
        if((url = findResource(name)) == null)
            url = super.getResource( name );
        return(url);

    }//end getResource(...)

    public Enumeration<URL> getResources (String name) throws IOException
    {
        Enumeration<URL> urls;

        if((urls = findResources(name)) == null)
            urls = super.getResources( name );
        
        if (isDebug()) {
        	log("Package classLoader :: " + urls.toString() + " For name :: " + name);
        }
        return(urls);

    }//end getResources(...)

}
