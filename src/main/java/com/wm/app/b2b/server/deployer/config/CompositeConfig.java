/*
 * Represents a whole acdl composite: its name, implementation, plain and build-info properties,
 * and a list of ComponentConfig assets. It can be built from a stream or file, from a JDOM
 * element, or directly in code. Parsing uses a non-validating SAX parse with external entities and
 * external DTD loading turned off. getXML and getXMLAsStream write it back as an "asset_composite"
 * element stamped with the target namespace and the running build version. Lookup helpers search
 * components by name, implementation, display name or reference target. The partial-package fields
 * are plain state that the XML form neither writes nor reads.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class CompositeConfig extends DeployerConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * addComponent removes duplicates using ComponentConfig.equals, which also compares properties
     * and references. So two components both named "X" but with different references are both
     * kept, and getComponent("X") returns the first one.
     */
    private List<ComponentConfig> components = new ArrayList<ComponentConfig>();
    /**
     * Default to true and null; since neither appears in getXML or fromXML, these values are lost
     * on an XML round trip.
     */
    private boolean partialPackageManifest = true;
    private String partialPackagePatchId = null;

    /**
     * Any failure while configuring the parser or building the document is wrapped in a
     * DeployerException.
     */
    private Document loadDocument(InputStream inStream) throws DeployerException {
        try {
            SAXBuilder saxBuilder = new SAXBuilder(false);
            // Do not resolve external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return saxBuilder.build(inStream);
        } catch (Exception ex) {
            throw new DeployerException(ex);
        }
    }

    /**
     * Only the failure to open the file is handled here; parse errors come back already wrapped by
     * the stream overload.
     */
    private Document loadDocument(File f) throws DeployerException {
        try {
            return loadDocument(new FileInputStream(f));
        } catch (FileNotFoundException ex) {
            throw new DeployerException(ex);
        }
    }

    public CompositeConfig(InputStream srcDocStream) throws DeployerException {
        Document srcDoc = loadDocument(srcDocStream);
        fromXML(srcDoc.getRootElement());
    }

    public CompositeConfig(File file) throws DeployerException {
        Document srcDoc = loadDocument(file);
        fromXML(srcDoc.getRootElement());
    }

    /**
     * The list is stored as given, not copied, so later addComponent or removeComponent calls
     * change the caller's list as well.
     */
    public CompositeConfig(String name, List<ComponentConfig> components) {
        this.name = name;
        this.components = components;
    }

    public CompositeConfig(Element element) {
        fromXML(element);
    }

    public CompositeConfig(String name) {
        this.name = name;
    }

    /**
     * Children go out in a fixed order: implementation, then every property, then components.
     * BuildPropertyConfig entries come out as "buildInfo" elements through their overridden
     * getXML.
     */
    public Element getXML() throws DeployerException {
        Namespace acdlNS = Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0");
        Element comp = new Element("asset_composite", acdlNS);
        comp.setAttribute("targetNamespace", DeployerConfigConstants.ESB_NS);
        comp.setAttribute("name", getName());
        comp.setAttribute("runtimeVersion", Build.getVersion());
        if(implementation != null) {
            comp.addContent(implementation.getXML(acdlNS));
        }
        if (properties != null && !properties.isEmpty()) {
            for (PropertyConfig property : properties) {
                comp.addContent(property.getXML(acdlNS));
            }
        }

        if (components != null && !components.isEmpty()) {
            for (ComponentConfig component : components) {
                comp.addContent(component.getXML(acdlNS));
            }
        }
        return comp;
    }

    /**
     * "property" children are read before "buildInfo" children into the same list, so after a
     * rewrite, plain properties always come before build-info ones whatever their original order.
     * Components are appended without the duplicate check in addComponent.
     */
    public void fromXML(Element element) {
        this.name = element.getAttributeValue("name");
        Element implementationElem = element.getChild("implementation.generic", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        this.implementation = new ImplementationConfig(implementationElem);
        List<Element> propertiesElem = element.getChildren("property", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        for (Element propetyElem : propertiesElem) {
            properties.add(new PropertyConfig(propetyElem));
        }
        List<Element> buildPropertiesElem = element.getChildren("buildInfo", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        for (Element propetyElem : buildPropertiesElem) {
            properties.add(new BuildPropertyConfig(propetyElem));
        }
        List<Element> componentsElem = element.getChildren("asset", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
        for (Element componentElem : componentsElem) {
            components.add(new ComponentConfig(componentElem));
        }
    }

    /**
     * Pretty-printed with no XML declaration or encoding, and written to a temporary stream in the
     * deployer work directory. The stream is returned open for the caller to read and dispose of.
     */
    public FileUtil.TemporaryOutputStream getXMLAsStream() throws DeployerException {
        Document doc = new Document(getXML());
        Format format = Format.getPrettyFormat();
        format.setOmitDeclaration(true);
        format.setOmitEncoding(true);
        XMLOutputter outputter = new XMLOutputter(format);
        FileUtil.TemporaryOutputStream tos = null;
        try {
            tos = FileUtil.TemporaryOutputStream.create(DeployerUtils.getWorkDir());
            outputter.output(doc, tos);
            return tos;
        } catch (IOException ioe) {
            throw new DeployerException(ioe);
        }
    }

    public void addComponent(ComponentConfig component) {
        if (!components.contains(component)) {
            components.add(component);
        }
    }

    /**
     * Removes the first element equal under ComponentConfig.equals, which means matching name,
     * properties and references, not just the name.
     */
    public boolean removeComponent(ComponentConfig component) {
        return components.remove(component);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Compares name, implementation and components, treating components as an unordered
     * collection; properties are not part of this comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CompositeConfig) {
            CompositeConfig otherConfig = (CompositeConfig) obj;
            if (!this.name.equals(otherConfig.name)) {
                return false;
            }

            if (!this.implementation.equals(otherConfig.implementation)) {
                return false;
            }

            if (!otherConfig.components.containsAll(this.components)) {
                return false;
            }
            if (!this.components.containsAll(otherConfig.components)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public List<ComponentConfig> getComponents() {
        return components;
    }

    public List<ComponentConfig> getComponents(String implementationType) {
        List<ComponentConfig> foundComponents = new ArrayList<ComponentConfig>();
        for (ComponentConfig component : components) {
            if (component.getImplementation().equals(implementationType)) {
                foundComponents.add(component);
            }
        }
        return foundComponents;
    }

    /**
     * A component is added once for each of its references whose target matches, so one with two
     * matching references appears twice in the result.
     */
    public List<ComponentConfig> getReferringComponents(String assetId) {
        List<ComponentConfig> referringComponents = new ArrayList<ComponentConfig>();
        for (ComponentConfig component : components) {
            List<ReferenceConfig> refrences = component.getReferences();
            for (ReferenceConfig reference : refrences) {
                if (reference.getTarget().equals(assetId)) {
                    referringComponents.add(component);
                }
            }
        }
        return referringComponents;
    }

    /**
     * Returns the first component whose name matches, or null when none does.
     */
    public ComponentConfig getComponent(String assetName) {
        ComponentConfig componentConfig = null;
        for (ComponentConfig component : components) {
            if (component.getName().equals(assetName)) {
                componentConfig = component;
                break;
            }
        }
        return componentConfig;
    }

    /**
     * Exact display-name match only; components with a null display name are skipped.
     */
    public boolean componentExistsWithName(String assetDisplayName) {
        for (ComponentConfig component : components) {
            if (component.getDisplayName() != null && component.getDisplayName().equals(assetDisplayName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also matches on a prefix: a query for "Order" returns true for a component displayed as
     * "OrderHandler".
     */
    public boolean componentOrChildExistsWithName(String assetDisplayName) {
        for (ComponentConfig component : components) {
            if (component.getDisplayName() != null && component.getDisplayName().equals(assetDisplayName)) {
                return true;
            }
            if (component.getDisplayName() != null && component.getDisplayName().startsWith(assetDisplayName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first component matching both name and implementation, or null.
     */
    public ComponentConfig getComponent(String assetName, String implementationType) {
        ComponentConfig componentConfig = null;
        for (ComponentConfig component : components) {
            if (component.getName().equals(assetName)
                    && component.getImplementation().equals(implementationType)) {
                componentConfig = component;
                break;
            }
        }
        return componentConfig;
    }

    public boolean isPartialPackageManifest() {
        return partialPackageManifest;
    }

    public void setPartialPackageManifest(boolean partialPackageManifest) {
        this.partialPackageManifest = partialPackageManifest;
    }

    public String getPartialPackagePatchId() {
        return partialPackagePatchId;
    }

    public void setPartialPackagePatchId(String partialPackagePatchId) {
        this.partialPackagePatchId = partialPackagePatchId;
    }

    /**
     * Parses a fixed local file and prints the name and implementation type of each component that
     * references one fixed asset id.
     */
    public static void main(String[] args) throws Exception {
        CompositeConfig compositeConfig = new CompositeConfig(new File("c:\\temp\\isconfiguration.acdl"));
        List<ComponentConfig> components = compositeConfig.getReferringComponents("User.a");
        for (ComponentConfig component : components) {
            System.out.println("ID   : " + component.getName());
            System.out.println("Type : " + component.getImplementationType());
        }
    }
}
