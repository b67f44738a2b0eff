/*
 * Links a descriptor's base path to a server URL alias that targets "rad/" plus the descriptor's
 * full name. The alias is the base path without its first character, and an empty or "/" base path
 * needs no alias. Lookups read the existing alias through URLAliasAdmin and compare its default
 * target, and creation goes through the server's addAlias service.
 */
package com.zallador.is.rest;

import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

public class URLAliasUtil {

	
	/**
	 * Returns false without changing anything when the alias already points elsewhere; otherwise
	 * returns true once the alias exists with the right target. For example, basePath "/orders"
	 * and fullName "a.b:api" give alias "orders" and target "rad/a.b:api", which is created if no
	 * alias "orders" exists.
	 */
	public static boolean addUrlAlias(String basePath, String fullName, String pkgName) throws ServiceException, SwaggerBuilderException {
		if(aliasWithDifferentNSNameExists(basePath,fullName)){
			return false;
		}
		
		if (Strings.isEmpty(basePath) || basePath.equals("/")) {
			return true;
		}

		String alias = basePath.substring(1);
		String urlPath = "rad/" + fullName;

		if(alias.equals(urlPath)) {
			return true;
		}

		UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
		if(urlAlias != null) {
			String targetPath = urlAlias.getDefaultTargetUrlPath();
			if(urlPath.equals(targetPath)) {
				return true;
			}
			throw new ServiceException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.38", basePath.substring(1)));
		} else {
				createURLAlias(basePath.substring(1), "rad/" + fullName, pkgName);
				return true;
		}
	}
	
	

	/**
	 * Both checks return false for an empty or "/" base path and when no alias exists, so false
	 * from one does not imply true from the other.
	 */
	public static boolean aliasWithDifferentNSNameExists(String basePath, String nsName){
		if (Strings.isEmpty(basePath) || basePath.equals("/")) {
			return false;
		}

		String alias = basePath.substring(1);
		String urlPath = "rad/" + nsName;

		UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
		if(urlAlias != null) {
			String targetPath = urlAlias.getDefaultTargetUrlPath();
			if(urlPath.equals(targetPath)) {
				return false;
			} 
			return true;
		} else {
			return false;
		} 
	}
	

	public static boolean aliasWithSameNSNameExists(String basePath, String nsName){
		if (Strings.isEmpty(basePath) || basePath.equals("/")) {
			return false;
		}

		String alias = basePath.substring(1);
		String urlPath = "rad/" + nsName;

		UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
		if(urlAlias != null) {
			String targetPath = urlAlias.getDefaultTargetUrlPath();
			if(urlPath.equals(targetPath)) {
				return true;
			} 
			return false;
		} else {
			return false;
		} 
	}	

	private static void createURLAlias(String alias, String urlPath, String pkgName) throws SwaggerBuilderException {
		IDataMap map = new IDataMap();
		map.put("alias", alias);
		map.put("urlPath", urlPath);
		map.put("package", pkgName);
		IData output;
		try {
			// Invokes the addAlias service, then reads the alias back: if it is still missing, the
			// service's message is logged as an error, otherwise success is logged. Any exception
			// is logged and rethrown wrapped in SwaggerBuilderException.
			output = Service.doInvoke((NSName) NSName.create("wm.server.httpUrlAlias:addAlias"),
					(IData) map.getIData());
			String message = IDataUtil.getString(output.getCursor(), "message");
			UrlAlias aliasObj = URLAliasAdmin.getAlias(alias);
			if (aliasObj == null) {
				JournalLogger.logError(13, 166, alias, message);
			} else {
				JournalLogger.logInfo(21, 166, alias);
			}
		} catch (Exception e) {
			if (alias != null) {
				JournalLogger.logError(13, 166, alias, e.getMessage());
			}
			throw new SwaggerBuilderException(e);
		}
	}	
}
