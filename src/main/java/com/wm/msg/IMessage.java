package com.wm.msg;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A message delivered to triggers: a document (its data) of a message type, with headers.
 */
public interface IMessage {

    /** The message type, the name of the publishable document type. */
    String getType();

    /** The message id. */
    String getMsgID();

    Header getHeader(String name);

    Header[] getHeaders();

    /** The document; an IData for most transports. */
    Object getData();

    void setData(Object data);

    /** The document as Values; null when the data is not a document. */
    default Values getValues() {
        Object data = getData();
        if (data instanceof Values) {
            return (Values) data;
        }
        return data instanceof IData ? Values.use((IData) data) : null;
    }
}
