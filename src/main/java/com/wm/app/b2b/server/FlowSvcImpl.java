/*
 * Represents a flow service whose steps are read from the flow.xml file in its node directory and
 * held as a FlowRoot tree. validate locks or unlocks the node depending on whether its files are
 * writable, then calls loadFlow. loadFlow walks the XML with WQL queries and dispatches each
 * element to a per-kind loader that builds a nested Values tree. setFlowRoot then installs the
 * resulting FlowRoot and sets the valid flag; baseInvoke and initializeService call validate while
 * that flag is false. Other methods reuse the same root to search fields and paths and to
 * recompute schema info on map and invoke steps against the service signature.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowException;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.sig.ForEachSignature;
import com.wm.lang.flow.sig.InvokeSignature;
import com.wm.lang.flow.sig.SignatureState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchData;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

// This implementation records and maintains entire definition of the flow
public class FlowSvcImpl extends BaseService {

	private static final boolean _debug = false;
	/**
	 * Parsed flow tree that invocation, search and reconcile work on. It is null until
	 * setFlowRoot, setValues or setFromData assigns it.
	 */
	FlowRoot root = null;
	/**
	 * Only setFlowRoot sets this, and only when given a non-null root. setValues and setFromData
	 * replace root without touching it, so a later invoke or initializeService still rereads
	 * flow.xml through validate.
	 */
	boolean valid = false;

	/**
	 * Builds the node with service type "flow"/"unknown" and applies the node values before
	 * anything else reads them.
	 */
	public FlowSvcImpl(Package pkg, NSName name, Values vals) {
		super(pkg, name, NSServiceType.create("flow", "unknown"));

		super.setNodeValues(vals);
		// setNodeValues has already run at this point, even when vals is null.
		if(vals ==null) {
			// without a set of values, force this flow to be stateless
			setStateless(true);
		}
		// Keeps the parent reference in the inherited gParentWSD field so setFlowRoot can later
		// pass it on to the root.
		if(vals != null) {
			gParentWSD = vals.getString("parentWsd");
		}
	}

	/**
	 * Rebuilds a node from serialized values. setValues dereferences vals, so this constructor
	 * needs a non-null argument.
	 */
	public FlowSvcImpl(Values vals) {
		super(vals);
		setValues(vals);
	}

	/**
	 * Must run before the flow can execute. It resolves the node's directory through the package
	 * store, checks the lock state, parses flow.xml and installs the root, which sets valid. Any
	 * failure after the existence check is wrapped in a single ServiceSetupException.
	 */
	public void validate() throws ServiceSetupException {
		// read the flow.xml file and set up the FlowRoot
		File flowDir = ((Package)getPackage()).getStore().getNodePath(getNSName());
		File flow = new File(flowDir, "flow.xml");
		// A missing flow.xml is rejected before any lock is changed or the file is parsed.
		if(!flow.exists()) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_FLOW_XML, "");
		}
		// the service stays unlocked only if both flow.xml and node.ndf are writable
		File nodeNdf = new File(flowDir, "node.ndf");

		try {
			// If either file is read-only, the node is locked under a system user and this
			// server's name, so that editors treat it as not editable.
			if(flow.canWrite() && nodeNdf.canWrite()) {
                NSLockManager.systemUnLock(getNSName().getFullName(), false);
			} else {
				NSLockManager.lock(getNSName().getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
			}

			// Returns the whole definition as nested Values with keys such as "type" and "nodes".
			// FlowRoot then builds its element tree from that.
			Values newFlowDefinition = loadFlow(flow);

			setFlowRoot(new FlowRoot(newFlowDefinition));
			getFlowRoot().setNSName(getNSName().toString());
			// initAcl runs only after the root is installed, so a parse failure leaves the ACL
			// untouched.
			initAcl();

		} catch(Exception e) {
			throw new ServiceSetupException(e);
		}
	}

	/**
	 * Passed to every TreeExpression.create call, so no query in this class declares any XML
	 * namespaces.
	 */
	static final Values nsDecls = null;

	/**
	 * The loaders compare local element names with these constants using ==, so they only match
	 * when getLocalNameWm returns these same Name instances.
	 */
	static final Name FLOW_OP_INVOKE = Name.create("INVOKE");

	static final Name FLOW_OP_SEQUENCE = Name.create("SEQUENCE");
	static final Name FLOW_OP_MAP = Name.create("MAP");
	static final Name FLOW_OP_LOOP = Name.create("LOOP");
	static final Name FLOW_OP_REPEAT = Name.create("RETRY");
	static final Name FLOW_OP_BRANCH = Name.create("BRANCH");
	static final Name FLOW_OP_EXIT = Name.create("EXIT");


	static final Name FLOW_MAP_SET = Name.create("MAPSET");
	static final Name FLOW_MAP_COPY = Name.create("MAPCOPY");
	static final Name FLOW_MAP_DELETE = Name.create("MAPDELETE");
	static final Name FLOW_MAP_INVOKE = Name.create("MAPINVOKE");
	static final Name FLOW_MAP_FOREACH = Name.create("MAPFOREACH");

	/**
	 * Picks out a node's child operation elements as an array. The seven alternatives correspond
	 * to the FLOW_OP_ names that loadFlowOperation dispatches on, with RETRY handled as the repeat
	 * operation.
	 */
	static final String flowOpQuery = "~INVOKE|SEQUENCE|RETRY|BRANCH|MAP|EXIT|LOOP[]";

	/**
	 * Query strings run against a single element through runStringQuery. Each loader stores the
	 * result under its own key, which is sometimes different from the query, for example LOOP-ON
	 * becomes "repeat-on".
	 */
	static final String nameQuery = "NAME";
	static final String ttypeQuery = "ttype";
	static final String scopeQuery = "SCOPE";
	/**
	 * Reads the text of the first COMMENT child only.
	 */
	static final String commentQuery = "COMMENT[0].text";
	static final String ui_hintQuery = "UIHINT";
	static final String timeoutQuery = "TIMEOUT";

	static final String switchQuery = "SWITCH";
	static final String fromQuery = "FROM";
	static final String toQuery = "TO";
	static final String signalQuery = "SIGNAL";
	static final String failuremsgQuery = "FAILURE-MESSAGE";
	static final String failureInstanceQuery = "FAILURE-INSTANCE";
	static final String failureNameQuery = "FAILURE-NAME";

	static final String inarrayQuery = "IN-ARRAY";
	static final String outarrayQuery = "OUT-ARRAY";

	static final String countQuery = "COUNT";
	static final String backoffQuery = "BACK-OFF";
	static final String looponQuery = "LOOP-ON";
	static final String fieldQuery = "FIELD";
	static final String overwriteQuery = "OVERWRITE";
	static final String variablesQuery = "VARIABLES";
	static final String globalVariablesQuery = "GLOBALVARIABLES";
	static final String cardinality = "CARDINALITY";
	static final String copyMode = "COPYMODE";

	/**
	 * Result is stored raw under "data" by loadMapSet. sourceQuery and targetQuery below use the
	 * same src pattern form, and loadMapOperation appends the closing tag to their results.
	 */
	static final String dataQuery = "~DATA[0].src['*>&</DATA>*']";
	static final String d_encQuery = "~DATA[0].ENCODING";
	static final String adornsQuery = "ADORNS";
	static final String modeQuery = "MODE";
	/**
	 * Selects the child map steps whose names match the five FLOW_MAP_ constants compared in
	 * loadMapOperation.
	 */
	static final String mapOpQuery = "~MAPCOPY|MAPDELETE|MAPINVOKE|MAPSET|MAPFOREACH[]";
	static final String serviceQuery = "SERVICE";

	static final String asuserQuery = "AS-USER";
	static final String validateinQuery = "VALIDATE-IN";
	static final String validateoutQuery = "VALIDATE-OUT";
	/**
	 * Used by invoke, map-invoke and for-each loaders to collect the MAP children that carry their
	 * mappings.
	 */
	static final String mapQuery = "~MAP[]";

	static final String exitonQuery = "EXIT-ON";
	static final String failuresQuery = "FAILURES";
	static final String formQuery = "FORM";
	static final String selectQuery = "SELECT";
	static final String implQuery = "IMPLEMENTS";
	static final String disabledQuery = "DISABLED";
	static final String conditionDisabledQuery = "CONDITION-DISABLED";
	static final String invisibleQuery = "INVISIBLE";
	static final String xPosQuery = "X-POS";
	static final String yPosQuery = "Y-POS";
	static final String xTailQuery = "X-TAIL";
	static final String yTailQuery = "Y-TAIL";
	static final String startXQuery = "START-X";
	static final String startYQuery = "START-Y";
	static final String endXQuery = "END-X";
	static final String endYQuery = "END-Y";
	static final String zoomQuery = "ZOOM";
	static final String nsnameQuery = "NSNAME";
	/**
	 * Starting point for loadFlow: the first FLOW element of the document. All top-level keys are
	 * read relative to it.
	 */
	static final String flowRootQuery = "doc.FLOW[0]";
	static final String persistableQuery = "PERSISTABLE";
	static final String i18nQuery = "~DATA[0].I18N";
	static final String sourceQuery = "~MAPSOURCE[0].src['*>&</MAPSOURCE>*']";
	static final String targetQuery = "~MAPTARGET[0].src['*>&</MAPTARGET>*']";
	static final String conditionQuery = "CONDITION";
	static final String labelexpressionsQuery = "LABELEXPRESSIONS";
	static final String classNameQuery = "OBJECTCLASSNAME";
	static final String fieldPositionQuery = "FIELDPOSITION";


	/**
	 * A new expression is created for every call, so each loader compiles one expression per field
	 * it reads.
	 */
	private String runStringQuery(Object node, String query) throws WattException {
		TreeExpression expression = TreeExpression.create("WQL", query, nsDecls);
		return expression.getString(node);
	}

	/**
	 * Callers check the returned array for null before looping; a null array makes them store null
	 * under "nodes".
	 */
	private Object[] runArrayQuery(Object node, String query) throws WattException {
		TreeExpression expression = TreeExpression.create("WQL", query, nsDecls);
		return expression.getNodeArray(node);
	}

	/**
	 * Appends the key at the cursor whatever value the query returned. Callers move the cursor to
	 * the end first, so the keys follow the order of the runQuery calls, and the returned value
	 * can be used for later checks.
	 */
	private String runQuery(Object node, IDataCursor cursor, String query, String name) throws WattException {
		String value = runStringQuery(node, query);
		cursor.insertAfter(name, value);
		return value;
	}

	/**
	 * Treats null and "" the same way, so a missing element and an empty one lead to the same
	 * warning or error.
	 */
	private boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * The four log helpers first ask JournalLogger whether the message is enabled, then log it
	 * with the flow file path as the last argument. They use the same second argument as every
	 * other JournalLogger call in the load path.
	 */
	private void logErrorIfEnabled(int number, File flowFile) {
		if (JournalLogger.isLogEnabledError(number, 26))
			JournalLogger.logError(number, 26, flowFile.toString());
	}

	private void logErrorIfEnabled(int number, File flowFile, String str) {
		if (JournalLogger.isLogEnabledError(number, 26))
			JournalLogger.logError(number, 26, str, flowFile.toString());
	}

	private void logWarningIfEnabled(int number, File flowFile) {
		if (JournalLogger.isLogEnabledWarning(number, 26))
			JournalLogger.logWarning(number, 26, flowFile.toString());
	}

	private void logWarningIfEnabled(int number, File flowFile, String str) {
		if (JournalLogger.isLogEnabledWarning(number, 26))
			JournalLogger.logWarning(number, 26, str, flowFile.toString());
	}

	/**
	 * The errorIfEmpty and warnIfEmpty variants only log. They never throw, so a missing field is
	 * reported while loading continues and the Values still hold the null.
	 */
	private void errorIfEmpty(String field, int number, File flowFile) {
		if (isEmpty(field)) {
			logErrorIfEnabled(number, flowFile);
		}
	}

	private void errorIfEmpty(String field, int number, File flowFile, String str) {
		if (isEmpty(field)) {
			logErrorIfEnabled(number, flowFile, str);
		}
	}

	private void warnIfEmpty(String field, int number, File flowFile) {
		if (isEmpty(field)) {
			logWarningIfEnabled(number, flowFile);
		}
	}

	private void warnIfEmpty(String field, int number, File flowFile, String str) {
		if (isEmpty(field)) {
			logWarningIfEnabled(number, flowFile, str);
		}
	}


	// loads the flow definition into a Values
	public Values loadFlow(File flowFile) throws Exception {

		// This local shadows the root field. Its keys are type, scope, impl, name, comment,
		// ui_hint, persistable, the ten layout keys and finally nodes.
		Values root = new Values();
		try {
			FileInputStream fis = new FileInputStream(flowFile);
			Node node = new Document(fis, flowFile.toString(), null, false);
			TreeExpression flowRoot = TreeExpression.create("WQL", flowRootQuery, nsDecls);
			Node flowNode = flowRoot.getNode(node);

			IDataCursor idc = root.getCursor();
			// The cursor of a new Values starts before the first entry. Moving it to the last
			// entry makes each insertAfter append.
			idc.last();

			String ttype = runQuery(flowNode, idc, ttypeQuery, "type");
			runQuery(flowNode, idc, scopeQuery, "scope");
			runQuery(flowNode, idc, implQuery, "impl");
			runQuery(flowNode, idc, nsnameQuery, "name");
			runQuery(flowNode, idc, commentQuery, "comment");
			runQuery(flowNode, idc, ui_hintQuery, "ui_hint");
			runQuery(flowNode, idc, persistableQuery, "persistable");
			insertGFVParms(idc, flowNode);

			// Each top-level operation is loaded recursively. An element with an unknown name
			// leaves a null slot in the array at its own index.
			Object [] nodes = runArrayQuery(flowNode, flowOpQuery);
			Values[] results = null;

			if (nodes != null) {
				results = new Values[nodes.length];
				for (int i=0; i < nodes.length; i++) {
					results[i] = loadFlowOperation(nodes[i], flowFile);
				}
			}
			// Stored as null when the flow has no operations, so readers of "nodes" must accept
			// null as well as an array.
			idc.insertAfter("nodes", results);

			// At the top level only a missing type is reported, and only as a warning.
			warnIfEmpty(ttype, 6, flowFile);

			fis.close();
			idc.destroy();
		} catch(Exception e) {
			// Parse, query and I/O failures all reach the caller as a FlowException wrapping the
			// original exception.
			throw new FlowException(e);
		}

		return root;
	}


	/**
	 * Chooses a loader by the element's local name and returns its Values. Unknown names are
	 * logged as critical and give null, which the calling loop stores as is.
	 */
	private Values loadFlowOperation(Object node, File flowFile) throws Exception {
		Values result = null;
		Name name = ((Node)node).getLocalNameWm();
		if (name == FLOW_OP_INVOKE) {
			result = loadInvokeOperation(node, flowFile);
		}
		else if (name == FLOW_OP_SEQUENCE) {
			result = loadSequenceOperation(node, flowFile);
		}
		else if (name == FLOW_OP_MAP) {
			result = loadMapOperation(node, flowFile);
		}
		else if (name == FLOW_OP_LOOP) {
			result = loadLoopOperation(node, flowFile);
		}
		else if (name == FLOW_OP_REPEAT) {
			result = loadRepeatOperation(node, flowFile);
		}
		else if (name == FLOW_OP_BRANCH) {
			result = loadBranchOperation(node, flowFile);
		}
		else if (name == FLOW_OP_EXIT) {
			result = loadExitOperation(node, flowFile);
		}
		else {
			if (JournalLogger.isLogEnabledCritical(9, 26)) {
				JournalLogger.logCritical(9, 26, node.toString(), flowFile.toString());
			}
		}

		return result;
	}

	/**
	 * Reads a branch step and its child steps. When the step is enabled, it also checks that the
	 * switch value and label evaluation are not in conflict. The disabled flag counts only when it
	 * equals "true" ignoring case.
	 */
	private Values loadBranchOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		runQuery(node, idc, timeoutQuery, "timeout");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		String switchValue = runQuery(node, idc, switchQuery, "switch");
		String labelexpressions = runQuery(node, idc, labelexpressionsQuery, "evaluate-labels");
		insertGFVParms(idc, node);

		boolean enabled = ! ("true".equalsIgnoreCase(disabled));

		Object [] nodes = runArrayQuery(node, flowOpQuery);
		Values[] results = null;
		if (nodes != null) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadFlowOperation(nodes[i], flowFile);
			}
		}
		else if (enabled) {
			logErrorIfEnabled(10, flowFile, "Flow Branch");
		}
		idc.insertAfter("nodes", results);

		// Example: switch "" with evaluate-labels absent or "false" logs one error, and switch
		// "/status" with evaluate-labels "true" logs another. An empty switch with "true", or a
		// non-empty switch with "false", logs nothing. So exactly one of the two selection modes
		// must be in use.
		if (enabled) {
			if((switchValue == null) || (switchValue.length() == 0)) {
				if ((labelexpressions == null) || (labelexpressions.equalsIgnoreCase("false"))) {
					logErrorIfEnabled(12, flowFile);
				}
			}
			else if ("true".equalsIgnoreCase(labelexpressions)) {
				logErrorIfEnabled(13, flowFile);
			}
			warnIfEmpty(ttype, 7, flowFile, "Flow Branch");
		}

		idc.destroy();
		return data;
	}

	/**
	 * Exit steps have no children. The fields kept are where to exit from, the signal and the
	 * failure message, name and instance.
	 */
	private Values loadExitOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		runQuery(node, idc, fromQuery, "from");
		runQuery(node, idc, signalQuery, "signal");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, failuremsgQuery, "failure-message");
		runQuery(node, idc, failureNameQuery, "failure-name");
		runQuery(node, idc, failureInstanceQuery, "failure-instance");
		insertGFVParms(idc, node);

		if (! ("true".equalsIgnoreCase(disabled))) {
			warnIfEmpty(ttype, 7, flowFile, "Flow Exit");
		}

		idc.destroy();
		return data;
	}

	/**
	 * Loop steps keep the input and output array names. The child steps form the body that is
	 * repeated, and an enabled loop with no children is logged as an error.
	 */
	private Values loadLoopOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		runQuery(node, idc, inarrayQuery, "in-array");
		runQuery(node, idc, outarrayQuery, "out-array");
		runQuery(node, idc, timeoutQuery, "timeout");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");

		boolean enabled = ! ("true".equalsIgnoreCase(disabled));

		insertGFVParms(idc, node);

		Object [] nodes = runArrayQuery(node, flowOpQuery);
		Values[] results = null;
		if (nodes != null) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadFlowOperation(nodes[i], flowFile);
			}
		}
		else if (enabled) {
			logErrorIfEnabled(10, flowFile, "Flow Loop");
		}
		idc.insertAfter("nodes", results);

		if (enabled) {
			warnIfEmpty(ttype, 7, flowFile, "Flow Loop");
		}

		idc.destroy();

		return data;
	}

	/**
	 * Unlike the other container loaders, this one writes comment and ui_hint after the layout
	 * keys. It adds a "nodes" key only when children exist, so a repeat step with no children has
	 * no "nodes" entry at all.
	 */
	private Values loadRepeatOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, countQuery, "count");
		runQuery(node, idc, backoffQuery, "backoff");
		runQuery(node, idc, looponQuery, "repeat-on");
		runQuery(node, idc, timeoutQuery, "timeout");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");

		boolean enabled = ! ("true".equalsIgnoreCase(disabled));

		insertGFVParms(idc, node);
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");

		Object [] nodes = runArrayQuery(node, flowOpQuery);
		if (nodes != null) {
			Values[] results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadFlowOperation(nodes[i], flowFile);
			}
			idc.insertAfter("nodes", results);
		}
		else if (enabled) {
			logErrorIfEnabled(10, flowFile, "Flow Repeat");
		}

		if (enabled) {
			warnIfEmpty(ttype, 7, flowFile, "Flow Repeat");
		}

		idc.destroy();
		return data;
	}

	/**
	 * For an enabled copy, empty "to" and "from" are each logged as errors and an empty type as a
	 * warning. Condition, class name and the other fields are stored without checks.
	 */
	private Values loadMapCopy(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		String from = runQuery(node, idc, fromQuery, "from");
		String to = runQuery(node, idc, toQuery, "to");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, conditionQuery, "condition");
		runQuery(node, idc, conditionDisabledQuery, "condition-disabled");
		runQuery(node, idc, classNameQuery, "className");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		insertGFVParms(idc, node);

		if (! ("true".equalsIgnoreCase(disabled))) {
			errorIfEmpty(to, 14, flowFile, "Flow Map Copy");
			errorIfEmpty(from, 15, flowFile, "Flow Map Copy");
			warnIfEmpty(ttype, 7, flowFile, "Flow Map Copy");
		}

		idc.destroy();
		return data;
	}

	/**
	 * For an enabled delete, an empty target field is logged as an error. The field position is
	 * stored without checks.
	 */
	private Values loadMapDelete(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		String field = runQuery(node, idc, fieldQuery, "field");
		runQuery(node, idc, fieldPositionQuery, "fieldPosition");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		insertGFVParms(idc, node);

		if (! ("true".equalsIgnoreCase(disabled))) {
			errorIfEmpty(field, 16, flowFile, "Flow Map Delete");
			warnIfEmpty(ttype, 7, flowFile, "Flow Map Delete");
		}

		idc.destroy();
		return data;
	}

	/**
	 * Copies every set-step field, including the data payload, its encoding and i18n data, without
	 * any empty-value check; "disabled" is stored but not consulted.
	 */
	private Values loadMapSet(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, fieldQuery, "field");
		runQuery(node, idc, overwriteQuery, "overwrite");
		runQuery(node, idc, variablesQuery, "variables");
		runQuery(node, idc, globalVariablesQuery, "globalVariables");
		runQuery(node, idc, classNameQuery, "className");
		runQuery(node, idc, fieldPositionQuery, "fieldPosition");
		runQuery(node, idc, dataQuery, "data");
		runQuery(node, idc, d_encQuery, "d_enc");
		runQuery(node, idc, i18nQuery, "mapseti18n");
		runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		insertGFVParms(idc, node);
		idc.destroy();
		return data;
	}

	/**
	 * Only MAP children are loaded. Any other matched element is logged as critical and its slot
	 * left null. Here "nodes" is inserted after the type warning, unlike the other loaders.
	 */
	private Values loadMapForEach(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		runQuery(node, idc, inarrayQuery, "in-array");
		runQuery(node, idc, outarrayQuery, "out-array");
		runQuery(node, idc, timeoutQuery, "timeout");
		runQuery(node, idc, cardinality, "cardinality");
		runQuery(node, idc, copyMode, "copyMode");
		runQuery(node, idc, conditionQuery, "condition");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");

		boolean enabled = ! ("true".equalsIgnoreCase(disabled));

		insertGFVParms(idc, node);

		Object [] nodes = runArrayQuery(node, mapQuery);
		Values[] results = null;
		if (nodes != null) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				Node mapNode = (Node)nodes[i];
				Name name = mapNode.getLocalNameWm();
				if (name == FLOW_OP_MAP) {
					results[i] = loadMapOperation(mapNode, flowFile);
				}
				else {
					if (JournalLogger.isLogEnabledCritical(9, 26)) {
						JournalLogger.logCritical(9, 26, mapNode, flowFile.toString());
					}
				}
			}
		}
		if (enabled) {
			warnIfEmpty(ttype, 7, flowFile, "Map For Each");
		}
		idc.insertAfter("nodes", results);
		idc.destroy();
		return data;
	}

	/**
	 * A transformer step does not read the layout keys. Its nested maps are loaded only when at
	 * least one exists, so zero MAP children gives a null "nodes" as well.
	 */
	private Values loadMapInvoke(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		String service = runQuery(node, idc, serviceQuery, "service");
		runQuery(node, idc, asuserQuery, "as-user");
		runQuery(node, idc, validateinQuery, "validate-in");
		runQuery(node, idc, validateoutQuery, "validate-out");
		runQuery(node, idc, timeoutQuery, "timeout");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");

		Object [] nodes = runArrayQuery(node, mapQuery);
		Values[] results = null;
		if (nodes != null && nodes.length > 0) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadMapOperation(nodes[i], flowFile);
			}
		}
		idc.insertAfter("nodes", results);

		if (! ("true".equalsIgnoreCase(disabled))) {
			errorIfEmpty(service, 11, flowFile, "Flow Map Invoke");
			warnIfEmpty(ttype, 7, flowFile, "Flow Map Invoke");
		}
		idc.destroy();
		return data;
	}


	/**
	 * Reads a mapping step, restores the closing MAPTARGET and MAPSOURCE tags on the captured
	 * sources, then dispatches each child map operation by local name to one of five loaders.
	 */
	private Values loadMapOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, adornsQuery, "adorns");
		runQuery(node, idc, modeQuery, "mode");
		runQuery(node, idc, timeoutQuery, "timeout");

		String target = runStringQuery(node, targetQuery);
		// The closing tag is only added when the query found something, so an absent target stays
		// null instead of becoming a lone closing tag.
		if (target != null) target += "</MAPTARGET>";
		idc.insertAfter("target", target);

		String source = runStringQuery(node, sourceQuery);
		if (source != null) source += "</MAPSOURCE>";
		idc.insertAfter("source", source);

		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");

		insertGFVParms(idc, node);

		Object [] nodes = runArrayQuery(node, mapOpQuery);
		Values[] results = null;
		if (nodes != null) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				Node mapNode = (Node)nodes[i];
				Name name = mapNode.getLocalNameWm();
				if (name == FLOW_MAP_SET) {
					results[i] = loadMapSet(mapNode, flowFile);
				}
				else if (name == FLOW_MAP_COPY) {
					results[i] = loadMapCopy(mapNode, flowFile);
				}
				else if (name == FLOW_MAP_DELETE) {
					results[i] = loadMapDelete(mapNode, flowFile);
				}
				else if (name == FLOW_MAP_INVOKE) {
					results[i] = loadMapInvoke(mapNode, flowFile);
				}
				else if (name == FLOW_MAP_FOREACH) {
					results[i] = loadMapForEach(mapNode, flowFile);
				}
				else {
					if (JournalLogger.isLogEnabledCritical(9, 26)) {
						JournalLogger.logCritical(9, 26, mapNode, flowFile.toString());
					}
				}
			}
		}

		idc.insertAfter("nodes", results);
		idc.destroy();
		return data;
	}

	/**
	 * Reads an invoke step together with its MAP children, which hold the input and output
	 * mappings. When enabled, an empty service name is logged as an error.
	 */
	private Values loadInvokeOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		String service = runQuery(node, idc, serviceQuery, "service");
		runQuery(node, idc, asuserQuery, "as-user");
		runQuery(node, idc, validateinQuery, "validate-in");
		runQuery(node, idc, validateoutQuery, "validate-out");
		runQuery(node, idc, timeoutQuery, "timeout");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");

		insertGFVParms(idc, node);

		Object [] nodes = runArrayQuery(node, mapQuery);
		Values[] results = null;
		if (nodes != null && nodes.length > 0) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadMapOperation(nodes[i], flowFile);
			}
		}
		idc.insertAfter("nodes", results);

		if (! ("true".equalsIgnoreCase(disabled))) {
			errorIfEmpty(service, 11, flowFile, "Flow Invoke");
			warnIfEmpty(ttype, 7, flowFile, "Flow Invoke");
		}

		idc.destroy();
		return data;
	}

	/**
	 * Sequence steps carry exit-on, form, failures and select settings along with their child
	 * steps. A missing type on an enabled step is logged with the same label that
	 * loadInvokeOperation uses.
	 */
	private Values loadSequenceOperation(Object node, File flowFile) throws Exception {
		Values data = new Values();
		IDataCursor idc = data.getCursor();
		idc.last();

		runQuery(node, idc, nameQuery, "label");
		String ttype = runQuery(node, idc, ttypeQuery, "type");
		runQuery(node, idc, scopeQuery, "scope");
		runQuery(node, idc, commentQuery, "comment");
		runQuery(node, idc, ui_hintQuery, "ui_hint");
		runQuery(node, idc, exitonQuery, "exit-on");
		runQuery(node, idc, formQuery, "form");
		runQuery(node, idc, failuresQuery, "failures");
		runQuery(node, idc, selectQuery, "select");
		runQuery(node, idc, timeoutQuery, "timeout");
		String disabled = runQuery(node, idc, disabledQuery, "disabled");
		insertGFVParms(idc, node);

		Object [] nodes = runArrayQuery(node, flowOpQuery);
		Values[] results = null;
		if (nodes != null) {
			results = new Values[nodes.length];
			for (int i=0; i < nodes.length; i++) {
				results[i] = loadFlowOperation(nodes[i], flowFile);
			}
		}
		idc.insertAfter("nodes", results);

		if (! ("true".equalsIgnoreCase(disabled))) {
			warnIfEmpty(ttype, 7, flowFile, "Flow Invoke");
		}
		idc.destroy();
		return data;
	}


	/**
	 * Appends the ten layout keys at the cursor's current position. Where a loader calls this
	 * decides where those keys fall among its other keys.
	 */
	private void insertGFVParms(IDataCursor idc, Object node) throws WattException {
		runQuery(node, idc, invisibleQuery, "invisible");
		runQuery(node, idc, xPosQuery, "x-pos");
		runQuery(node, idc, yPosQuery, "y-pos");
		runQuery(node, idc, xTailQuery, "x-tail");
		runQuery(node, idc, yTailQuery, "y-tail");
		runQuery(node, idc, startXQuery, "start-x");
		runQuery(node, idc, startYQuery, "start-y");
		runQuery(node, idc, endXQuery, "end-x");
		runQuery(node, idc, endYQuery, "end-y");
		runQuery(node, idc, zoomQuery, "zoom");
	}

	/**
	 * Used by getValues and getAsData so that serializing a node that was never validated first
	 * tries to load its flow.
	 */
	private void checkValidation() {
		initializeService();
	}

	/**
	 * Reports whether setFlowRoot has installed a root.
	 */
	@Override
	public boolean isInitialized() {
		return valid;
	}

	/**
	 * Validation errors are logged as critical and swallowed. valid stays false, so the next call
	 * tries again.
	 */
	@Override
	public void initializeService() {
		try {
			if(!valid) {
				validate();
			}
		} catch(Exception e) {
			if (JournalLogger.isLogEnabledCritical(8, 26)) {
				JournalLogger.logCritical(8, 26, e.toString());
			}
		}
	}

	/**
	 * Validation runs after the base values are taken but before "flow" is added, so root is
	 * whatever validate produced, or still null if validate failed.
	 */
	@Override
	public Values getValues() {
		Values v = super.getValues();
		checkValidation();
		v.put("flow", root);
		v.put("parentWsd", gParentWSD);
		return v;
	}

	/**
	 * Accepts "flow" either as a ready FlowRoot or as nested values to build one from. parentWsd
	 * is replaced even when it is absent.
	 */
	@Override
	public void setValues(Values vals) {
		super.setValues(vals);
		Object flowRoot = vals.get("flow");
		if (flowRoot instanceof FlowRoot) {
			root = (FlowRoot)flowRoot;
		} else {
			root = FlowRoot.createRoot(vals.getValues("flow"));
		}
		gParentWSD = vals.getString("parentWsd");
	}

	/**
	 * "parentWsd" is written even when null, but "parentRad" is not.
	 */
	@Override
	public IData getAsData() {
		checkValidation();
		IData v = super.getAsData();

		IDataCursor ic = v.getCursor();
		IDataUtil.put(ic, "flow", root);
		IDataUtil.put(ic, "parentWsd", gParentWSD);
		// parentRad is only written when it is set
		if (gParentRAD != null) {
			IDataUtil.put(ic, "parentRad", gParentRAD);
		}
		ic.destroy();
		return v;
	}

	/**
	 * Always builds a new root from the "flow" entry. A missing parentRad sets gParentRAD to null.
	 */
	@Override
	public void setFromData(IData vals) {
		super.setFromData(vals);
		IDataCursor ic = vals.getCursor();
		root = FlowRoot.createRoot(IDataUtil.getIData(ic, "flow"));
		gParentWSD = IDataUtil.getString(ic, "parentWsd");
		gParentRAD = IDataUtil.getString(ic, "parentRad");
		ic.destroy();
	}

	/**
	 * Convenience form that always registers the node with the dependency manager.
	 */
	public void setFlowRoot(FlowRoot fr) {
		setFlowRoot(fr, true);
	}

	// useDM decides whether this node is registered with the dependency manager
	public void setFlowRoot(FlowRoot fr, boolean useDM) {
		// A null root is ignored and leaves both root and valid unchanged.
		if (fr != null) {
			root = fr;
			valid = true;
			// Looks the node up in the namespace by this service's name. That node is what the
			// dependency manager registers.
			NSNode node = getNamespace().getNode(getNSName());

			if (useDM) {
				NSDependencyManager.current().register(node);
			}
			getFlowRoot().setNSName(getNSName().toString());
			// Compresses the root's schema against the current namespace before the parent
			// reference is passed down.
			root.compressSchema(getNamespace());
			root.setParentWSD(gParentWSD);
		}
	}
	public FlowRoot getFlowRoot() {
		return root;
	}

	/**
	 * A null parent is ignored. Otherwise the new value goes to this node, to a namespace node of
	 * type FlowService, and to the root if one exists, and the namespace node is registered with
	 * the dependency manager.
	 */
	public void setParentWSD(String parent) {
		if (parent != null) {
			gParentWSD = parent;
			NSNode node = getNamespace().getNode(getNSName());
			if ((Object)node instanceof FlowService) {
				((FlowService)(Object)node).setParentWSD(parent);
			}
			NSDependencyManager.current().register(node);
			if (root != null) {
				root.setParentWSD(parent);
			}
		}
	}

	public String getParentWSD() {
		return gParentWSD;
	}

	/**
	 * Wraps the Values pipeline as IData, runs the flow, then wraps the result back.
	 */
	@Override
	public Values baseInvoke(Values pipe) throws Exception {
		IData result = baseInvoke( (IData) pipe );
		return Values.use( result );
	}

	@Override
	public IData baseInvoke(IData pipe) throws Exception {
		try
		{
			// If I'm not valid (which can happen if I've been loaded from
			// a package load), validate myself. This MUST be done prior to
			// initializing the state!
			if(!valid) {
				validate();
			}

			// A new FlowState is created for each call, over the shared root and the current
			// namespace. Nothing from a previous run is kept here.
			FlowState state = new FlowState(root, Namespace.current(),pipe);
			state.setFlowExceptionHandler(new FlowExceptionHandlerImpl());

			iContext ic = InvokeState.getCurrentIContext();
			// If the flow's iContext is user default then use
			// the current iContext else use the iContext specified
			// on the flow.
			iContext policy = getIContext();
			// The flow's own iContext wins unless it is the user default; in that case the
			// caller's current context is used.
			if (policy.isUserDefault()) {
				state.setIContext(ic);
			} else {
				state.setIContext(policy);
			}

			InvokeState invokeState = InvokeState.getCurrentState();
			// There may be no current invoke state. In that case the flow still runs, but no outer
			// state records it.
			if (invokeState != null) {
				invokeState.setFlowState(state);
				// make sure iContext is properly updated.
				invokeState.setIContext(state.getIContext());
			}

			// Errors raised during the run are kept on the state and rethrown here, so callers see
			// an exception instead of a partial pipeline.
			state.invoke();

			// result or exception is as expected
			if (state.getError() == null)
				return state.getPipeline();
			else
				throw state.getError();
		}
		catch( Exception e )
		{
			// Rethrows unchanged, so the exception the caller sees is the same one the state
			// reported.
			throw e;
		}
	}

	/**
	 * Returns a new empty Values on each call, whatever has run.
	 */
	public Values getPipeline()
	{
		return new Values();
	}

	public String getExceptionPath() {
		return "";
	}

	/**
	 * Depending on the search string type, searches the node name, the signature fields and the
	 * flow body. Any exception is logged and the results gathered so far are returned.
	 */
	public SearchResult search(SearchCondition searchCondition)
	{
		SearchResult result = buildSearchResult();
		String searchString = searchCondition.getSearchString();
		SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();

		JournalLogger.logDebugPlus(7, 160, getNSName().getFullName());

		try
		{
			switch (searchStringType) {
			case NODE:
				result.addResult(searchNodeName(searchString));
				break;
			case FIELD:
				// Field searches cover the signature first and then the flow steps through a
				// regular expression over the root.
				result.addResult(searchFieldInSignature(searchString, false, null, null));
				result.addResult(searchField(searchString));
				break;
			case BOTH:
				result.addResult(searchNodeName(searchString));
				result.addResult(searchFieldInSignature(searchString, false, null, null));
				result.addResult(searchField(searchString));
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			JournalLogger.logError(10, 160, getNSName().getFullName(), e.getMessage());
		}

		return result;
	}


	/**
	 * Searches the flow for one exact field path. If the signature's input or output references
	 * the record named by the first path item, the rest of the path is searched again without that
	 * prefix. Returns null when nothing matches.
	 */
	public SearchResult searchForPath(SearchCondition searchCondition, com.wm.lang.ns.Namespace ns) {

		SearchResult result = buildSearchResult();

		String wmPath = searchCondition.getSearchString();
		// The first parsed item carries the owning record's name when the path is anchored at a
		// record. That name becomes parentRef for the signature search.
		WmPathItem[] searchPathItems = WmPathInfo.parsePath(wmPath);

		String parentRef = null;
		if (searchPathItems[0].getNSName() != null && !searchPathItems[0].getNSName().isEmpty()){
			parentRef = searchPathItems[0].getNSName();
		}

		int indexOfInputPathItems = 0;
		int indexOfOutputPathItems = 0;

		//searchPathItems[0] is reresenting the beginning of the path in the signature
		//with reference to the parent, the default context point ("$") or the ancestors.
		WmPathItem rootPathItem= searchPathItems[0];

		// sig is the signature held by the base node. Only record references are considered, so an
		// inline input or output never shortens the path.
		if(sig != null && sig.getInput() instanceof NSRecordRef){
			NSName inTargetName = ((NSRecordRef)sig.getInput()).getTargetName();
			if (inTargetName != null && inTargetName.getFullName().equals(rootPathItem.getNSName())) {
				indexOfInputPathItems = 1;
			}
		}


		if(sig != null && sig.getOutput() instanceof NSRecordRef){
			NSName targetName = ((NSRecordRef)sig.getOutput()).getTargetName();
			if (targetName != null && targetName.getFullName().equals(rootPathItem.getNSName()) ) {
				indexOfOutputPathItems = 1;
			}
		}

		// When input and output reference the same record, only the input pass runs, so the same
		// shortened path is not searched twice.
		if (indexOfInputPathItems == 1 && indexOfOutputPathItems == 1 && (((NSRecordRef)sig.getOutput()).getTargetName().equals(((NSRecordRef)sig.getInput()).getTargetName()))) {
			indexOfOutputPathItems = 0;
		}

		/*
		 *The current node might have a signature reference to the record being refactored
		 */
		if(this.equals(searchCondition.getSourceNode())) {
			result.addResult(searchFieldInSignature(wmPath, true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));
		}

		/*
		 * Continues to search the nodes in the service for an exact path match
		 */
		Collection<Item> items = new LinkedHashSet<Item>();
		SearchData searchData = new SearchData(wmPath, items, sig, getNamespace());
		searchData.setSourceNode(searchCondition.getSourceNode());
		searchData.setSignatureType(searchCondition.getSignatureType());
		root.exactSearch(searchData);
		//Search for the path items if the path matches the input variable of the signature

		if (indexOfInputPathItems > 0){
			StringBuilder newWmPath = new StringBuilder();
			// Example: items [docA, name, first] with input referencing docA give a search path of
			// the last two items' toString values joined with no separator.
			for(int i = indexOfInputPathItems; i < searchPathItems.length; i++ ){
				newWmPath.append(searchPathItems[i].toString());
			}
			searchData.setSearchPath(newWmPath.toString());
			root.exactSearch(searchData);
		}

		//Search for path items in the output variable of the signature
		if (indexOfOutputPathItems > 0){
			StringBuilder newWmPath = new StringBuilder();
			for(int i = indexOfOutputPathItems; i < searchPathItems.length; i++ ){
				newWmPath.append(searchPathItems[i].toString());
			}
			searchData.setSearchPath(newWmPath.toString());
			root.exactSearch(searchData);
		}

		//Add the collected items to the result
		result.addResult(items);

		// Callers get null, not an empty result, when no step matched.
		if (result.getItems().isEmpty()) {
			return null;
		}

		return result;
	}

	/**
	 * Matches the search string as a regular expression across the flow steps and returns the hits
	 * in the order the root adds them.
	 */
	private Collection<Item> searchField(String searchString)
	{
		Collection<Item> items = new LinkedList<Item>();
		root.regexSearch(searchString, items);

		return items;
	}

	/**
	 * Tries the service path parser first, then the flow path parser, and returns the last item's
	 * sub-path. Any exception, including from an empty parse, falls through to the next parser and
	 * finally gives null.
	 */
	@Override
	public String createSubPath(String absolutePath) {
		try {
			ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
			return items[items.length - 1].getSubPath();
		} catch (Exception ex) {
			try {
				ServicePathInfo.ServicePathItem[] items = FlowPathInfo.current().parsePath(absolutePath);
				return items[items.length - 1].getSubPath();
			} catch (Exception ex2) {
				return null;
			}
		}
	}

	public String getParentRAD() {
		return gParentRAD;
	}

	/**
	 * A non-null value also registers the node with the dependency manager. null clears the field
	 * without registering.
	 */
	public void setParentRAD(String parentRAD) {
		if (parentRAD != null) {
			gParentRAD = parentRAD;
			NSNode node = getNamespace().getNode(getNSName());
			NSDependencyManager.current().register(node);
		}
		gParentRAD = parentRAD;
	}

	/**
	 * Recomputes schema info for every map and invoke step from the service's current signature.
	 */
	public void reconcile() {
		NSSignature sig = getSignature();
		reconcileSchemaInfo(sig, getFlowRoot());
	}


	/**
	 * A SignatureState is built over the whole root and the signature. The walk starts from the
	 * top-level steps and does nothing for a root with no steps.
	 */
	private void reconcileSchemaInfo(NSSignature sig, FlowRoot mappableRoot) {
		SignatureState sigState = new SignatureState(mappableRoot, getNamespace(), sig);

		if (sigState != null && getNamespace() != null) {
			int nodeCount = mappableRoot.getNodeCount();
			if (nodeCount <= 0)
				return;

			FlowElement [] nodes = mappableRoot.getNodes();
			for(FlowElement flowElement : nodes){
				updateSchemaInfo(flowElement, sigState);
			}
		}
	}

	/**
	 * Map and invoke steps get their schema info set directly. Any other step whose type marks it
	 * as a container has its children walked with the same SignatureState. Exit steps stop the
	 * walk.
	 */
	private void updateSchemaInfo(FlowElement flowElement, SignatureState sigState) {
		if(!isMapNode(flowElement) && !isInvokeNode(flowElement)){
			// not a map or an invoke node.
			if((!evaluateContainer(flowElement))){
				return;
			}

			int nodeCount = flowElement.getNodeCount();
			if (nodeCount <= 0)
				return;

			FlowElement [] nodes = flowElement.getNodes();
			for(FlowElement flowNode : nodes){
				updateSchemaInfo(flowNode, sigState);
			}

		} else {
			if(isMapNode(flowElement)){
				updateMapNodeSchemaInfo((FlowMap)flowElement, sigState);
			} else if(isInvokeNode(flowElement)){
				updateInvokeNodeSchemaInfo((FlowInvoke)flowElement, sigState);
			}
		}
	}

	/**
	 * A null element and the types MAP, EXIT and INVOKE count as leaves. Every other type, such as
	 * SEQUENCE or BRANCH, is walked into.
	 */
	private boolean evaluateContainer(FlowElement element){
		if(element == null){
			return false;
		}

		String type = element.getFlowType();
		if(type.equals("MAP") || type.equals("EXIT") || type.equals("INVOKE")){
			return false;
		} else {
			return true;
		}

	}

	private boolean isMapNode(FlowElement flowElement){
		return flowElement instanceof FlowMap;
	}

	private boolean isInvokeNode(FlowElement flowElement){
		return flowElement instanceof FlowInvoke;
	}

	/**
	 * A map with no mappings gets two empty records and no pipeline signature is computed.
	 * Otherwise the map gets the pipeline's input and output at this step, after transformers and
	 * nested for-each maps have been updated.
	 */
	private void updateMapNodeSchemaInfo(FlowMap flowMap, SignatureState sigState){
		int nodeCount = getNodeMappingsCount(flowMap);
		if (nodeCount <= 0){
			flowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
			return;
		}
		NSSignature pipelineSignature = sigState.getPipelineSignature(flowMap);
		NSRecord inputRecord = pipelineSignature.getInput();
		NSRecord outputRecord = pipelineSignature.getOutput();

		handleTransformersSchemaInfoUpdate(flowMap, inputRecord, outputRecord);
		handleMapForEachSchemaInfoUpdate(flowMap,pipelineSignature);

		flowMap.setSchemaInfo(inputRecord, outputRecord);
	}

	private void handleMapForEachSchemaInfoUpdate(FlowMap flowMap, NSSignature pipelineSignature) {
		// Each nested for-each map is updated against this map's pipeline signature, which
		// recurses through updateMapForEachSchemaInfo.
		FlowMapForEach[] forEachMaps = flowMap.getForEachMaps();

		if (forEachMaps != null) {
			for (int i=0; i<forEachMaps.length; i++) {
				FlowMapForEach flowMapForEach = forEachMaps[i];
				updateMapForEachSchemaInfo(flowMapForEach, pipelineSignature);
			}
		}
	}

	private void handleTransformersSchemaInfoUpdate(FlowMap flowMap, NSRecord inputRecord, NSRecord outputRecord) {
		// TRANSFORMER SCHEMA INFO NEEDS TO SET TO NULL
		FlowMapInvoke[] transformers = flowMap.getInvokeMaps();
		if (transformers != null) {
			for (int index = 0; index < transformers.length; index++) {
				FlowMap inputMap = transformers[index].getInputMap();
				inputMap.setSchemaInfo(null, null);
				FlowMap outputMap =transformers[index].getOutputMap();
				outputMap.setSchemaInfo(null, null);
			}
		}
	}

	/**
	 * Same pattern as a map step, except the records come from the for-each signature derived from
	 * the enclosing map's pipeline. Deeper for-each maps are then derived from this signature in
	 * turn.
	 */
	private void updateMapForEachSchemaInfo(FlowMapForEach flowMapForEach, NSSignature pipelineFlowMapSignature){
		FlowMap flowMap = flowMapForEach.getFlowMap();
		int nodeCount = getNodeMappingsCount(flowMap);
		if (nodeCount <= 0){
			flowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
			return;
		}
		ForEachSignature sig = new ForEachSignature(flowMapForEach, getNamespace());
		NSSignature forEachSignature = sig.getSignature(pipelineFlowMapSignature);
		NSRecord inputRecord = forEachSignature.getInput();
		NSRecord outputRecord = forEachSignature.getOutput();

		handleTransformersSchemaInfoUpdate(flowMap, inputRecord, outputRecord);
		handleMapForEachSchemaInfoUpdate(flowMap, forEachSignature);

		flowMap.setSchemaInfo(inputRecord, outputRecord);
	}

	/**
	 * Returns -1 for a missing map, so a "<= 0" check treats a missing map and an empty map the
	 * same way.
	 */
	private int getNodeMappingsCount(FlowMap flowMap) {
		if (flowMap == null) {
			return -1;
		}
		return flowMap.getNodeCount();
	}

	/**
	 * Example: input map with 3 mappings and no output map gives counts 3 and -1. Only the input
	 * map receives (pipeline input, service input), and nothing is set for the output. If both
	 * counts are <= 0, any maps that exist get empty records and the method returns before
	 * computing a signature.
	 */
	private void updateInvokeNodeSchemaInfo(FlowInvoke flowInvoke, SignatureState sigState){
		FlowMap inputFlowMap = flowInvoke.getInputMap();
		FlowMap outputFlowMap = flowInvoke.getOutputMap();
		int inputMappingsCount = getNodeMappingsCount(inputFlowMap);
		int outputMappingsCount = getNodeMappingsCount(outputFlowMap);

		if (inputMappingsCount <= 0 && inputFlowMap != null){
			inputFlowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
		}

		if (outputMappingsCount <= 0 && outputFlowMap != null){
			outputFlowMap.setSchemaInfo(new NSRecord(getNamespace()), new NSRecord(getNamespace()));
		}

		if (inputMappingsCount <= 0 && outputMappingsCount <= 0){
			return;
		}

		// get input & output for flow invoke.
		NSSignature pipelineSignature = sigState.getPipelineSignature(flowInvoke);
		NSRecord inputRecord = pipelineSignature.getInput();
		NSRecord outputRecord = pipelineSignature.getOutput();

		// invoke input record & output record
		NSRecord svcInputRecord = null;
		NSRecord svcOutputRecord = null;
		NSSignature invokeSig = getFlowInvokeSignature(flowInvoke);
		// When the invoked service's signature cannot be resolved, both service records stay null
		// and neither map is updated below.
		svcInputRecord = invokeSig != null ? invokeSig.getInput() : null;
		svcOutputRecord = invokeSig != null ? invokeSig.getOutput() : null;

		//  INPUT MAP SCHEMA INFO UPDATE
		if (inputFlowMap != null && inputMappingsCount > 0 && svcInputRecord != null && inputRecord != null) {
			inputFlowMap.setSchemaInfo(inputRecord, svcInputRecord);
		}

		// OUTPUT MAP SCHEMA INFO UPDATE
		if (outputFlowMap != null && outputMappingsCount > 0 && svcOutputRecord != null && outputRecord != null) {
			// The output map runs from the service's output to the pipeline, so its records are
			// given in the opposite order to the input map's.
			outputFlowMap.setSchemaInfo(svcOutputRecord, outputRecord);
		}
	}

	/**
	 * Resolves the signature of the service that the step invokes, through the current namespace.
	 */
	private NSSignature getFlowInvokeSignature(FlowInvoke flowInvoke) {
		NSSignature signature = InvokeSignature.getSignature(flowInvoke, getNamespace());
		return signature;
	}

	
}
