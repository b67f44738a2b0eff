/*
 * Turns the server's listener (port) definitions into deployable component configs and recreates
 * them on a target server through listener and access admin services. It can also test whether a
 * port exists and delete it, working from its asset name. Extraction reads each package's
 * listeners.cnf twice. The first pass gathers the reverse-invoke internal ports. The second builds
 * a config for every other port and folds access settings, plus the matching internal port, into
 * it. Deployment reads each stored port back, chooses add or update by asking getListener, then
 * applies service access, IP access type and host rules in that order. Asset names take the form
 * type.port[.bindAddress] or a listener key, optionally prefixed by a package name and a dot.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelper;
import com.wm.app.b2b.server.deployer.processors.helpers.PortHelperFactory;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Port Deployer asset implementation.
 *
 */
public class PortDeployerImpl extends AbstractDeployerImpl {

    /**
     * Key of the protocol value in a port's Values. getProtocol reads it, and PortHelperFactory
     * picks the protocol-specific helper from it.
     */
    public static final String PROTOCOL_KEY = "protocol";
    public static final String HTTP_PROTOCOL = "HTTP";
    public static final String HTTPS_PROTOCOL = "HTTPS";
    public static final String FTP_PROTOCOL = "FTP";
    public static final String FTPS_PROTOCOL = "FTPS";
    public static final String EMAIL_PROTOCOL = "Email";
    /**
     * These protocol names also serve as key prefixes in name matching. startsWith(FTP_PROTOCOL)
     * also accepts "FTPS..." keys, and startsWith(WS_PROTOCOL) also accepts "WebSocketSecure..."
     * keys.
     */
    public static final String FILE_POLLING_PROTOCOL = "FilePolling";
    public static final String WS_PROTOCOL = "WebSocket";
    public static final String WSS_PROTOCOL = "WebSocketSecure";

    /**
     * listenerType values. Each one becomes the first segment of the component names built by
     * getComponentNameFromPort and parsed by the asset-name helpers.
     */
    public static final String REGULAR_PORT = "Regular";
    public static final String REV_INVOKE_INTERNAL_PORT = "revinvokeinternal";
    public static final String REV_INVOKE_PORT = "revinvoke";
    public static final String DIAGNOSTIC_PORT = "Diagnostic";
    public static final String REGULAR_INTERNAL_PORT = "regularinternal";

    /**
     * KEY_KEY holds the listener's current key. LISTENER_KEY holds the key that the listener admin
     * services are addressed by; extract copies the original key into it.
     */
    public static final String KEY_KEY = "key";
    public static final String ACCESS_KEY = "access";
    public static final String INTERNAL_KEY = "internalPort";
    public static final String PROXY_PORT_KEY = "proxyPort";
    public static final String ENABLED_KEY = "enabled";
    public static final String LISTENER_KEY = "listenerKey";
    /**
     * Values of the hostAccessMode property: allow, deny and global map to the service values
     * include, exclude and global respectively.
     */
    public static final String GLOBAL_ACCESS_MODE = "global";
    public static final String ALLOW_ACCESS_MODE = "allow";
    public static final String DENY_ACCESS_MODE = "deny";
    public static final String ACCESS_MODE_INCLUDE = "include";
    public static final String ACCESS_MODE_EXCLUDE = "exclude";
    /**
     * Written as the internalEnable value of a proxy port, taken from the enabled flag of its
     * internal port.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#canExtractAssets()
     */
    @Override
    public boolean canExtractAssets(FileHandler fileHandler) {
        // Extraction is offered regardless of the file handler given.
        return true;
    }

    /**
     * Get the given port's protocol.
     *
     * @param port
     *            port values.
     * @return protocol associated with the given port.
     */
    public String getProtocol(Values port) {
        return port.getNonEmptyString(PROTOCOL_KEY);
    }

