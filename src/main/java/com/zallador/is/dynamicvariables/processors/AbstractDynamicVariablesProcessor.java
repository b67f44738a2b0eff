package com.zallador.is.dynamicvariables.processors;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesManagerHolder;
import com.zallador.is.dynamicvariables.IDynamicVariablesEncryptor;
import com.zallador.is.dynamicvariables.IDynamicVariablesManager;
import com.zallador.is.dynamicvariables.IDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.ProcessorInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the processors: variable resolution, folders and files, templates and password handles.
 * Templates are resources of the server under com/wm/app/b2b/server/dynamicvariables/templates.
 */
public abstract class AbstractDynamicVariablesProcessor implements IDynamicVariablesProcessor {

    protected static final String TEMPLATES_PATH = "com/wm/app/b2b/server/dynamicvariables/templates/";
    protected static final String MASK = "*****";

    protected ProcessorInfo processorInfo;

    /** The encryptor of the running initialisation (set before the processors are made). */
    protected IDynamicVariablesEncryptor dynamicVariablesEncryptor = DynamicVariablesManagerHolder.getDynamicVariablesEncryptor();

    public void setProcessorInfo(ProcessorInfo processorInfo) {
        this.processorInfo = processorInfo;
    }

    public ProcessorInfo getProcessorInfo() {
        return processorInfo;
    }

    /** No renamed template properties unless a processor says so. */
    public Map<String, String> getTemplatePropertyMappings() {
        return new HashMap<>();
    }

    /** A processor that can describe its current configuration overrides this; none by default. */
    public Properties getTemplateProperties() {
        return new Properties();
    }

    /** Masks the literal values of secret properties; references to dynamic variables stay. */
    public void maskTextPasswords(Properties properties) throws DynamicVariablesException {
        for (String key : properties.stringPropertyNames()) {
            if (DynamicVariablesHelper.isKeyMasked(key) && !containsDynamicVariable(properties.getProperty(key, ""))) {
                properties.put(key, MASK);
            }
        }
    }

    protected boolean containsDynamicVariable(String value) {
        IDynamicVariablesManager manager = DynamicVariablesManagerHolder.getDynamicVariablesManager();
        return value != null && manager != null && manager.containsDynamicVariable(value);
    }

    /** The value and what it resolves to. */
    protected DynamicVariable processVariable(String value) {
        return new DynamicVariable(value, DynamicVariablesHelper.replaceDynamicVariable(value));
    }

    protected void checkAndCreateFolder(File parent, String name) throws DynamicVariablesException {
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(41, new Object[] { dir.getAbsolutePath() }));
        }
    }

    protected void checkIfFileExists(File file) throws DynamicVariablesException {
        if (!file.isFile()) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(4, new Object[] { file.getAbsolutePath() }));
        }
    }

    /** Creates the configuration file (see createEmptyConfig) when it is missing or empty. */
    protected void checkAndRecreateFile(File file) throws DynamicVariablesException {
        if (!file.exists() || file.length() == 0) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            createEmptyConfig(file);
            DynamicVariablesLogger.logInfo(14, new Object[] { file.getAbsolutePath() });
        }
    }

    /** Writes an empty configuration file; processors whose files need a frame override it. */
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        save(com.wm.data.IDataFactory.create(), cfgFile);
    }

    /** Writes an IData configuration file (IData XML form). */
    protected void save(IData data, File file) throws DynamicVariablesException {
        try {
            new IDataXMLCoder().writeToFile(file, data);
        } catch (IOException e) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(3, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }

    private InputStream openTemplate(String name) throws DynamicVariablesException {
        InputStream in = AbstractDynamicVariablesProcessor.class.getClassLoader().getResourceAsStream(TEMPLATES_PATH + name);
        if (in == null) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(40, new Object[] { TEMPLATES_PATH + name }));
        }
        return in;
    }

    /** A template in IData XML form. */
    protected IData getIDataTemplate(String name) throws DynamicVariablesException {
        try (InputStream in = openTemplate(name)) {
            return new IDataXMLCoder().decode(in);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
    }

    /** A template in XML values form. */
    protected IData getXMLDataTemplate(String name) throws DynamicVariablesException {
        try (InputStream in = openTemplate(name)) {
            return new XMLCoder().decode(in);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
    }

    /** A template in properties form. */
    protected Properties getPropertiesTemplate(String name) throws DynamicVariablesException {
        Properties p = new Properties();
        try (InputStream in = openTemplate(name)) {
            p.load(in);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
        return p;
    }

    /** The infix of this processor's password handles: .type. by default. */
    protected String getPasswordHandleInfix() {
        return "." + getType() + ".";
    }

    /** A new password handle: the store's admin prefix, the infix, then the parts joined by dots. */
    protected String getNewPasswordHandle(String[] parts) {
        return dynamicVariablesEncryptor.createNewHandle(getPasswordHandleInfix(), String.join(".", parts));
    }
}
