/*
 * A PropertyConfig that is written to and read from XML as a "buildInfo" element with name and
 * value attributes; CompositeConfig turns "buildInfo" children into instances of this class.
 */
package com.wm.app.b2b.server.deployer.config;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class BuildPropertyConfig extends PropertyConfig {

    private static final long serialVersionUID = 1L;

    public BuildPropertyConfig(String name, String value) {
        super(name, value);
    }

    public BuildPropertyConfig(Element elem) {
        super(elem);
    }

    @Override
    public Element getXML(Namespace scaNS)
    {
        Element buildProp = new Element("buildInfo", scaNS);
        buildProp.setAttribute("name", getName());
        buildProp.setAttribute("value", getValue());
        return buildProp;
    }

    @Override
    public void fromXML(Element elem) {
        // The name is written straight to the inherited field, while the value goes through
        // setValue.
        this.name = elem.getAttributeValue("name");
        setValue(elem.getAttributeValue("value"));
    }
}
