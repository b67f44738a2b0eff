/*
 * Builds and rolls back Integration Server namespace assets (folders, document types, copies and
 * deletions) from swagger data held in a RestData, through a chain of builders linked by an
 * optional nested builder. Each public operation runs the nested builder first and then this
 * builder's own step. If either throws, the error is logged, the matching rollback runs across the
 * chain, and the error is rethrown. Before regeneration, existing nodes can be copied into a
 * backup folder and later restored into any live location left empty. Helpers turn swagger types
 * and formats into NSField settings and derive resource, folder and node names from paths, while
 * namespace changes go through the server's wm.server.ns services.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.text.Strings;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Generic builder to construct documentTypes, resources and services, based on input swagger json. It supports
 * rollback for all updates.
 *
 */
public abstract class GenericBuilder {

	/** Optional builder for this current builder's updates. If provided, also included in rollback */
	private GenericBuilder nestedBuilder;

	/**
	 * Derived in the constructor: folder "a.b" with RAD name "pets" gives assetFolder "a.b.pets_"
	 * and backupFolder "a.b.pets_.$backup".
	 */
	protected String backupFolder;
	protected String assetFolder;
	public static final String GENERATED_INPUT = "_generatedInput";
	public static final String GENERATED_RESPONSE = "_generatedResponse";
	public static final String UNNAMED_VARIABLE = "Untitled";
	public static final String RESPONSE_HEADERS = "headers";
	public static final String LOCK_REQUIRED = "LOCK_REQUIRED";
	public static final String UNLOCK_REQUIRED = "UNLOCK_REQUIRED";

	/** Folder where doctypes generated are placed */
	public static final String FOLDER_DOCTYPES = "docTypes";

	protected RestData restData;
	/**
	 * Once set, later rollbackRefresh calls on this instance skip rollbackRefreshSelf but still
	 * forward to the nested builder.
	 */
	private boolean rollbackCompleted = false;

	/** Folders used to back-up old swagger components before generating new ones */
	public static final String FOLDER_BACKUP = "$backup";
	static final String TAG_DEFAULT = "_default";
	static final String RESOURCE_DEFAULT = "_default";

	/**
	 * Each run of one or more of these characters collapses into a single replacement, so "a..b c"
	 * becomes "a_b_c" when replacing with "_".
	 */
	private static final String ILLEGAL_CHAR_REGEX = "[?'.#@^=%/${} \\\\\\-\\[\\]]+";