    /**
     * Extract each port definition into the file handler's archive.
     *
     * @param fileHandler
     *            file handler
     * @param messages List of ACDL report messages
     * @return List of extracted port component configurations
     * @throws DeployerException
     */
    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {
        // Per-package read failures are reported and skip only that package. A failure in
        // getAllRevInvokeInternalPorts, which reads every package first, aborts the whole extract
        // with a DeployerException.
        ArrayList<ComponentConfig> portCfgs = new ArrayList<ComponentConfig>();
        Resources res = fileHandler.getResources();
        String[] pkgs = res.getPackageList();
        // Internal ports are gathered up front so that each reverse-invoke proxy port can be
        // paired with its internal port, whatever the order of packages and listeners.
        Values[] internalPorts = getAllRevInvokeInternalPorts(pkgs, res);
        int successCount = 0;
        int failCount = 0;
        for (String pkg : pkgs) {
            Values config = null;
            try {
                config = getPackageListeners(pkg, res);
            } catch (IOException ex) {
                // The error is recorded against the package. config stays null, so the package's
                // ports are neither extracted nor counted.
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                        pkg, getAssetImplementationType(), ex));
            }
            if (config != null) {
                Values ports = (Values) config.get("listeners");
                Enumeration en = ports.elements();
                while (en.hasMoreElements()) {
                    Values port = (Values) en.nextElement();
                    ComponentConfig cc = null;
                    try {
                        // Keeps the key the port has on this server under listenerKey and records
                        // its source package. At deploy time, executePortCreationServices looks up
                        // an existing listener by this stored key.
                        port.put(LISTENER_KEY, port.getNonEmptyString(KEY_KEY));
                        port.put("oldPkg", pkg);
                        // Internal reverse-invoke ports get no component of their own and are not
                        // counted. Their settings travel inside the proxy port instead.
                        if (!"revinvokeinternal".equals(port.getString("listenerType"))) {
                            addAccessSettingsToPort(port, config);
                            if (REV_INVOKE_PORT.equals(port.getString("listenerType"))) {
                                addInternalPortToProxyPort(port, internalPorts);
                            }
                            cc = createComponentConfigForPort(port);
                            // What is stored here is the port Values with the listenerKey, oldPkg,
                            // access and internal* entries added above, not the raw listeners.cnf
                            // entry.
                            addDataToZipFile(port, cc.getName(), fileHandler);
                            portCfgs.add(cc);
                            successCount++;
                        }
                    } catch (Exception ex) {
                        // Any failure on one port (missing key, unknown type, helper error) is
                        // reported and counted, and the loop moves on. cc is still null if the
                        // failure came before the config was created.
                        handleErrorOnExtract(messages, ex, cc);
                        failCount++;
                    }
                }
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return portCfgs;
    }

