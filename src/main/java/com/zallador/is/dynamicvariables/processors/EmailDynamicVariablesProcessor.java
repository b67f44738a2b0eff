/*
 * Email listener processor; it reuses the listener handling and supplies only its type and the
 * Email_Template.xml template.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.data.IData;

public class EmailDynamicVariablesProcessor extends ListenerDynamicVariablesProcessor {

    public String getType() {
        return "email";
    }

    @Override
    protected IData getXMLDataTemplate() throws DynamicVariablesException {
        return getXMLDataTemplate("Email_Template.xml");
    }
}
