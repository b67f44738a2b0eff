package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Locale;

/**
 * The facts about a service invocation, beyond its pipeline, that are audited with it so that
 * it can be resubmitted: how it came in, in which locale and content type.
 */
public class AuditSystemData {

    public static final String PROTOCOL_ID = "protocolID";
    public static final String LISTENER_KEY = "listenerKey";
    public static final String LOCALE = "locale";
    public static final String CONTENT_TYPE = "contentType";

    private final InvokeState state;

    public AuditSystemData(InvokeState state) {
        this.state = state;
    }

    /** The system data, or null without an invoke state. */
    public IData createSystemData() {
        if (state == null) {
            return null;
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter(PROTOCOL_ID, String.valueOf(state.getProtocolID()));
        if (state.getListenerKey() != null) {
            c.insertAfter(LISTENER_KEY, state.getListenerKey());
        }
        Locale locale = state.getLocale();
        if (locale != null) {
            c.insertAfter(LOCALE, locale.toString());
        }
        if (state.getContentType() != null) {
            c.insertAfter(CONTENT_TYPE, state.getContentType());
        }
        c.destroy();
        return data;
    }
}