    /**
     * Returns every listener whose listenerType is revinvokeinternal, across all packages.
     * Packages without a listeners.cnf contribute nothing, because getPackageListeners returns
     * null for them.
     */
    private Values[] getAllRevInvokeInternalPorts(String[] pkgs, Resources res) throws DeployerException {
        ArrayList<Values> internalPorts = new ArrayList<Values>();
        try {
            for (String pkg : pkgs) {
                Values config = getPackageListeners(pkg, res);
                if (config != null) {
                    Values ports = (Values) config.get("listeners");
                    Enumeration en = ports.elements();
                    while (en.hasMoreElements()) {
                        Values port = (Values) en.nextElement();
                        if (REV_INVOKE_INTERNAL_PORT.equals(port.getString("listenerType"))) {
                            internalPorts.add(port);
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            throw new DeployerException(ioe);
        }
        Values[] array = new Values[internalPorts.size()];
        return internalPorts.toArray(array);
    }

    /**
     * Linear search that needs both the port number string and the pkg value to match; the first
     * match wins and null means none. portNum and pkgName must be non-null, since equals is called
     * on them.
     */
    private Values getPortForPackage(String portNum, String pkgName, Values[] ports) {
        for (Values port : ports) {
            String portPkg = port.getNonEmptyString("pkg");
            String portPortNum = port.getNonEmptyString("port");
            if ((portNum.equals(portPortNum)) && (pkgName.equals(portPkg))) {
                return port;
            }
        }
        return null;
    }

    /**
     * Copies the matching internal port's settings into the proxy port under internal* keys, so
     * one component carries both listeners. Example: a proxy with internalPort "5555" and pkg
     * "MyPkg" pairs only with a revinvokeinternal listener whose port is "5555" and whose pkg is
     * "MyPkg". With no such listener the proxy port is left unchanged.
     */
    private void addInternalPortToProxyPort(Values proxyPort, Values[] internalPorts) {
        String intPortNum = proxyPort.getNonEmptyString(INTERNAL_KEY);
        String pkg = proxyPort.getNonEmptyString("pkg");
        Values internalPort = getPortForPackage(intPortNum, pkg, internalPorts);
        if (internalPort != null) {
            proxyPort.put(LISTENER_KEY, proxyPort.getNonEmptyString(KEY_KEY));
            proxyPort.put("oldPkg", pkg);
            proxyPort.put("internalEnable", (internalPort.getBoolean(ENABLED_KEY) ? YES : NO));
            proxyPort.put("internalListenerKey", internalPort.getNonEmptyString(KEY_KEY));
            proxyPort.put(INTERNAL_KEY, intPortNum);
            proxyPort.put("internalPkg", internalPort.getString("pkg"));
            proxyPort.put("internalSsl", internalPort.getString("ssl"));
            proxyPort.put("internalClientAuth", internalPort.getString("clientAuth"));
            proxyPort.put("internalBindAddress", internalPort.getString("bindAddress"));
            proxyPort.put("internalMaxQueue", internalPort.getString("maxQueue"));
            proxyPort.put("internalalias", internalPort.getString("alias"));
            proxyPort.put("internalkeyStore", internalPort.getString("keyStore"));
            proxyPort.put("internaltrustStore", internalPort.getString("trustStore"));
        }
    }

    /**
     * Reads <package config dir>/listeners.cnf and decodes it with XMLCoder. A missing file yields
     * null, so the package is treated as having no listeners. Other I/O errors propagate to the
     * caller.
     */
    private Values getPackageListeners(String pkg, Resources res) throws IOException {
        Values config;
        try {
            File listenersCnf = new File(res.getPackageConfigDir(pkg), "listeners.cnf");
            byte[] bytes = Files.readFully(listenersCnf);
            XMLCoder coder = new XMLCoder();
            config = coder.decodeFromBytes(bytes);
        } catch (FileNotFoundException fnfe) {
            config = null;
        }
        return config;
    }

    /**
     * The access section of listeners.cnf is keyed by listener key. The port receives its own
     * entry under "access". Nothing is added when the file has no access section.
     */
    private void addAccessSettingsToPort(Values port, Values config) throws DeployerException {
        Values accessSection = (Values) config.get(ACCESS_KEY);
        if (accessSection != null) {
            String key = port.getNonEmptyString(KEY_KEY);
            if (key == null) {
                throw new DeployerException("Found listener with no key");
            }
            Values access = accessSection.getValues(key);
            port.put(ACCESS_KEY, access);
        }
    }

    /**
     * Builds the component name as pkg.name. Example: pkg "MyPkg", type Regular, port 5555 and no
     * bind address give "MyPkg.Regular.5555" before formRuntimeComponentName is applied.
     */
    private ComponentConfig createComponentConfigForPort(Values port) throws DeployerException {
        String name = getComponentNameFromPort(port);
        String pkg = port.getNonEmptyString("pkg");
        if (Strings.isEmpty(pkg)) {
            throw new DeployerException("Found listener with no \"pkg\" value: " + name);
        }
        StringBuilder sb = new StringBuilder(pkg).append('.').append(name);
        name = sb.toString();
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("Port", name),
                    getAssetImplementationType());
        componentCfg.setDisplayName(port.getNonEmptyString(KEY_KEY));
        // Only packages whose names do not start with "Wm" get a dependency reference to their
        // package component.
        if (!pkg.startsWith("Wm")) {
            componentCfg.addReference(pkg, DeployerUtils.formRuntimeComponentName("ISPackage",
                    pkg), pkg, "design");
        }
        String trustStoreAlias = port.getNonEmptyString("trustStore");
        String keyStoreAlias = port.getNonEmptyString("keyStore");
        // Keystore and truststore alias references are added only when the port names those
        // aliases.
        if (trustStoreAlias != null) {
            TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentCfg, trustStoreAlias);
        }
        if (keyStoreAlias != null) {
            KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentCfg, keyStoreAlias);
        }

        // Extract the parameters specific to the port from the PortData
        // and set them against this port's ComponentConfig
        String protocol = getProtocol(port);
        // The helper for this protocol copies the protocol-specific parameters from the port into
        // the config and adds any further references it needs.
        PortHelper portHelper = PortHelperFactory.getPortHelper(protocol, port, componentCfg);
        portHelper.extractParameters();
        portHelper.addReferences();

        // Set the dynamic variable key on the ComponentConfig for those
        // ports that are polling-related; all others will be flagged as non-
        // dynamic.
        if (protocol.equals(EMAIL_PROTOCOL) || protocol.equals(FILE_POLLING_PROTOCOL)) {
            // Example: protocol "Email" with a converted name "B.x" gives the dynamic variable key
            // "email.B.x".
            componentCfg.setDynamicVariableKey(protocol.toLowerCase() + "."
                    + convertDynamicVariableName(componentCfg.getName(),
                            port.getNonEmptyString("portAlias")));
        } else {
            componentCfg.setDynamic(false);
        }

        return componentCfg;
    }

    /**
     * Drops everything up to and including the first dot, then keeps the next segment with its dot
     * and appends the alias. Example: "A.B.C" with alias "x" becomes "B.C", then "B.x". With no
     * second dot the alias is ignored and the remainder is returned. With no dot at all, the name
     * is returned unchanged.
     */
    private String convertDynamicVariableName(String name, String alias) {
        int idx = name.indexOf(".");
        String result = name;
        if (idx > -1) {
            result = result.substring(idx + 1);
        }
        idx = result.indexOf(".");
        if (idx > -1) {
            result = result.substring(0, idx + 1) + alias;
        }
        return result;
    }

    private String getComponentNameFromPort(Values port) throws DeployerException {
        String type = port.getNonEmptyString("listenerType");
        String portNum = port.getNonEmptyString("port");
        String bindAddr = port.getNonEmptyString("bindAddress");

        String key = port.getNonEmptyString(KEY_KEY);
        String name = null;
        if (REGULAR_PORT.equals(type) || DIAGNOSTIC_PORT.equals(type)
                || REGULAR_INTERNAL_PORT.equals(type) || REV_INVOKE_PORT.equals(type)
                || REV_INVOKE_INTERNAL_PORT.equals(type)) {
            StringBuffer sb = new StringBuffer(type).append('.').append(portNum);
            if (bindAddr != null) {
                sb.append('.').append(bindAddr);
            }
            name = sb.toString();
        } else if (key != null && (key.startsWith(FTP_PROTOCOL)
            || key.startsWith(FILE_POLLING_PROTOCOL)
            || key.startsWith(EMAIL_PROTOCOL)
            || key.startsWith(WS_PROTOCOL))) {
            name = key;
        } else {
            throw new DeployerException("Unrecognized port: key=" + key + ", type=" + type);
        }
        return name;
    }

    /**
     * Loads port components into the server through a series of service
     * invocations.
     *
     * @param compositeConfig
     *            package composite config object that has all the components
     *            (assets) to be deployed.
     * @param fileHandler
     *            file handler
     * @param messages List of ACDL report messages
     * @throws DeployerException generic deployer exception
     */
    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,
            List<AcdlReportMessage> messages)
            throws DeployerException {
        // Every component of this implementation type is deployed on its own. A failure is
        // reported and counted without stopping the rest, and a summary follows.
        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        Values port = null;
        for (ComponentConfig component : components) {
            try {
                port = getValuesFromComponent(component, fileHandler, dirNm);
                executePortCreationServices(port, component, compositeConfig, messages);
                successCount++;
            } catch (Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * A message is added only when the service output exists and carries a non-blank "message"
     * value.
     */
    private void addMessage(IData data,
            ComponentConfig component,
            List<AcdlReportMessage> messages,
            AcdlReportMessage.MessageType messageType) {
        if (data != null) {
            String message = IDataUtil.getString(data.getCursor(), "message");
            if (message != null && message.trim().length() > 0) {
                messages.add(new AcdlReportMessage(messageType, message, component.getName(),
                        component.getImplementationType()));
            }
        }
    }

    /**
     * The order matters: the listener is created or updated first, and its resulting key is then
     * used by every later access call.
     */
    private void executePortCreationServices(Values port, ComponentConfig component, CompositeConfig compositeConfig, List<AcdlReportMessage> messages)
            throws Exception {
        Values in = port;
        String protocol = getProtocol(in);
        // The helper is given the composite config before substituteParameters is called on it.
        PortHelper ph = PortHelperFactory.getPortHelper(protocol, in, component);
        ph.setCompositeConfig(compositeConfig);
        IData out = null;
        String portHelperKey = ph.getKey();
        String existingKey = in.getNonEmptyString(LISTENER_KEY);
        boolean portHelperKeyExists = false;
        boolean existingKeyExists = false;
        // Existence is checked under two keys: the key the helper derives and the key stored at
        // extract time. A match on either makes this an update rather than an add.
        if (listenerExists(portHelperKey, in.getNonEmptyString("pkg"))) {
            portHelperKeyExists = true;
        }
        if (listenerExists(existingKey, in.getNonEmptyString("pkg"))) {
            existingKeyExists = true;
        }
        String portAlias = in.getNonEmptyString("portAlias");
        if (portAlias == null) {
            // When the port has no alias, the listener service is asked not to validate one.
            in.put("validatePortAlias", "false");
        }
        if (portHelperKeyExists || existingKeyExists) {
            // Listener already exists - update it
            if (portHelperKeyExists) {
                // When the helper-derived key exists, it takes precedence over the stored key as
                // the listener to update.
                in.put(LISTENER_KEY, portHelperKey);
            }
            // disable the port
            out = executeService("wm.server.net.listeners", "disableListener", in.copy(), component, messages);
            addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);
            in.put("operation", "update");
            ph.substituteParameters();
            out = executeService("wm.server.net.listeners", "updateListener", in.copy(), component, messages);
            // The update can return a new key. Storing it in both keys lets the access calls below
            // address the renamed listener.
            String newKey = IDataUtil.getString(out.getCursor(), "newlistenerKey");
            if (newKey != null) {
                in.put(LISTENER_KEY, newKey);
                in.put(KEY_KEY, newKey);
            }
        } else {
            // Listener doesn't exist - add it
            in.put("operation", "add");
            // Both keys are removed so that the add call is sent without them. The key in the
            // service output then becomes the port's key.
            in.remove(LISTENER_KEY);
            in.remove(KEY_KEY);
            ph.substituteParameters();
            out = executeService("wm.server.net.listeners", "addListener", in.copy(), component, messages);
            in.put(LISTENER_KEY, IDataUtil.getString(out.getCursor(), "listenerKey"));
            in.put(KEY_KEY, IDataUtil.getString(out.getCursor(), "listenerKey"));
        }
        addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);

        in = getAccessSetTypeInputs(port);
        // Service access is set in two steps: setType applies the access entry's default type,
        // then addNodes adds the listed services.
        out = executeService("wm.server.portAccess", "setType", in.copy(), component, messages);
        addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);
        in = getAccessAddNodesInputs(port);
        out = executeService("wm.server.portAccess", "addNodes", in.copy(), component, messages);
        addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);

