package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Processor of configuration files in properties form (server.cnf and the like).
 */
public abstract class PropertiesDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

    /** Sets the properties (dynamic variables resolved) in the file; saves it when it changed. */
    protected void processProperties(File file, Properties properties) throws DynamicVariablesException {
        Properties current = readProperties(file);
        boolean modified = false;
        for (String name : properties.stringPropertyNames()) {
            DynamicVariable variable = processVariable(properties.getProperty(name));
            String old = current.getProperty(name);
            if (variable.getValue() != null && !variable.getValue().equals(old)) {
                current.setProperty(name, variable.getValue());
                boolean masked = DynamicVariablesHelper.isKeyMasked(name);
                DynamicVariablesLogger.log(7, DynamicVariablesLogger.INFO, new Object[] { file.getAbsolutePath(), masked ? "******" : old,
                        masked ? "******" : variable.getValue(), name });
                modified = true;
            }
        }
        if (modified) {
            save(current, file);
        }
    }

    protected Properties readProperties(File file) throws DynamicVariablesException {
        Properties p = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(12, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
            }
        }
        return p;
    }

    protected void save(Properties properties, File file) throws DynamicVariablesException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(3, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }

    @Override
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        save(new Properties(), cfgFile);
    }
}
