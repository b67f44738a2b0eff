package com.wm.io.comm;

import com.wm.data.IData;

/**
 * A message exchanged over a link; its content is a pipeline.
 */
public interface IMessage {

    IData getData();

    void setData(IData data);
}
