package com.wm.lang.ns;

import com.wm.util.Values;
import java.util.*;

/**
 * NSWebSocketEndpoint of the namespace model, as its callers use it.
 */
public class NSWebSocketEndpoint extends NSNode {

    public static final NSType TYPE = NSType.create("websocketEndpoint");

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected NSWebSocketEndpoint(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
    }

    public NSWebSocketEndpoint(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSWebSocketEndpoint create(Namespace ns, Values vals) {
        return new NSWebSocketEndpoint(ns, vals);
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        return v;
    }
    private String onConnect;
    private String onClose;
    private String onText;
    private String onBinary;
    private String onError;







    public String getOnConnect() {
        return onConnect;
    }

    public String getOnClose() {
        return onClose;
    }

    public String getOnText() {
        return onText;
    }

    public String getOnBinary() {
        return onBinary;
    }

    public String getOnError() {
        return onError;
    }



    public void setOnConnect(String onConnect) {
        this.onConnect = onConnect;
    }

    public void setOnClose(String onClose) {
        this.onClose = onClose;
    }

    public void setOnText(String onText) {
        this.onText = onText;
    }

    public void setOnBinary(String onBinary) {
        this.onBinary = onBinary;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }
}
