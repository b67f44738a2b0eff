/*
 * Holds a warning's code and message and returns them as an IData with the keys code and message.
 */
package com.zallador.is.rest.swagger;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.resources.RESTMsgBundle;

public class Warning {

    private String code;
    private String message;

    public Warning(int code, String message) {
        super();
        // The code is the bundle's product component, a hyphen and the number, so 13 becomes that
        // component followed by -13.
        this.code = new RESTMsgBundle().getProdComponent() + "-" + code;
        this.message = message;
    }

    public IData getIData() {
        IDataMap data = new IDataMap();
        data.put("code", code);
        data.put("message", message);
        return data.getIData();
    }
}
