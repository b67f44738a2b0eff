package com.zallador.is.dynamicvariables.processors;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;

import java.io.File;
import java.io.IOException;

/**
 * Processor of configuration files in XML values form (the older coder); records are handled as
 * for IData XML files.
 */
public abstract class XMLCoderDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private boolean useOIDs;

    /** Whether object ids are read and written (files that hold typed objects, e.g. groups). */
    protected void setUseOIDs(boolean useOIDs) {
        this.useOIDs = useOIDs;
    }

    private XMLCoder coder() {
        XMLCoder coder = new XMLCoder();
        coder.setUseOIDs(useOIDs);
        return coder;
    }

    @Override
    protected Values readConfigFile(File file) throws DynamicVariablesException {
        try {
            return coder().readFromFile(file);
        } catch (IOException e) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(12, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }

    @Override
    protected void save(IData data, File file) throws DynamicVariablesException {
        try {
            coder().writeToFile(file, Values.use(data));
        } catch (IOException e) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(3, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }

    @Override
    protected IData loadTemplate(String name) throws DynamicVariablesException {
        return getXMLDataTemplate(name);
    }
}
