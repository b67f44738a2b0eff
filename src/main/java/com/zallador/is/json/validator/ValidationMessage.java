package com.zallador.is.json.validator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/** One JSON validation error: its JSV code, the message and the path of the failing part. */
public class ValidationMessage {

    private final String code;
    private final String message;
    private final String path;

    public ValidationMessage(String code, String message, String path) {
        this.code = code;
        this.message = message;
        this.path = path;
    }

    /** The error as {code, message, path}. */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("code", code);
        c.insertAfter("message", message);
        c.insertAfter("path", path);
        c.destroy();
        return data;
    }
}
