/*
 * Points Ehcache cache manager configurations at a new Terracotta URL. Each property key must have
 * the form <cacheManager>.urls. The cache manager name picks an XML file in the caching directory.
 * That file is parsed, its first terracottaConfig element has its url attribute replaced, and the
 * document is written back. Any other property name stops processing with an exception, so
 * properties seen before it have already been written.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EhcacheDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {
    public String getType() {
        return "cachemanager";
    }

    public void process(Properties props) throws DynamicVariablesException {
        Set<String> keys = props.stringPropertyNames();
        for (String key : keys) {
            int idx = key.lastIndexOf('.');

            // idx below 1 means there is no dot, or the key starts with one, so no cache manager
            // name can be taken.
            if (idx < 1) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(5, new Object[] { key }));
            }

            // For example my.cache.urls splits into cache manager my.cache and property urls.
            String cacheMgrName = key.substring(0, idx);
            String propertyName = key.substring(idx + 1);
            // Only urls is accepted; any other property name is logged and then rejected.
            if (!"urls".equals(propertyName)) {
                DynamicVariablesLogger.log(5, 0, new Object[] { key });
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(5, new Object[] { key }));
            }

            processCacheManagerFile(cacheMgrName, props.getProperty(key), key);
        }
    }

    void processCacheManagerFile(String cacheMgrName, String propValue, String key) throws DynamicVariablesException {
        File cfgFile = getCacheManagerConfigFile(cacheMgrName);
        Document cfgDoc = modifyCacheManagerConfiguration(cfgFile, propValue, key);
        saveCacheManagerConfiguration(cfgDoc, cfgFile);
    }

    File getCacheManagerConfigFile(String cacheMgrName) throws DynamicVariablesException {
        return getCacheManagerConfigFile(cacheMgrName, null);
    }

    /**
     * Dots in the cache manager name become hyphens, so my.cache maps to my-cache.xml. The
     * server's caching directory is used when server resources exist, and defaultDir otherwise.
     */
    File getCacheManagerConfigFile(String cacheMgrName, String defaultDir) throws DynamicVariablesException {
        String cfgFileName = cacheMgrName.replace('.', '-') + ".xml";
        Resources r = Server.getResources();
        File dir;

        if (r == null) {
            dir = new File(defaultDir);
        } else {
            dir = r.getCachingDir();
        }

        // mkdir creates only the last directory level; if it fails, an exception naming the
        // absolute path is thrown.
        if (!dir.exists()) {
            boolean exists = dir.mkdir();
            if (!exists) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(41, new Object[] { dir.getAbsolutePath() }));
            }
        }

        File cfgFile = new File(dir, cfgFileName);
        checkIfFileExists(cfgFile);
        return cfgFile;
    }

    /**
     * Returns the parsed document, changed only when the url differs. If there is no
     * terracottaConfig element, an empty value leaves the document as it is, while a non-empty
     * value raises an error naming the key and the file's canonical path.
     */
    Document modifyCacheManagerConfiguration(File cfgFile, String propValue, String key) throws DynamicVariablesException {
        checkIfFileExists(cfgFile);

        try {
            Document cfgDoc = DOMUtil.getDocumentFromFile(cfgFile);
            Element root = cfgDoc.getDocumentElement();
            Element tcCfg = DOMUtil.getFirstElementByTagName(root, "terracottaConfig");
            if (tcCfg == null) {
                if (!Strings.isEmpty(propValue)) {
                    try {
                        String name = cfgFile.getCanonicalPath();
                        throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(1, new Object[] { key, name }));
                    } catch (IOException e) {
                        throw new DynamicVariablesException(e);
                    }
                }
            } else {
                // The property value passes through processVariable, and the resolved value is
                // compared with the current url attribute.
                DynamicVariable variable = processVariable(propValue);
                String newValue = variable.getValue();
                String oldValue = tcCfg.getAttribute("url");
                if (!newValue.equals(oldValue)) {
                    tcCfg.setAttribute("url", newValue);
                    // Masked keys log asterisks in place of the old and new URL.
                    if (DynamicVariablesHelper.isKeyMasked(key)) {
                        DynamicVariablesLogger.log(7, 3, new Object[] { cfgFile.getAbsolutePath(), "******", "******", key });
                    } else {
                        DynamicVariablesLogger.log(7, 3, new Object[] { cfgFile.getAbsolutePath(), oldValue, newValue, key });
                    }
                }
            }

            return cfgDoc;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new DynamicVariablesException(e);
        }
    }

    /**
     * Serialises the whole document to bytes and overwrites the file with them.
     */
    void saveCacheManagerConfiguration(Document cfgDoc, File cfgFile) throws DynamicVariablesException {
        try {
            byte[] bytes = DOMUtil.docToBytes(cfgDoc);
            FileOutputStream foStream = new FileOutputStream(cfgFile);
            foStream.write(bytes);
            foStream.flush();
            foStream.close();
        } catch (TransformerException | IOException e) {
            throw new DynamicVariablesException(e);
        }
    }
}