        in = getIPAccessTypeInputs(port, component);
        // in is null when no host access mode is known, and then no access type change is made.
        if (in != null) {
            out = executeService("wm.server.net", "changeIPAccessType", in.copy(), component, messages);
            addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);
        }

        // Host rules are skipped only when the new access type is global. When no mode was known,
        // getIPRuleAddInputs computes the same missing mode and also returns null, but a host list
        // service can still be added.
        if (in == null || !GLOBAL_ACCESS_MODE.equalsIgnoreCase(in.getNonEmptyString("newtype"))) {
            in = getIPRuleAddInputs(port, component);
            if (in != null) {
                out = executeService("wm.server.net", "ipRuleAdd", in.copy(), component, messages);
                addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);
            }
            in = getIPHostListServiceAddInputs(port, component);
            if (in != null) {
                out = executeService("wm.server.net", "ipHostListServiceAdd", in.copy(), component, messages);
                addMessage(out, component, messages, AcdlReportMessage.MessageType.MESSAGE);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getOutputFolderName()
     */
    @Override
    protected String getOutputFolderName() {
        // Folder in the archive that holds the port data.
        return "ports";
    }

    /**
     * A listener counts as existing when getListener, called with the key and package, returns a
     * non-empty factoryKey. This call takes no messages list.
     */
    private boolean listenerExists(String key, String packageName) throws DeployerException {
        IData data = IDataFactory.create(new String[][] {{LISTENER_KEY, key}, {"pkg", packageName}});
        IData result = executeService("wm.server.net.listeners", "getListener", data);
        IDataCursor cur = result.getCursor();
        return (IDataUtil.getNonEmptyString(cur, "factoryKey") != null);
    }

    /**
     * This is the implementation type identifier.
     *
     * @return implementation type
     */
    @Override
    public String getAssetImplementationType() {
        // Identifier that deploy uses to select this asset type's components from the composite
        // config.
        return "isport";
    }

    /**
     * The port must carry an access entry, which extract attaches from listeners.cnf. Its
     * "default" value becomes the access type.
     */
    public Values getAccessSetTypeInputs(Values port) {
        Values access = port.getValues(ACCESS_KEY);
        Values vals = new Values(3);
        vals.put("Action", "edit");
        vals.put("port", port.getString(KEY_KEY));
        vals.put("type", access.getString("default"));
        return vals;
    }

    /**
     * Input for addNodes: the port's key and its allowed or denied services joined into one
     * string.
     */
    public Values getAccessAddNodesInputs(Values port) {
        Values access = port.getValues(ACCESS_KEY);
        Values vals = new Values(4);
        vals.put("Action", "addNode");
        vals.put("submit", "Save Additions");
        vals.put("port", port.getString(KEY_KEY));
        vals.put("services", getAllowedDeniedSvcs(access));
        return vals;
    }

    /**
     * Joins the access entry's "nodes" set with newlines. Example: nodes a and b give "a\nb". A
     * missing set gives "".
     */
    private String getAllowedDeniedSvcs(Values access) {
        StringBuffer services = new StringBuffer("");
        StringSet ss = (StringSet) access.get("nodes");
        if (ss != null) {
            Enumeration en = ss.elements();
            while (en.hasMoreElements()) {
                if (services.length() > 0) {
                    services.append('\n');
                }
                services.append((String) en.nextElement());
            }
        }
        return (services.length() > 0 ? services.toString() : "");
    }

    /**
     * The hostAccessMode component property wins when it is allow, deny or global, compared
     * case-insensitively. Any other value, or no property at all, falls back to the port's own
     * hostAccessMode. Returns null when no mode is found.
     */
    public Values getIPAccessTypeInputs(Values port, ComponentConfig component) {
        String accessMode = null;
        PropertyConfig hostAccessModeProp = component.getProperty("hostAccessMode");
        if (hostAccessModeProp != null) {
            String accessModeVal = hostAccessModeProp.getValue();
            if (ALLOW_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = ACCESS_MODE_INCLUDE;
            } else if (DENY_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = ACCESS_MODE_EXCLUDE;
            } else if (GLOBAL_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = GLOBAL_ACCESS_MODE;
            } else {
                accessMode = port.getNonEmptyString("hostAccessMode");
            }
        } else {
            accessMode = port.getNonEmptyString("hostAccessMode");
        }
        Values vals = null;
        if (accessMode != null) {
            vals = new Values();
            vals.put("action", "settype");
            vals.put("newtype", accessMode);
            vals.put("pkg", port.getString("pkg"));
            vals.put(LISTENER_KEY, port.getString(KEY_KEY));
        }
        return vals;
    }

    /**
     * Uses the same mode selection as getIPAccessTypeInputs. The host list comes from the hostList
     * property, and only when hostAccessMode is set as a property; otherwise it stays null. In
     * include mode the list is sent as "deny", and in every other mode as "allow".
     */
    public Values getIPRuleAddInputs(Values port, ComponentConfig component) {
        String accessMode = null;
        String hostList = null;
        PropertyConfig hostAccessModeProp = component.getProperty("hostAccessMode");
        PropertyConfig hostListProp = component.getProperty("hostList");
        if (hostAccessModeProp != null) {
            hostList = hostListProp.getValue();
            String accessModeVal = hostAccessModeProp.getValue();
            if (ALLOW_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = ACCESS_MODE_INCLUDE;
            } else if (DENY_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = ACCESS_MODE_EXCLUDE;
            } else if (GLOBAL_ACCESS_MODE.equalsIgnoreCase(accessModeVal)) {
                accessMode = GLOBAL_ACCESS_MODE;
            } else {
                accessMode = port.getNonEmptyString("hostAccessMode");
            }
        } else {
            accessMode = port.getNonEmptyString("hostAccessMode");
        }
        Values vals = null;
        if (accessMode != null) {
            vals = new Values();
            vals.put("action", "add");
            vals.put("pkg", port.getString("pkg"));
            vals.put(LISTENER_KEY, port.getString(KEY_KEY));
            if (ACCESS_MODE_INCLUDE.equals(accessMode)) {
                vals.put("deny", hostList);
            } else {
                vals.put("allow", hostList);
            }
        }
        return vals;
    }

    /**
     * An allow-service property takes precedence over a deny-service property, and each needs its
     * interval property alongside. With neither property, all four values come from the port.
     * Returns null when no service is named. When both are named, only the allow service is sent.
     */
    public Values getIPHostListServiceAddInputs(Values port, ComponentConfig component) {
        String hostsAllowListService = "";
        String hostsAllowListServiceInterval = "";
        String hostsDenyListService = "";
        String hostsDenyListServiceInterval = "";
        PropertyConfig allowSvc = component.getProperty("hostAllowService");
        PropertyConfig allowSvcInterval = component.getProperty("hostAllowServiceRefreshInterval");
        PropertyConfig denySvc = component.getProperty("hostDenyService");
        PropertyConfig denySvcInterval = component.getProperty("hostDenyServiceRefreshInterval");
        if (allowSvc != null) {
            hostsAllowListService = allowSvc.getValue();
            hostsAllowListServiceInterval = allowSvcInterval.getValue();
        } else if (denySvc != null) {
            hostsDenyListService = denySvc.getValue();
            hostsDenyListServiceInterval = denySvcInterval.getValue();
        } else {
            hostsAllowListService = port.getNonEmptyString("hostAllowService");
            hostsAllowListServiceInterval = port.getNonEmptyString("hostAllowServiceRefreshInterval");
            hostsDenyListService = port.getNonEmptyString("hostDenyService");
            hostsDenyListServiceInterval = port.getNonEmptyString("hostDenyServiceRefreshInterval");
        }
        Values vals = null;
        if (!ValidationsUtil.isNullOREmpty(hostsAllowListService)
                || !ValidationsUtil.isNullOREmpty(hostsDenyListService)) {
            vals = new Values();
            vals.put(LISTENER_KEY, port.getString(KEY_KEY));
            vals.put("pkg", port.getString("pkg"));
            if (!ValidationsUtil.isNullOREmpty(hostsAllowListService)) {
                vals.put("allowListService", hostsAllowListService);
                vals.put("allowListServiceInterval", hostsAllowListServiceInterval);
            } else {
                vals.put("denyListService", hostsDenyListService);
                vals.put("denyListServiceInterval", hostsDenyListServiceInterval);
            }
        }
        return vals;
    }

    /**
     * This method verifies if an asset with the given asset name is present on the server or not, using the
     * listeners reported by ListenerAdmin.
     *
     * @return true if it exists already, false otherwise
     */
    @Override
    protected boolean assetExists(String assetName) {
        // Port-number names match a listener by port and, when a package prefix is present, by
        // package. Key names match a listener key with ':' replaced by '.'. Any exception, such as
        // a bad port number, reports the asset as absent.
        try {
            ServerListenerIf[] listeners = ListenerAdmin.listListeners();
            String pkg = getPackageNameFromAssetName(assetName);
            String assetName1 = assetName;
            if (pkg != null) {
                assetName1 = removePkgNameFromAssetName(assetName);
            }

            if (assetName1.startsWith(REGULAR_PORT) || assetName1.startsWith(DIAGNOSTIC_PORT) || assetName1.startsWith(REGULAR_INTERNAL_PORT) || assetName1.startsWith(REV_INVOKE_PORT)
                    || assetName1.startsWith(REV_INVOKE_INTERNAL_PORT)) {
                int port = getPortNumFromAssetName(assetName1);
                for (ServerListenerIf listener : listeners) {
                    if (listener.getPort() == port && (pkg == null || listener.getPackage().equals(pkg))) {
                        return true;
                    }
                }
            } else if (assetName1.startsWith(FTP_PROTOCOL) || assetName1.startsWith(FILE_POLLING_PROTOCOL) || assetName1.startsWith(EMAIL_PROTOCOL) || assetName1.startsWith(WS_PROTOCOL)) {
                for (ServerListenerIf listener : listeners) {
                    if (listener.getKey().replace(":", ".").equals(assetName1) && (pkg == null || listener.getPackage().equals(pkg))) {
                        return true;
                    }
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
    	String INTERFACE = "wm.server.net.listeners";
    	String SVCNAME = "deleteListener";
        try {
            ServerListenerIf[] listeners = ListenerAdmin.listListeners();

            String pkg = getPackageNameFromAssetName(assetName);
            if (pkg == null) {
                String msg = DeployerUtils.formatMessage("portCannotBeDeleted",new Object[]{assetId});
                throw new DeployerException(msg);
            }
            String assetName1 = removePkgNameFromAssetName(assetName);

            IData out = null;
            if (assetName1.startsWith(REGULAR_PORT) || assetName1.startsWith(DIAGNOSTIC_PORT) || assetName1.startsWith(REGULAR_INTERNAL_PORT) || assetName1.startsWith(REV_INVOKE_PORT)
                    || assetName1.startsWith(REV_INVOKE_INTERNAL_PORT)) {
                int port = getPortNumFromAssetName(assetName1);
                // Every listener that matches is deleted, but only the output of the last delete
                // is used for the report.
                for (ServerListenerIf listener : listeners) {
                    if (listener.getPort() == port && listener.getPackage().equals(pkg)) {
                        out = executeService(INTERFACE,
                                SVCNAME, getDeleteListenersInput(listener));
                    }
                }
            } else if (assetName1.startsWith(FTP_PROTOCOL) || assetName1.startsWith(FILE_POLLING_PROTOCOL) || assetName1.startsWith(EMAIL_PROTOCOL) || assetName1.startsWith(WS_PROTOCOL)) {
                for (ServerListenerIf listener : listeners) {
                    if (listener.getKey().replace(":", ".").equals(assetName1) && listener.getPackage().equals(pkg)) {
                        out = executeService(INTERFACE,
                                SVCNAME, getDeleteListenersInput(listener));
                    }
                }
            }

            if (out != null) {
                addDeleteMessageFromIData(messages, out, "message", assetId);
            } else {
                // With no matching listener, the asset is reported as not existing rather than
                // treated as an error.
                addDeleteMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[]{assetId}), assetId);
            }

        } catch (Exception e) {
            // Any failure, including the missing-package case above, is rethrown wrapped in a
            // DeployerException.
            throw new DeployerException(e);
        }
    }

    private IData getDeleteListenersInput(ServerListenerIf listener) {
        // Addresses the listener by its own key and package, as reported by ListenerAdmin.
        IData input = IDataFactory.create(new Object[][] { { "listenerKey", listener.getKey() }, { "pkg", listener.getPackage() } });
        return input;
    }

    /**
     * Names that start with a listener type or with FTP, FilePolling or Email have no package
     * prefix. Otherwise the text before the first dot is the package. Example:
     * "MyPkg.Regular.5555" gives "MyPkg". A name of that other kind with no dot makes substring
     * throw.
     */
    private String getPackageNameFromAssetName(String assetName) {
        if (assetName.startsWith(REGULAR_PORT) || assetName.startsWith(DIAGNOSTIC_PORT) || assetName.startsWith(REGULAR_INTERNAL_PORT) || assetName.startsWith(REV_INVOKE_PORT)
                || assetName.startsWith(REV_INVOKE_INTERNAL_PORT)) {
            return null;
        } else if (assetName.startsWith(FTP_PROTOCOL) || assetName.startsWith(FILE_POLLING_PROTOCOL) || assetName.startsWith(EMAIL_PROTOCOL)) {
            return null;
        } else {
            int index = assetName.indexOf(".");
            return assetName.substring(0, index);
        }
    }

    private String removePkgNameFromAssetName(String assetName) {
        // Without a dot, indexOf returns -1, so the whole name is returned.
        int index = assetName.indexOf(".");
        return assetName.substring(index + 1);
    }

    /**
     * Takes the text between the first and second dots, or everything after the first dot when
     * there is no second one. Example: "Regular.5555.127.0.0.1" gives 5555. Non-numeric text
     * throws NumberFormatException.
     */
    private int getPortNumFromAssetName(String assetName) {
        int index = assetName.indexOf(".");
        int index2 = assetName.indexOf(".", index + 1);
        String num = null;
        if (index2 > 0) {
            num = assetName.substring(index + 1, index2);
        } else {
            num = assetName.substring(index + 1);
        }
        return Integer.parseInt(num);
    }
}
