package com.talrero.sc.security.keystoreaccessor.api.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a security configuration from its XML form: keystore elements (attributes alias,
 * location, type) each with an aliasHandles element of handle elements (attributes alias and
 * value, the password handle).
 */
public final class XmlParamsConverter {

    private XmlParamsConverter() {
    }

    public static SecurityConfigParams configFromXml(Node node) {
        Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        SecurityConfigParams params = new SecurityConfigParams();
        NodeList keyStores = root.getElementsByTagName("keystore");
        for (int i = 0; i < keyStores.getLength(); i++) {
            Element ks = (Element) keyStores.item(i);
            KeyStoreConfig config = new KeyStoreConfig(ks.getAttribute("alias"), ks.getAttribute("location"),
                    ks.getAttribute("type"));
            NodeList handles = ks.getElementsByTagName("handle");
            for (int j = 0; j < handles.getLength(); j++) {
                Element h = (Element) handles.item(j);
                config.addKeyAlias(h.getAttribute("alias"), h.getAttribute("value"));
            }
            params.addKeyStoreConfig(config);
        }
        return params;
    }
}
