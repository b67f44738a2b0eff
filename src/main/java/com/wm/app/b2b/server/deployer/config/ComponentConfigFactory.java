/*
 * Builds deployment component configurations from namespace assets and from the files and folders
 * of a package. Each configuration gets an implementation type string and a list of "design"
 * references to the components it depends on. The public createComponentConfig(Asset, messages)
 * switches on the asset type and hands off to a private builder for that type. Most builders start
 * from initComponentConfig or createServiceComponentConfig and then add references for called
 * services, record references, source files and endpoint or JMS aliases; missing names become
 * warnings in the caller's message list. Assets that no switch case handles go to the registered
 * asset handlers, while createComponentForPackageFilesAndFolders walks a package directory and
 * adds folder and file components directly to a CompositeConfig.
 */
package com.wm.app.b2b.server.deployer.config;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.JMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSGraphQLDescriptorAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRESTResourceAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSRecordRefAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.NSWebSocketEndpointAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TriggerAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDOperationAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.zallador.is.metadata.types.AssetType;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.SolutionAssembler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.processors.JMSAliasDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.WebserviceEndpointAliasDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.FileUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ComponentConfigFactory {
    /**
     * Shared instance, created the first time instance() is called; the static builders
     * createComponentConfig(String, String) and initComponentConfig can be used without it.
     */
    private static ComponentConfigFactory instance;

    /**
     * Creates the instance on the first call only and returns that same object on every later
     * call.
     */
    public static ComponentConfigFactory instance() {
        if (instance == null) {
            instance = new ComponentConfigFactory();
        }
        return instance;
    }

    /**
     * Builds a bare component with no display name and no references. The component name comes
     * from DeployerUtils.formComponentName over the asset name, while the implementation keeps the
     * raw asset name together with the given type. The file-based builder below calls this with a
     * dotted path that has the package name in front.
     */
    public static ComponentConfig createComponentConfig(String assetName, String assetType) {
        // Getting the component name
        String name = DeployerUtils.formComponentName(assetName);
        ComponentConfig config = new ComponentConfig(name);

        // Creating the entry
        ImplementationConfig implementationConfig = new ImplementationConfig(assetType, assetName);
        config.setImplementation(implementationConfig);

        return config;
    }

    /**
     * Common starting point for namespace assets. The component name is formComponentName over the
     * NSName, the implementation namespace comes from formNamespaceName, and the display name is
     * the node's full name. Callers add references afterwards.
     */
    public static ComponentConfig initComponentConfig(NSNodeAsset asset, String type) {
        String name = DeployerUtils.formComponentName(asset.getNSName());
        ComponentConfig config = new ComponentConfig(name);
        NSName nsName = asset.getNSName();
        String namespace = DeployerUtils.formNamespaceName(nsName);
        ImplementationConfig implementationConfig = new ImplementationConfig(type, namespace);
        config.setImplementation(implementationConfig);
        config.setDisplayName(nsName.getFullName());
        return config;
    }

    /**
     * Starts from the service configuration (input, output and specification references), then
     * adds one design reference for each service the flow asset reports through getServices. The
     * reference is named by that service's display name and points at its component name and full
     * name.
     */
    private ComponentConfig createComponentConfig(FlowServiceAsset flowServiceAsset, String type) {
        ComponentConfig componentConfig = createServiceComponentConfig(flowServiceAsset, type);
        Collection<NSServiceAsset> services = flowServiceAsset.getServices();
        for (NSServiceAsset service : services) {
            componentConfig.addReference(service.getDisplayName(), DeployerUtils.formComponentName(service.getNSName()), service.getNSName().getFullName(), "design");
        }
        return componentConfig;
    }

    /**
     * Used by the dispatch for both FLOW_SERVICE and PROCESS_STEP_WRAPPER_SERVICE, so both get the
     * same "isflowservice" type.
     */
    private ComponentConfig createComponentConfig(FlowServiceAsset flowServiceAsset) {
        return createComponentConfig(flowServiceAsset, "isflowservice");
    }

    /**
     * Adds a reference only when the file exists on disk. A single name, derived from the file's
     * path under parentDir, serves as reference name, target component and target full name. A
     * missing source or class file therefore adds nothing and raises no error.
     */
    private void addFileAsDependsOn(ComponentConfig componentConfig, File parentDir, File childFile) {
        if (childFile.exists()) {
            String name = DeployerUtils.formComponentName(parentDir, childFile);
            componentConfig.addReference(name, name, name, "design");
        }
    }

    /**
     * Resolves the Java source file and compiled class file for a service under its package and
     * adds each one that exists as a reference.
     */
    private void addJavaFilesAsDependsOn(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
        String packageName = nsServiceAsset.getPackageName();
        File packagesDir = PackageManager.getPackageDir();
        Resources resources = Server.getResources();
        NSName interfaceName = nsServiceAsset.getNSName().getInterfaceNSName();
        File classFile = null;
        File javaFile = null;

        // Only a Java service with a non-blank class name looks its files up by that class name
        // first; C services and blank class names go straight to the interface-based lookup.
        if (nsServiceAsset instanceof JavaServiceAsset) {
            JavaServiceAsset jsAsset = (JavaServiceAsset) nsServiceAsset;
            String className = jsAsset.getClassName();
            if (className != null && className.trim().length() > 0) {
                classFile = resources.getNSNodeJavaClass(packageName, className, interfaceName, false);
                javaFile = resources.getNSNodeJavaSource(packageName, className, interfaceName, false);
            }
        }

        // Falls back to the lookup by interface name when no class-name lookup ran or it returned
        // null. Class and source are resolved independently, so one can come from each path.
        if (classFile == null) {
            classFile = resources.getNSNodeJavaClass(packageName, interfaceName, false);
        }

        if (javaFile == null) {
            javaFile = resources.getNSNodeJavaSource(packageName, interfaceName, false);
        }

        // The source file is added before the class file; either one is skipped by
        // addFileAsDependsOn when it does not exist.
        addFileAsDependsOn(componentConfig, packagesDir, javaFile);
        addFileAsDependsOn(componentConfig, packagesDir, classFile);
    }

    /**
     * A service can have several C source files, and each existing one becomes a reference. A null
     * array adds nothing.
     */
    private void addCFilesAsDependsOn(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
        String packageName = nsServiceAsset.getPackageName();
        File packagesDir = PackageManager.getPackageDir();
        Resources resources = Server.getResources();
        File[] cFiles = resources.getNSNodeCSource(packageName, nsServiceAsset.getNSName(), false);

        if (cFiles != null) {
            for (File cFile : cFiles) {
                addFileAsDependsOn(componentConfig, packagesDir, cFile);
            }
        }
    }

    /**
     * Adds a reference to every other Java-type service in the same interface node as the given
     * service. The service itself and any child that is not a JavaService are skipped, and so are
     * services whose subtype is "c".
     */
    private void addJavaServicesOfInterface(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
        NSName nsName = nsServiceAsset.getNSName();
        NSName ifcName = nsName.getInterfaceNSName();
        // The interface node is fetched from the current namespace by the service's interface name
        // and cast to NSInterface.
        NSInterface parentNode = (NSInterface) Namespace.current().getNode(ifcName);

        NSNode[] siblings = parentNode.getNodes();
        if (siblings != null) {
            for (NSNode child : siblings) {
                NSName service = child.getNSName();
                // Comparing full names keeps the service from referencing itself.
                if (!service.getFullName().equals(nsName.getFullName())) {
                    if (child instanceof JavaService) {
                        JavaService javaService = (JavaService) child;
                        // Both conditions must hold: the service type must report isJavaService,
                        // and its subtype must differ from "c".
                        if (javaService.getServiceType().isJavaService()
                                && !javaService.getServiceType().getSubtype().equals("c")) {
                            componentConfig.addReference(service.getFullName(), DeployerUtils.formComponentName(service),
                                    service.getFullName(), "design");
                        }
                    }
                }
            }
        }
    }

    /**
     * Java service: common service references first, then its source and class files, then the
     * other Java services in the same interface.
     */
    private ComponentConfig createComponentConfig(JavaServiceAsset javaServiceAsset) {
        ComponentConfig componentConfig = createServiceComponentConfig(javaServiceAsset,
                "isjavaservice");
        addJavaFilesAsDependsOn(componentConfig, javaServiceAsset);
        addJavaServicesOfInterface(componentConfig, javaServiceAsset);
        return componentConfig;
    }

    /**
     * C service: same steps as the Java case, plus the C source files found for the service, added
     * between the Java files and the sibling services.
     */
    private ComponentConfig createComponentConfig(CServiceAsset cServiceAsset) {
        ComponentConfig componentConfig = createServiceComponentConfig(cServiceAsset,
                "iscservice");
        addJavaFilesAsDependsOn(componentConfig, cServiceAsset);
        addCFilesAsDependsOn(componentConfig, cServiceAsset);
        addJavaServicesOfInterface(componentConfig, cServiceAsset);
        return componentConfig;
    }

    /**
     * Gets only the common service references: input, output and specification.
     */
    private ComponentConfig createComponentConfig(XSLTServiceAsset xsltServiceAsset) {
        return createServiceComponentConfig(xsltServiceAsset, "isxsltservice");
    }

    /**
     * Specifications also go through the common service builder, so a specification's own input
     * and output record references are recorded.
     */
    private ComponentConfig createComponentConfig(SpecServiceAsset specServiceAsset) {
        return createServiceComponentConfig(specServiceAsset, "isspecification");
    }

    /**
     * The two-argument call resolves to the flow-service overload. The connector therefore also
     * references each service it reports and its input, output and specification, before the
     * consumer reference is handled.
     */
    private ComponentConfig createComponentConfig(WSConnectorServiceAsset wsConnectorServiceAsset, List<AcdlReportMessage> messages) {
        ComponentConfig componentConfig = createComponentConfig(wsConnectorServiceAsset,
                "iswsconnector");
        // Without a parent consumer, a WARNING naming the connector goes into messages and no
        // consumer reference is made; the configuration is still returned. Otherwise the consumer
        // becomes a reference whose name and component both come from formComponentName over it.
        if (wsConnectorServiceAsset.getParentConsumer() == null) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                    DeployerUtils.formatMessage("connectorWithoutConsumer", new Object[] {wsConnectorServiceAsset.getNSName().getFullName()}),
                    "iswsconnector", "iswsconnector"));
        } else {
            componentConfig.addReference(
                    DeployerUtils.formComponentName(wsConnectorServiceAsset.getParentConsumer()),
                    DeployerUtils.formComponentName(wsConnectorServiceAsset.getParentConsumer()),
                    wsConnectorServiceAsset.getParentConsumer(), "design");
        }
        return componentConfig;
    }

    /**
     * Adds two references: one for the deployment descriptor and one for the compiled project.
     * Each path is formed from the package name and the asset's value, and that one string is used
     * as reference name, component name and target.
     */
    private ComponentConfig createComponentConfig(BlazeRuleServiceAsset blazeRuleServiceAsset) {
        ComponentConfig componentConfig = createServiceComponentConfig(blazeRuleServiceAsset,
                "blazeruleservice");
        String blazeDescriptor = DeployerUtils.formBlazeDeploymentDescriptor(blazeRuleServiceAsset.getPackageName(),
                blazeRuleServiceAsset.getDeploymentDescriptor());
        String compiledProject = DeployerUtils.formBlazeCompiledProject(blazeRuleServiceAsset.getPackageName(),
                blazeRuleServiceAsset.getCompiledProject());
        componentConfig.addReference(blazeDescriptor, blazeDescriptor,
                blazeDescriptor, "design");
        componentConfig.addReference(compiledProject, compiledProject,
                compiledProject, "design");
        return componentConfig;
    }

    /**
     * Document type: base configuration plus one reference for each record reference found
     * anywhere in its field tree. Fields that are neither records nor record references add
     * nothing.
     */
    private ComponentConfig createComponentConfig(NSRecordAsset docTypeAsset) {
        ComponentConfig config = initComponentConfig(docTypeAsset, "isdocumenttype");
        addReferences(docTypeAsset.getPackageName(), docTypeAsset.getPackageName(), config, docTypeAsset);
        return config;
    }

    /**
     * Walks the fields depth-first. A record-reference field adds one reference and is not
     * descended into, while a nested record is walked recursively, so references at any nesting
     * depth are collected.
     */
    private void addReferences(String sourcePackageName, String targetPackageName, ComponentConfig config, NSRecordAsset recordAsset) {
        Collection<NSNodeAsset> fields = recordAsset.getFields();
        for (NSNodeAsset field : fields) {
            if (field instanceof NSRecordRefAsset) {
                addReferences(sourcePackageName, field.getPackageName(), config, (NSRecordRefAsset) field);
            } else if (field instanceof NSRecordAsset) {
                addReferences(sourcePackageName, field.getPackageName(), config, (NSRecordAsset) field);
            }
        }
    }

    /**
     * Records one reference for the referenced record. The name is the target's node name, the
     * component comes from formComponentName over the target NSName, and the target is its full
     * name. The two package-name arguments do not affect the result here.
     */
    private void addReferences(String sourcePackageName, String targetPackageName, ComponentConfig config, NSRecordRefAsset refAsset) {
        String recName = refAsset.getRecordRef().getTargetName().getNodeName().toString();
        config.addReference(recName, DeployerUtils.formComponentName(refAsset.getRecordRef().getTargetName()), refAsset.getRecordRef().getTargetName().getFullName(), "design");
    }

    /**
     * Shared base for service types. The input and output signatures each add one reference if
     * they are record references, or have their fields walked if they are inline records; any
     * other kind adds nothing. A reference to the specification is added last, when the service
     * has one.
     */
    private ComponentConfig createServiceComponentConfig(NSServiceAsset serviceAsset, String type) {
        ComponentConfig config = initComponentConfig(serviceAsset, type);
        String sourcePackageName = serviceAsset.getPackageName();
        NSNodeAsset input = serviceAsset.getInput();

        if (input instanceof NSRecordRefAsset) {
            addReferences(sourcePackageName, input.getPackageName(), config, (NSRecordRefAsset) input);
        } else if (input instanceof NSRecordAsset) {
            addReferences(sourcePackageName, input.getPackageName(), config, (NSRecordAsset) input);
        }

        NSNodeAsset output = serviceAsset.getOutput();

        if (output instanceof NSRecordRefAsset) {
            addReferences(sourcePackageName, output.getPackageName(), config, (NSRecordRefAsset) output);
        } else if (output instanceof NSRecordAsset) {
            addReferences(sourcePackageName, output.getPackageName(), config, (NSRecordAsset) output);
        }

        SpecServiceAsset spec = serviceAsset.getSpecification();

        // A service without a specification gets no specification reference.
        if (spec != null) {
            config.addReference(spec.getDisplayName(), DeployerUtils.formComponentName(spec.getNSName()), spec.getNSName().getFullName(), "design");
        }
        return config;
    }

    /**
     * Each package named in the manifest's required-package list becomes a reference to that
     * package's runtime component, formed from "ISPackage" and the package name. A package thus
     * depends on its prerequisites; a null list adds nothing.
     */
    private void addPackageReferences(ComponentConfig config, PackageAsset packageAsset) {
        String[] requiredPackageNames = packageAsset.getPackage().getManifest().getRequiredPackageNames();
        if (requiredPackageNames != null) {
            for (String packageName : requiredPackageNames) {
                config.addReference(packageName, DeployerUtils.formRuntimeComponentName("ISPackage", packageName), packageName, "design");
            }
        }
    }

    /**
     * Packages bypass initComponentConfig. The component name is the "ISPackage" runtime form of
     * formComponentName over the display name, the implementation namespace is getName, and the
     * display name is the asset's display name.
     */
    private ComponentConfig createComponentConfig(PackageAsset packageAsset) {
        String name = DeployerUtils.formComponentName(packageAsset.getDisplayName());
        ComponentConfig config = new ComponentConfig(DeployerUtils.formRuntimeComponentName("ISPackage", name));
        String type = "ispackage";

        String namespace = packageAsset.getName();
        ImplementationConfig implementationConfig = new ImplementationConfig(type, namespace);
        config.setImplementation(implementationConfig);
        config.setDisplayName(packageAsset.getDisplayName());
        addPackageReferences(config, packageAsset);
        return config;
    }

    /**
     * Shared by consumer and provider descriptors. It first references every non-null target among
     * the descriptor's references. Then, for each binder, it resolves the port alias or default
     * against the descriptor node and, when that alias is not empty, adds an endpoint-alias
     * reference with the binder's transport type and the consumer or provider kind passed in.
     */
    private void addWSDReferences(ComponentConfig config, WSDAsset wsdAsset, WSEndpoint.WSEndpointAliasType wsType) {
        NSReference[] references = wsdAsset.getWSDReferences();
        for (NSReference reference : references) {
            // Null entries, and entries without a target, are skipped rather than recorded.
            if (reference != null && reference.getReference() != null) {
                config.addReference(reference.getReference().toString(),
                        DeployerUtils.formComponentName(reference.getReference()),
                        reference.getReference().getFullName(), "design");
            }
        }

        ListIterator<WSBinder> binderList = wsdAsset.getBinderList();
        while (binderList.hasNext()) {
            WSBinder wsBinder = binderList.next();
            if (wsBinder != null) {
                String portAlias = wsBinder.getPortAliasOrDefault((NSWSDescriptor) wsdAsset.getNode());
                // A binder whose resolved alias is empty contributes no alias reference.
                if (!Strings.isEmpty(portAlias)) {
                    WebserviceEndpointAliasDeployerImpl.addWebserviceEndpointAliasReference(config, portAlias,
                            wsBinder.getTransportType(), wsType);
                }
            }
        }
    }

    /**
     * Consumer descriptor: descriptor references plus endpoint aliases of the CONSUMER kind.
     */
    private ComponentConfig createComponentConfig(WSDConsumerAsset wsdAsset) {
        ComponentConfig config = initComponentConfig(wsdAsset, "iswsdconsumer");
        addWSDReferences(config, wsdAsset, WSEndpoint.WSEndpointAliasType.CONSUMER);
        return config;
    }

    /**
     * Provider descriptor: first references the implementing service of each operation by node
     * name, then adds the descriptor references and the PROVIDER-kind endpoint aliases.
     */
    private ComponentConfig createComponentConfig(WSDProviderAsset wsdProviderAsset) {
        ComponentConfig config = initComponentConfig(wsdProviderAsset, "iswsdprovider");
        List<WSDOperationAsset> operations = wsdProviderAsset.getOperations();
        for (WSDOperationAsset operation : operations) {
            NSName serviceName = operation.getService();
            config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
        }
        addWSDReferences(config, wsdProviderAsset, WSEndpoint.WSEndpointAliasType.PROVIDER);
        return config;
    }


    /**
     * For each service of the trigger, a known name adds a reference. A service with a null NSName
     * adds a WARNING naming the trigger instead, and the loop continues. The connection alias is
     * handled after all services.
     */
    private ComponentConfig createComponentConfig(JMSTriggerAsset jmsTriggerAsset, List<AcdlReportMessage> messages) {
        ComponentConfig config = initComponentConfig(jmsTriggerAsset, "isjmstrigger");
        ArrayList<NSServiceAsset> services = jmsTriggerAsset.getServices();
        for (NSServiceAsset svc : services) {
            NSName serviceName = svc.getNSName();
            if (serviceName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("triggerWithoutService", new Object[] {jmsTriggerAsset.getNSName().getFullName()}),
                        "isjmstrigger", "isjmstrigger"));
            } else {
                config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
            }
        }
        String jmsConnectionAlias = jmsTriggerAsset.getConnectionAlias();
        // A null alias and the two listed alias names add no alias reference; any other alias gets
        // one through JMSAliasDeployerImpl.
        if (jmsConnectionAlias != null && !"DEFAULT_IS_JMS_CONNECTION".equals(jmsConnectionAlias)
                && !"PE_NONTRANSACTIONAL_ALIAS".equals(jmsConnectionAlias)) {
            JMSAliasDeployerImpl.addJMSAliasReference(config, jmsConnectionAlias);
        }
        return config;
    }

    /**
     * REST resource: one reference per named service, and one WARNING, naming the resource, for
     * each service whose NSName is null.
     */
    private ComponentConfig createComponentConfig(NSRESTResourceAsset restResourceAsset, List<AcdlReportMessage> messages) {
        ComponentConfig config = initComponentConfig(restResourceAsset, "isrestresource");
        ArrayList<NSServiceAsset> services = restResourceAsset.getServices();
        for (NSServiceAsset svc : services) {
            NSName serviceName = svc.getNSName();
            if (serviceName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("restResourceWithoutService", new Object[] {restResourceAsset.getNSName().getFullName()}),
                        "isrestresource", "isrestresource"));
            } else {
                config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
            }
        }
        return config;
    }

    /**
     * WebSocket endpoint: same per-service pattern, with its own warning key for services that
     * have no name.
     */
    private ComponentConfig createComponentConfig(NSWebSocketEndpointAsset webSocketEndpointAsset, List<AcdlReportMessage> messages) {
        ComponentConfig config = initComponentConfig(webSocketEndpointAsset, "iswebsocketendpoint");
        List<NSServiceAsset> services = webSocketEndpointAsset.getServices();
        for (NSServiceAsset svc : services) {
            NSName serviceName = svc.getNSName();
            if (serviceName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("webSocketWithoutService", new Object[] {webSocketEndpointAsset.getNSName().getFullName()}),
                        "iswebsocketendpoint", "iswebsocketendpoint"));
            } else {
                config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
            }
        }
        return config;
    }

    /**
     * Services are processed first, then document types. Each group has its own warning key, so an
     * unnamed service and an unnamed document type produce separate warnings.
     */
    private ComponentConfig createComponentConfig(NSGraphQLDescriptorAsset graphqlAsset, List<AcdlReportMessage> messages) {
        ComponentConfig config = initComponentConfig(graphqlAsset, "isgraphqlendpoint");
        List<NSServiceAsset> services = graphqlAsset.getServices();
        for (NSServiceAsset svc : services) {
            NSName serviceName = svc.getNSName();
            if (serviceName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("graphqlWithoutService", new Object[] {graphqlAsset.getNSName().getFullName()}),
                        "isgraphqlendpoint", "isgraphqlendpoint"));
            } else {
                config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
            }
        }
        List<NSRecordAsset> docTypes = graphqlAsset.getDocumentTypes();
        for (NSRecordAsset docType : docTypes) {
            NSName docTypeName = docType.getNSName();
            if (docTypeName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("graphqlWithoutDocType", new Object[] {graphqlAsset.getNSName().getFullName()}),
                        "isgraphqlendpoint", "isgraphqlendpoint"));
            } else {
                config.addReference(docTypeName.getNodeName().toString(), DeployerUtils.formComponentName(docTypeName), docTypeName.getFullName(), "design");
            }
        }
        return config;
    }

    /**
     * Broker trigger: references its services and then its document types. A nameless service
     * reuses the "triggerWithoutService" key that JMS triggers also use.
     */
    private ComponentConfig createComponentConfig(TriggerAsset brokerLocalTriggerAsset, List<AcdlReportMessage> messages) {
        ComponentConfig config = initComponentConfig(brokerLocalTriggerAsset, "istrigger");
        ArrayList<NSServiceAsset> services = brokerLocalTriggerAsset.getServices();
        for (NSServiceAsset svc : services) {
            NSName serviceName = svc.getNSName();
            if (serviceName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("triggerWithoutService", new Object[] {brokerLocalTriggerAsset.getNSName().getFullName()}),
                        "istrigger", "istrigger"));
            } else {
                config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName), serviceName.getFullName(), "design");
            }
        }
        ArrayList<NSRecordAsset> docTypes = brokerLocalTriggerAsset.getDocumentTypes();
        for (NSRecordAsset docType : docTypes) {
            NSName docTypeName = docType.getNSName();
            if (docTypeName == null) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("triggerWithoutDocType", new Object[] {brokerLocalTriggerAsset.getNSName().getFullName()}),
                        "istrigger", "istrigger"));
            } else {
                config.addReference(docTypeName.getNodeName().toString(), DeployerUtils.formComponentName(docTypeName), docTypeName.getFullName(), "design");
            }
        }
        return config;
    }

    /**
     * Schemas get the base configuration only, with no references.
     */
    private ComponentConfig createComponentConfig(NSSchemaAsset nsSchemaAsset) {
        return ComponentConfigFactory.initComponentConfig(nsSchemaAsset, "isschema");
    }

    /**
     * Names a file or folder component by its path relative to the package directory. If the
     * package directory is Pkg and the relative name is code/source/A.java, the component is built
     * from "Pkg.code.source.A.java" and displayed as "code/source/A.java". Replacing the platform
     * separator gives the same display form on every platform.
     */
    private ComponentConfig createComponentConfig(File packageDir, File file, String implementationType) {
        String relativeFileName = DeployerUtils.getRelativeFileName(packageDir, file);
        String name = relativeFileName.replace(File.separatorChar, '.');
        String displayName = relativeFileName.replace(File.separatorChar, '/');
        ComponentConfig compConfig = createComponentConfig(packageDir.getName() + "." + name, implementationType);
        compConfig.setDisplayName(displayName);
        return compConfig;
    }

    /**
     * Recursively collects the plain files under dir, descending into every subdirectory the
     * filter accepts; directories themselves are not returned. A dir that is not a directory
     * yields an empty list.
     */
    private List<File> getFiles(File dir, FilenameFilter fileFilter) {
        List<File> listOfFiles = new ArrayList<File>();
        if (dir.isDirectory()) {
            File[] files;
            files = dir.listFiles(fileFilter);
            for (File file : files) {
                if (file.isDirectory()) {
                    listOfFiles.addAll(getFiles(file, fileFilter));
                } else {
                    listOfFiles.add(file);
                }
            }
        }
        return listOfFiles;
    }

    /**
     * Every top-level directory the filter accepts becomes a folder component, and code, config
     * and ns also have their contents added. All components go straight into compositeConfig, and
     * nothing is returned.
     */
    public void createComponentForPackageFilesAndFolders(String packageName, CompositeConfig compositeConfig) throws DeployerException {
        File packagesDir = PackageManager.getPackageDir();
        File packageDir = new File(packagesDir, packageName);
        List<String> traverse = new ArrayList<String>();
        traverse.add("code");
        traverse.add("config");
        traverse.add("ns");

        //Get the directory contents
        FileUtil util = new FileUtil();
        //Filter to remove the dirs that are not used
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                File f = new File(d, name);
                // Accepts directories only and never ".svn". "ns" is accepted only when
                // SolutionAssembler.isWmPackage(packageName) is true, so for other packages the ns
                // branch below never runs, and top-level plain files are never listed.
                if (f.isDirectory() && (!("ns".equals(name)) || SolutionAssembler.isWmPackage(packageName)) && !(".svn".equals(name))) {
                    return true;
                }
                return false;

            }
        };
        //Filter to skip listeners.cnf and .svn entries
        FilenameFilter filterNoListeners = new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Drops every entry named listeners.cnf or .svn from the config and ns listings,
                // whether it is a file or a directory.
                if (!("listeners.cnf".equals(name)) && !(".svn".equals(name))) {
                    return true;
                }
                return false;

            }
        };
        //Filter to remove only the SVN folders from collection of files.
        FilenameFilter filterToIgnoreSVNFolders = new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                File f = new File(d, name);
                // Used for the recursive source, classes and jars walk: only directories named
                // .svn are excluded, so a plain file named .svn is kept.
                if (f.isDirectory() && (".svn".equals(name))) {
                    return false;
                }
                return true;

            }
        };

        String[] files = packageDir.list(filter);
        for (String file : files) {
            File newDir = new File(packageDir, file);
            // Added for every accepted directory, including ones outside the traverse list, whose
            // contents are not listed.
            compositeConfig.addComponent(createComponentConfig(packageDir, newDir, "isfolder"));
            if (traverse.contains(file)) {
                if ("code".equals(file)) {
                    // Each subdirectory of code becomes a folder component, but only source,
                    // classes and jars are walked for files; their nested directories get no
                    // folder components of their own.
                    String[] codeDirs = newDir.list(filter);
                    for (String codeDir : codeDirs) {
                        compositeConfig.addComponent(createComponentConfig(packageDir, new File(newDir, codeDir), "isfolder"));
                        if ("source".equals(codeDir) || "classes".equals(codeDir) || "jars".equals(codeDir)) {
                            File sourceDir = new File(newDir, codeDir);
                            List<File> listOfFiles = getFiles(sourceDir, filterToIgnoreSVNFolders);
                            for (File sourceFile : listOfFiles) {
                                compositeConfig.addComponent(createComponentConfig(packageDir, sourceFile, "isfile"));
                            }
                        }
                    }
                } else if ("config".equals(file)) {
                    // Hashtable of directory contents
                    Hashtable configs = util.getDirectoryContents(null, null, filterNoListeners, newDir, true);
                    // Each key is treated as a subdirectory name under newDir and its value as a
                    // File array. A blank key gets no folder component, but the files under it are
                    // still added.
                    if (configs != null) {
                        Iterator iter = configs.keySet().iterator();
                        while (iter.hasNext()) {
                            String key;
                            key = (String) iter.next();
                            if (key.trim().length() > 0) {
                                compositeConfig.addComponent(createComponentConfig(packageDir, new File(newDir, key), "isfolder"));
                            }
                            File[] arrOfFiles;
                            arrOfFiles = (File[]) configs.get(key);
                            if (arrOfFiles != null) {
                                for (int i = 0; i < arrOfFiles.length; i++) {
                                    // Entries that are directories become folder components and
                                    // all others become file components.
                                    if (arrOfFiles[i].isDirectory()) {
                                        compositeConfig.addComponent(createComponentConfig(packageDir, arrOfFiles[i], "isfolder"));
                                    } else {
                                        compositeConfig.addComponent(createComponentConfig(packageDir, arrOfFiles[i], "isfile"));
                                    }
                                }
                            }
                        }
                    }

                } else if ("ns".equals(file)) {
                    // Hashtable of directory contents
                    Hashtable configs = util.getDirectoryContents(null, null, filterNoListeners, newDir, true);
                    if (configs != null) {
                        // The ns directory is handled like config, with the same key and array
                        // rules, written with streams instead of loops.
                        configs.keySet().stream().forEach((key) -> {
                            if (((String)key).trim().length() > 0) {
                                compositeConfig.addComponent(createComponentConfig(packageDir, new File(newDir,(String) key), "isfolder"));
                            }
                            File[] arrOfFiles;
                            arrOfFiles = (File[]) configs.get(key);
                            if (arrOfFiles != null) {
                                Arrays.stream(arrOfFiles).forEach(fileItem -> {
                                    if (fileItem.isDirectory()) {
                                        compositeConfig.addComponent(createComponentConfig(packageDir, fileItem, "isfolder"));
                                    } else {
                                        compositeConfig.addComponent(createComponentConfig(packageDir, fileItem, "isfile"));
                                    }
                                });
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Creates a component config for the given asset according to its type,
     * falling back to the registered asset handlers
     *
     * @param asset - asset to be processed
     * @param messages - collects warnings raised while processing
     * @return new component config, or null if none could be created
     */
    public ComponentConfig createComponentConfig(Asset asset, List<AcdlReportMessage> messages) throws DeployerException {
        ComponentConfig componentConfig = null;
        AssetType assetType = asset.getType();
        if (assetType != null) {
            // Each case casts the asset to the class for its type, so an asset whose class does
            // not match its type would throw ClassCastException here.
            switch (assetType) {
                case FLOW_SERVICE:
                case PROCESS_STEP_WRAPPER_SERVICE:
                    componentConfig = createComponentConfig((FlowServiceAsset) asset);
                    break;
                case C_SERVICE:
                    componentConfig = createComponentConfig((CServiceAsset) asset);
                    break;
                case JAVA_SERVICE:
                    componentConfig = createComponentConfig((JavaServiceAsset) asset);
                    break;
                case XSLT_SERVICE:
                    componentConfig = createComponentConfig((XSLTServiceAsset) asset);
                    break;
                case SPECIFICATION:
                    componentConfig = createComponentConfig((SpecServiceAsset) asset);
                    break;
                case WS_CONNECTOR_SERVICE:
                    componentConfig = createComponentConfig((WSConnectorServiceAsset) asset, messages);
                    break;
                case RULE_SERVICE:
                    componentConfig = createComponentConfig((BlazeRuleServiceAsset) asset);
                    break;
                case ANONYMOUS_DOCUMENT_ASSET:
                case RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET:
                case PUBLISHABLE_DOCUMENT_TYPE_ASSET:
                case NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET:
                    componentConfig = createComponentConfig((NSRecordAsset) asset);
                    break;
                case SCHEMA:
                    componentConfig = this.createComponentConfig((NSSchemaAsset) asset);
                    break;
                case WEB_SERVICE_DESCRIPTOR:
                    // A descriptor that is neither consumer nor provider leaves the result null,
                    // so it goes on to the handler lookup below.
                    if (asset instanceof WSDConsumerAsset) {
                        componentConfig = this.createComponentConfig((WSDConsumerAsset) asset);
                    } else if (asset instanceof WSDProviderAsset) {
                        componentConfig = this.createComponentConfig((WSDProviderAsset) asset);
                    }
                    break;
                case JMS_TRIGGER:
                    componentConfig = createComponentConfig((JMSTriggerAsset) asset, messages);
                    break;
                case BROKER_TRIGGER:
                    componentConfig = createComponentConfig((TriggerAsset) asset, messages);
                    break;
                case PACKAGE:
                    componentConfig = this.createComponentConfig((PackageAsset) asset);
                    break;
                case REST_RESOURCE:
                    componentConfig = this.createComponentConfig((NSRESTResourceAsset) asset, messages);
                    break;
                case WEBSOCKET_ENDPOINT:
                    componentConfig = this.createComponentConfig((NSWebSocketEndpointAsset) asset, messages);
                    break;
                case GRAPHQL_ENDPOINT:
                    componentConfig = this.createComponentConfig((NSGraphQLDescriptorAsset) asset, messages);
                    break;
                // Types with no case here also leave the result null and are offered to the
                // handlers.
                default:
                    break;
            }
        }

        // Pass the asset to the handler registry if no built-in type produced a config.
        if (componentConfig == null && (assetType == null || !AssetType.INTERFACE.equals(assetType))) {
            List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
            Iterator<AssetHandlerHolder> iterator = assetHandlerHolders.iterator();
            // Traverse all the handlers to see if any of the handlers can
            // extract a component-config object from this asset
            while (iterator.hasNext()) {
                AssetHandlerHolder holder = iterator.next();
                AssetHandler handler = holder.getAssetHandler();
                componentConfig = handler.extract(asset, messages);
                if (componentConfig != null) {
                    break;
                }
            }
        }

        return componentConfig;
    }

    /**
     * Returns the type string the matching builder above would use, without building a
     * configuration. It returns an empty string for a null type, for types without a case, and for
     * descriptors that are neither consumer nor provider; types produced by the asset handlers are
     * not covered.
     */
    public String getDeployerAssetType(Asset asset) {
        String deployerAssetType = "";
        AssetType assetType = asset.getType();
        if (assetType != null) {
            switch (assetType) {
                case FLOW_SERVICE:
                case PROCESS_STEP_WRAPPER_SERVICE:
                    deployerAssetType = "isflowservice";
                    break;
                case C_SERVICE:
                    deployerAssetType = "iscservice";
                    break;
                case JAVA_SERVICE:
                    deployerAssetType = "isjavaservice";
                    break;
                case XSLT_SERVICE:
                    deployerAssetType = "isxsltservice";
                    break;
                case SPECIFICATION:
                    deployerAssetType = "isspecification";
                    break;
                case WS_CONNECTOR_SERVICE:
                    deployerAssetType = "iswsconnector";
                    break;
                case RULE_SERVICE:
                    deployerAssetType = "blazeruleservice";
                    break;
                case ANONYMOUS_DOCUMENT_ASSET:
                case RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET:
                case PUBLISHABLE_DOCUMENT_TYPE_ASSET:
                case NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET:
                    deployerAssetType = "isdocumenttype";
                    break;
                case SCHEMA:
                    deployerAssetType = "isschema";
                    break;
                case WEB_SERVICE_DESCRIPTOR:
                    if (asset instanceof WSDConsumerAsset) {
                        deployerAssetType = "iswsdconsumer";
                    } else if (asset instanceof WSDProviderAsset) {
                        deployerAssetType = "iswsdprovider";
                    }
                    break;
                case JMS_TRIGGER:
                    deployerAssetType = "isjmstrigger";
                    break;
                case BROKER_TRIGGER:
                    deployerAssetType = "istrigger";
                    break;
                case PACKAGE:
                    deployerAssetType = "ispackage";
                    break;
                case REST_RESOURCE:
                    deployerAssetType = "isrestresource";
                    break;
                case WEBSOCKET_ENDPOINT:
                    deployerAssetType = "iswebsocketendpoint";
                    break;
                case GRAPHQL_ENDPOINT:
                    deployerAssetType = "isgraphqlendpoint";
                    break;
                default:
                    break;
            }
        }
        return deployerAssetType;
    }

}