	public static final int FAILURE_DOCTYPES = 1;
	public static final int FAILURE_SERVICES = 2;
	public static final int FAILURE_RESOURCES = 3;
	public static final int FAILURE_RAD = 4;

	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	GenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		this.restData = restData;
		this.nestedBuilder = nestedBuilder;
		this.assetFolder = restData.getFolder() + "." + restData.getRADName() + "_";
		this.backupFolder = assetFolder + "." + FOLDER_BACKUP;
	}

	GenericBuilder() {
	}

	/**
	 * The nested builder builds first, so its assets exist before buildSelf runs; any Throwable
	 * from either triggers rollback() over the whole chain before it is rethrown.
	 */
	public void build() throws SwaggerBuilderException {
		try {
			if (nestedBuilder != null)
				nestedBuilder.build();
			this.buildSelf();
		} catch (Throwable e) {
			JournalLogger.logError(11, 166, e.getMessage());
			rollback();
			throw e;
		}
	}

	public void rollback() throws SwaggerBuilderException {
		if (nestedBuilder != null)
			nestedBuilder.rollback();
		rollbackSelf();
	}

	/**
	 * Same ordering as build, but failures undo through rollbackRefresh rather than rollback.
	 */
	public void refresh() throws SwaggerBuilderException {
		try {
			if (nestedBuilder != null)
				nestedBuilder.refresh();
			refreshSelf();
		} catch (Throwable e) {
			JournalLogger.logError(11, 166, e.getMessage());
			rollbackRefresh();
			throw e;
		}
	}

	/**
	 * Follows the refresh pattern and shares its rollbackRefresh path on failure.
	 */
	public void updatedSelectedOperation() throws SwaggerBuilderException {
		try {
			if (nestedBuilder != null)
				nestedBuilder.updatedSelectedOperation();
			updateSelectedOprSelf();
		} catch (Throwable e) {
			JournalLogger.logError(11, 166, e.getMessage());
			rollbackRefresh();
			throw e;
		}
	}

	/**
	 * Default does nothing; subclasses override it when they handle a single selected operation.
	 */
	protected void updateSelectedOprSelf() throws SwaggerBuilderException {
	}

	public void clearBackup() {
		if (nestedBuilder != null)
			nestedBuilder.clearBackup();
		deleteBackup();
	}

	/**
	 * The nested builder is always asked to undo, even when this builder's own undo has already
	 * run.
	 */
	private void rollbackRefresh() throws SwaggerBuilderException {
		if (nestedBuilder != null)
			nestedBuilder.rollbackRefresh();
		if (!rollbackCompleted) {
			rollbackRefreshSelf();
			this.rollbackCompleted = true;
		}
	}

	protected abstract void rollbackRefreshSelf() throws SwaggerBuilderException;

	protected abstract void buildSelf() throws SwaggerBuilderException;

	protected abstract void rollbackSelf() throws SwaggerBuilderException;

	protected abstract void refreshSelf() throws SwaggerBuilderException;

	/**
	 * Passes each dotted prefix to createFolder in order: "a.b.c" creates or checks "a", then
	 * "a.b", then "a.b.c".
	 */
	void createFolderRecursively(String folderName) throws SwaggerBuilderException {
		String[] folders = folderName.split("\\.");
		StringBuilder folderBuilder = new StringBuilder();
		for (int i = 0; i < folders.length; i++) {
			if (folderBuilder.length() != 0) {
				folderBuilder.append('.');
			}
			folderBuilder.append(folders[i]);
			createFolder(folderBuilder.toString());
		}
	}

	protected void createFolder(String folderName) throws SwaggerBuilderException {
		Interface folderNode = (Interface) restData.getNamespace().getNode(NSName.create(folderName));
		com.wm.app.b2b.server.Package pkgNode = (com.wm.app.b2b.server.Package) restData.getNamespace().getPackage(restData.getPkg().getName());
		// A folder is made when it is absent from the namespace or when this package's store has
		// no description for it; otherwise nothing is done.
		if (folderNode == null || !pkgNode.getStore().descriptionExists(folderNode.getNSName())) {
			try {
				Interface ifc = new Interface(NSName.create(folderName));
				ifc.setPackage(restData.getPkg());
				Service.doInvoke(NSName.create("wm.server.ns:makeNode"), ifc.getAsData());
			} catch (Exception e) {
				JournalLogger.logError(0, 166, e.getMessage());
				throw new SwaggerBuilderException(e);
			}
		}
	}

	/**
	 * Map keys are ignored and only existing nodes are copied; "a.b:Pet" with folder "docTypes"
	 * goes to "<backupFolder>.docTypes:Pet", keeping only the node name.
	 */
	protected void backup(Map<String, NSName> nodes, String folder) throws SwaggerBuilderException {
		for (Map.Entry<String, NSName> nodeEntry : nodes.entrySet()) {
			NSName nsname = nodeEntry.getValue();
			if (this.restData.getNamespace().nodeExists(nsname)) {
				copyNode(nsname.getFullName(), backupFolder + "." + folder + ":" + nsname.getNodeName());
			}
		}
	}

	/**
	 * A null map is a no-op; after each deletion, folders left empty are removed upward until
	 * rootFolder is reached.
	 */
	protected void removeAssets(Map<String, NSName> map, String rootFolder) throws SwaggerBuilderException {
		if (map != null) {
			for (Map.Entry<String, NSName> nodeEntry : map.entrySet()) {
				deleteNode(restData.getPkg().getName(), nodeEntry.getValue());
				deleteParentIfEmpty(nodeEntry.getValue().getInterfaceNSName(), rootFolder);
			}
		}
	}

	/**
	 * Recursion stops at the folder whose full name equals rootFolder, which is never deleted
	 * here.
	 */
	private void deleteParentIfEmpty(NSName interfaceNSName, String rootFolder) throws SwaggerBuilderException {
		Interface nodeFolder = (Interface) this.restData.getNamespace().getNode(interfaceNSName);
		if (!interfaceNSName.getFullName().equals(rootFolder)) {
			NSNode[] nodesInFolder = nodeFolder.getNodes();
			if (nodesInFolder == null || nodesInFolder.length == 0) {
				deleteNode(restData.getPkg().getName(), nodeFolder.getNSName());
				deleteParentIfEmpty(nodeFolder.getNSName().getParent(), rootFolder);
			}
		}
	}

	protected void copyBackFromBackup(Map<String, NSName> map, String folder) throws SwaggerBuilderException {
		for (Map.Entry<String, NSName> nodeEntry : map.entrySet()) {
			NSName nsname = nodeEntry.getValue();
			NSName backupNsName = NSName.create(backupFolder + "." + folder + ":" + nsname.getNodeName());
			// A node is restored only when its live copy is gone and a backup exists, so surviving
			// live nodes are never overwritten.
			if (!this.restData.getNamespace().nodeExists(nsname) && this.restData.getNamespace().nodeExists(backupNsName)) {
				copyNode(backupNsName.getFullName(), nsname.getFullName());
			}
		}
	}

	/**
	 * Copies recursively within the RestData package; isMoveNode false leaves the source in place.
	 */
	protected void copyNode(String source, String target) throws SwaggerBuilderException {
		IDataMap dataMap = new IDataMap();
		dataMap.put("source", source);
		dataMap.put("target", target);
		dataMap.put("node_pkg", restData.getPkg().getName());
		dataMap.put("targetpkg", restData.getPkg().getName());
		dataMap.put("isMoveNode", false);
		dataMap.put("isRecursive", true);
		try {
			Service.doInvoke(NSName.create("wm.server.ns:copyNode"), dataMap.getIData());
		} catch (Exception e) {
			JournalLogger.logError(12, 166, new Object[] { source, target, e.getMessage() });
			throw new SwaggerBuilderException(e);
		}
	}

	/**
	 * Deletes each child of the backup subfolder and then the subfolder itself; a missing node or
	 * one that is not a folder is ignored.
	 */
	protected void removeBackup(String sourceFolder) throws SwaggerBuilderException {
		NSName nsName = NSName.create(backupFolder + "." + sourceFolder);
		NSNode node = Namespace.current().getNode(nsName);
		if (node != null && node.getNodeTypeObj().equals(NSInterface.TYPE)) {
			NSNode[] nodes = ((NSInterface) node).getNodes();
			for (NSNode sNode : nodes) {
				deleteNode(restData.getPkg().getName(), sNode.getNSName());
			}
			deleteNode(restData.getPkg().getName(), nsName);
		}
	}

	public static void deleteNode(String pkg, NSName nsName) throws SwaggerBuilderException {
		IDataMap inputData = new IDataMap();
		inputData.put("node_nsName", nsName.toString());
		inputData.put("node_pkg", pkg);
		try {
			// Deleting a node that does not exist is a silent no-op; service failures are logged
			// and wrapped.
			if (Namespace.current().nodeExists(nsName)) {
				Service.doInvoke(NSName.create("wm.server.ns:deleteNode"), inputData.getIData());
			}
		} catch (Exception e) {
			JournalLogger.logError(2, 166, nsName.getFullName(), e.getMessage());
			throw new SwaggerBuilderException(e);
		}
	}

	/**
	 * Every matched case sets field type 3 and, where listed, a wrapper code chosen from the
	 * format; a string with any other format, or an unknown type, leaves the field unchanged.
	 */
	protected void setType(String type, String format, NSField field) {
		if (type == null) {
			field.setType(3);
		} else if ("integer".equals(type)) {
			field.setType(3);
			field.setJavaWrapperType(getJavaWrapperTypeForInteger(format));
		} else if ("number".equals(type)) {
			field.setType(3);
			field.setJavaWrapperType(getJavaWrapperTypeForNumber(format));
		} else if ("string".equals(type)) {
			if ("byte".equals(format)) {
				field.setType(3);
				field.setJavaWrapperType(10);
			} else if ("binary".equals(format)) {
				field.setType(3);
				field.setJavaWrapperType(0);
			} else if ("date".equals(format) || "date-time".equals(format)) {
				field.setType(3);
				field.setJavaWrapperType(9);
			}
		} else if ("boolean".equals(type)) {
			field.setType(3);
			field.setJavaWrapperType(1);
		} else if ("object".equals(type)) {
			field.setType(3);
		} else if ("file".equals(type)) {
			field.setType(3);
		}
	}

	/**
	 * Null, empty or unrecognised formats all fall back to the same code as a missing format.
	 */
	private int getJavaWrapperTypeForNumber(String format) {
		if (StringUtils.isEmpty(format)) {
			return 11;
		} else if ("float".equals(format)) {
			return 5;
		} else if ("double".equals(format)) {
			return 4;
		}
		return 11;
	}

	/**
	 * Same fallback rule as for numbers: anything other than "int32" or "int64" gets the default
	 * code.
	 */
	protected int getJavaWrapperTypeForInteger(String format) {
		if (StringUtils.isEmpty(format)) {
			return 12;
		} else if ("int32".equals(format)) {
			return 6;
		} else if ("int64".equals(format)) {
			return 7;
		}
		return 12;
	}

	/**
	 * RAD version "1.0" names the resource after the first path segment; any other version joins
	 * all literal segments.
	 */
	protected String computeResourceName(String path) {
		if ("1.0".equals(restData.getRadVersion())) {
			String resourceName = computeResourceNameFromFirstSegment(path);
			if (resourceName.startsWith("/")) {
				resourceName = resourceName.substring(1);
			}
			return resourceName;
		} else {
			return computeResourceNameFromLastSegment(path);
		}
	}

	/**
	 * "/pets/{id}" gives "pets" (text between the first two slashes), "/pets(x)" gives "pets", a
	 * path with no slash is returned as is, and "/" or an empty path gives "_default".
	 */
	String computeResourceNameFromFirstSegment(String path) {
		String resourceName = null;
		if (StringUtils.isEmpty(path)) {
			resourceName = RESOURCE_DEFAULT;
		} else {
			int firstIndex = path.indexOf('/');
			int secondIndex = path.indexOf('/', firstIndex + 1);
			if (firstIndex >= 0) {
				if (secondIndex > 0) {
					resourceName = path.substring(firstIndex + 1, secondIndex);
				} else {
					resourceName = path.substring(firstIndex + 1);
				}

				int braceIndex = resourceName.indexOf('(');
				if (braceIndex >= 0) {
					resourceName = resourceName.substring(0, braceIndex);
				}

			} else {
				resourceName = path;
			}
			if (StringUtils.isEmpty(resourceName)) {
				resourceName = RESOURCE_DEFAULT;
			}
		}
		return resourceName;
	}

	String computeResourceNameFromLastSegment(String path) {
		// Join all segments except those of the form {xyz}, cutting each at '(' or '?'
		// i.e. /books/{id} should be /books
		// i.e. /books?x=abc should be /books
		StringBuilder resourceNameBuilder = new StringBuilder();
		// "/books/{id}" splits to ["", "books", "{id}"] and yields "/books"; "/" splits to an
		// empty array, giving "_default".
		String[] segments = path.split("/");
		if (segments.length == 0) {
			resourceNameBuilder.append(RESOURCE_DEFAULT);
		} else {
			for (String segment : segments) {
				int segBraceIndex = segment.indexOf('(');
				if (segBraceIndex >= 0) {
					resourceNameBuilder.append('/');
					resourceNameBuilder.append(segment.substring(0, segBraceIndex));
				} else if (segment.contains("?")) {
					int queryIndex = segment.indexOf('?');
					if (queryIndex >= 0) {
						resourceNameBuilder.append('/');
						resourceNameBuilder.append(segment.substring(0, queryIndex));
					}
				} else if (!segment.contains("{") && !StringUtils.isEmpty(segment)) {
					resourceNameBuilder.append('/');
					resourceNameBuilder.append(segment);
				}
			}
		}
		if (StringUtils.isEmpty(resourceNameBuilder.toString())) {
			return RESOURCE_DEFAULT;
		} else {
			return resourceNameBuilder.toString();
		}
	}

	/**
	 * Takes the last segment, cut at '(' and '?'; when it is a "{...}" parameter the previous
	 * segment is used, so "/books/{id}" gives "books".
	 */
	String getResourceName(String path) {
		String resourceName = null;
		String[] segments = path.split("/");
		if (segments.length == 0) {
			resourceName = RESOURCE_DEFAULT;
		} else {
			resourceName = segments[segments.length - 1];
			int braceIndex = resourceName.indexOf('(');
			if (braceIndex >= 0) {
				resourceName = resourceName.substring(0, braceIndex);
			}
			if (resourceName.contains("{")) {
				resourceName = segments[segments.length - 2];
			}
			int queryIndex = resourceName.indexOf('?');
			if (queryIndex >= 0) {
				resourceName = resourceName.substring(0, queryIndex);
			}
		}
		return resourceName;
	}

	/**
	 * Converts the path to a dotted folder name without its last literal segment: "/a/b/{id}/c"
	 * becomes ".a.b.c", and the text between the first character and the last dot gives "a.b". A
	 * single literal segment gives "".
	 */
	protected String getInterface(String path) {
		StringBuilder interfaceNameBuilder = new StringBuilder();
		String[] segments = path.split("/");
		if (segments.length == 0) {
			interfaceNameBuilder.append('.');
		} else {
			for (String segment : segments) {
				int segBraceIndex = segment.indexOf('(');
				if (segBraceIndex >= 0) {
					String newSeg = segment.substring(0, segBraceIndex);
					if (!isValidName(newSeg)) {
						newSeg = this.replaceIllegalNodeChar(newSeg, "_");
					}
					interfaceNameBuilder.append(newSeg);
					interfaceNameBuilder.append('.');
				} else if (!segment.contains("{")) {
					//skipping if it is of the form {xyz}
					String newSeg = segment;
					if (!isValidName(newSeg)) {
						newSeg = this.replaceIllegalNodeChar(newSeg, "_");
					}
					interfaceNameBuilder.append(newSeg);
					interfaceNameBuilder.append('.');
				}
			}
		}
		if (interfaceNameBuilder.charAt(interfaceNameBuilder.length() - 1) == '.') {
			// remove extra trailing .
			interfaceNameBuilder.deleteCharAt(interfaceNameBuilder.length() - 1);
		}
		String interfaceName = interfaceNameBuilder.toString();
		int indexDot = interfaceName.lastIndexOf('.');
		if (indexDot <= 0) {
			interfaceName = "";
		} else {
			// ignoring leading . as well
			interfaceName = interfaceName.substring(1, indexDot);
		}
		return interfaceName;
	}

	/**
	 * Called by clearBackup after the nested builder has cleared its own backup.
	 */
	abstract void deleteBackup();

	/**
	 * Failures are logged and swallowed, so cleanup never throws.
	 */
	public void removeBackupFolder() {
		try {
			deleteNode(restData.getPkg().getName(), NSName.create(backupFolder));
		} catch (SwaggerBuilderException e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	protected boolean isValidName(String inputName) {
		// validateWord returns null for a valid name and a message otherwise.
		return NSName.validateWord(inputName) == null;
	}

	/**
	 * Returns the first non-empty tag; a null or empty list, or one with only empty tags, gives
	 * "_default".
	 */
	protected String getTagName(List<String> tagList) {
		if (tagList != null && !tagList.isEmpty()) {
			for (String tagName : tagList) {
				if (!Strings.isEmpty(tagName)) {
					return tagName;
				}
			}
		}
		return TAG_DEFAULT;
	}

	protected String replaceIllegalNodeChar(String oldString, String replacement) {
		return oldString.replaceAll(ILLEGAL_CHAR_REGEX, replacement);
	}

	/**
	 * Matching is case-insensitive and the result is not added to tempDocName: key "pet" with
	 * ["Pet", "pet_1"] tries "pet_1", then returns "pet_2".
	 */
	String computeNodeName(String key, List<String> tempDocName) {
		String nodeName = key;
		if (!isValidName(key)) {
			nodeName = this.replaceIllegalNodeChar(key, "_");
		}
		//check for duplicate docTypes
		if (tempDocName.stream().anyMatch(nodeName::equalsIgnoreCase)) {
			int docNo = 1;
			String tempNodeName = nodeName + "_" + docNo;
			while (tempDocName.stream().anyMatch(tempNodeName::equalsIgnoreCase)) {
				docNo++;
				tempNodeName = nodeName + "_" + docNo;
			}
			nodeName = nodeName + "_" + docNo;
		}
		return nodeName;
	}

	/**
	 * Only the "password" format sets hints, replacing them with a single password flag; other
	 * formats leave the field untouched.
	 */
	protected void setPasswordFieldType(String format, NSField field) {
		if ("password".equals(format)) {
			Values hints = new Values();
			hints.put("field_password", "true");
			field.setHints(hints);
		}
	}

	protected void createDoctypeNode(NSRecord doctype) throws SwaggerBuilderException {
		IData docIData = doctype.getAsData();
		// The lock flag is set to "false" in the node data before makeNode is invoked.
		IDataUtil.put(docIData.getCursor(), LOCK_REQUIRED, Boolean.FALSE.toString());
		try {
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), docIData);
		} catch (Exception e) {
			JournalLogger.logError(1, 166, doctype.getNodeTypeObj().toString(), doctype.getNSName().getFullName());

			// The exception's message is preferred so the caller sees the server's text; the
			// exception itself is wrapped only when that message is null.
			if (e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			} else {
				throw new SwaggerBuilderException(e);
			}
		}
	}
}
