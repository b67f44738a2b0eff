/*
 * File polling listener processor; it reuses the listener handling and supplies only its type and
 * the Filepolling_Template.xml template.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.data.IData;

public class FilePollingDynamicVariablesProcessor extends ListenerDynamicVariablesProcessor {
    public String getType() {
        return "filepolling";
    }

    @Override
    protected IData getXMLDataTemplate() throws DynamicVariablesException {
        return getXMLDataTemplate("Filepolling_Template.xml");
    }
}
