package com.wm.app.b2b.broker.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * What the conversion of a document type to or from a provider definition has to report: the
 * warnings it gathered, each a code and a message.
 */
public class RecordContext {

    private final List<IData> warnings = new ArrayList<IData>();

    public void addWarning(String code, LocalizedMessage message) {
        IData w = IDataFactory.create();
        IDataCursor c = w.getCursor();
        IDataUtil.put(c, "code", code);
        IDataUtil.put(c, "message", message == null ? null : message.getLocalizedMessage());
        c.destroy();
        warnings.add(w);
    }

    /** The warnings, each with code and message. */
    public IData[] getWarnings() {
        return warnings.toArray(new IData[0]);
    }

    /** The result of the conversion: its warnings. */
    public IData packageResult() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "warnings", getWarnings());
        c.destroy();
        return data;
    }
}
