/*
 * An exception whose message is looked up by key in a resource bundle, optionally with
 * substitutions and a cause; every keyed constructor passes the same bundle name and class loader.
 */
package com.zallador.is.scaffolding.manifest;

import com.wm.resources.B2BServMsgBundle;
import com.wm.util.LocalizedException;

@SuppressWarnings("deprecation")
public class ManifestProcessingException extends LocalizedException
{	
	public static final String _bundleBaseName = "com.zallador.is.scaffolding.resources.ManifestProcessingMsgBundle";
	/**
	 * The bundle is found through this loader, so the named bundle must be visible to it.
	 */
	public static final ClassLoader _classLoader = B2BServMsgBundle.class.getClassLoader();
  
	public ManifestProcessingException()
	{
		super();
	}
  
	public ManifestProcessingException(String bundleKey)
	{
		super(_bundleBaseName, bundleKey, _classLoader);
	}
  
	public ManifestProcessingException(String bundleKey, String substitution)
	{
		super(_bundleBaseName, bundleKey, substitution, _classLoader);
	}
  
	public ManifestProcessingException(String bundleKey, Object[] substitutions)
	{
		super(_bundleBaseName, bundleKey, substitutions, _classLoader);
	}
    
  public ManifestProcessingException(String bundleKey, Throwable t, Object[] substitutions)
  {
    super(_bundleBaseName, bundleKey, t, substitutions, _classLoader);
  }
    
	/**
	 * This constructor and the no-argument one pass no bundle key.
	 */
	public ManifestProcessingException(Throwable t)
	{
		super(t);
	}
}
