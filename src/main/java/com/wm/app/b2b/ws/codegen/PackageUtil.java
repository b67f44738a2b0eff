/*
 * Gets or creates server packages and creates or deletes namespace folders, in each case by
 * calling server services through Service.doInvoke. The constants name the interfaces and services
 * these calls use.
 */
package com.wm.app.b2b.ws.codegen;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class PackageUtil 
{
	
	static final String PKG_IFC = "wm.server.packages";
	static final String PKG_CREATE_SVC = "packageCreate";
	static final String PKG_ACTVTE_SVC = "packageActivate";
	
	static final String NS_IFC = "wm.server.ns";
	static final String MAKE_NODE_SVC = "makeNode";
	static final String DELETE_NODE_SVC = "deleteNode";
	
	public static Package getPackage(String packageName) throws Exception
	{	
		// An existing package is returned as it is; only a missing one is created.
		Package pkg =  PackageManager.getPackage(packageName);
		if (pkg == null)
		{
			pkg = getNewPackage(packageName);
		}
		return pkg;
	}
	
	public static Package getNewPackage(String packageName) throws Exception
	{
		IData in = IDataFactory.create();
		IDataCursor inCursor = in.getCursor();
		IDataUtil.put(inCursor, "package", packageName);
		
		// The same pipeline, holding only the package name, is passed first to create and then to
		// activate, and the package is then read again from PackageManager.
		Service.doInvoke(PKG_IFC,PKG_CREATE_SVC, in);
		Service.doInvoke(PKG_IFC,PKG_ACTVTE_SVC, in);
		inCursor.destroy();
		
		Package pkg =  PackageManager.getPackage(packageName);
		return pkg;
		
	}
	
	public static void createFolder(NSName folderName, Package pkg) throws Exception
	{
		// The folder is modelled as an Interface in the given package, and its values form the
		// pipeline for makeNode; deleteFolder builds the same pipeline for deleteNode.
		Interface folder = new Interface(folderName);
		folder.setPackage(pkg);
		IData node = folder.getValues();
		Service.doInvoke(NS_IFC,MAKE_NODE_SVC, node);
		
	}
	
	public static void deleteFolder(NSName folderName, Package pkg) throws Exception
	{
		Interface folder = new Interface(folderName);
		folder.setPackage(pkg);
		IData node = folder.getValues();
		Service.doInvoke(NS_IFC,DELETE_NODE_SVC, node);
		
	}

}
