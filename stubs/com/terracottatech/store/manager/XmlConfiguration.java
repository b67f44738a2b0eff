// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.manager;

import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.configuration.DatasetConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * Reads a dataset manager configuration from XML: each element named "dataset" is a dataset,
 * named by its attribute "name", with the key type of its attribute "key-type" (default STRING).
 * Store configurations always connect to a cluster.
 */
public final class XmlConfiguration {

    private XmlConfiguration() {
    }

    public static DatasetManagerConfiguration parseDatasetManagerConfig(URL url) throws StoreException {
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(in);
            Map<String, DatasetManagerConfiguration.DatasetInfo<?>> datasets = new LinkedHashMap<String, DatasetManagerConfiguration.DatasetInfo<?>>();
            NodeList list = doc.getElementsByTagNameNS("*", "dataset");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                String keyType = e.getAttribute("key-type");
                Type.Enum t = keyType.isEmpty() ? Type.Enum.STRING : Type.Enum.valueOf(keyType.toUpperCase());
                datasets.put(e.getAttribute("name"), info(Type.fromOrdinal(t.ordinal())));
            }
            return new DatasetManagerConfiguration(DatasetManagerConfiguration.Type.CLUSTERED, datasets);
        } catch (Exception e) {
            throw new StoreException("Cannot read the dataset manager configuration " + url + ": " + e, e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static DatasetManagerConfiguration.DatasetInfo<?> info(Type<?> t) {
        return new DatasetManagerConfiguration.DatasetInfo(t, new DatasetConfiguration(null));
    }
}
