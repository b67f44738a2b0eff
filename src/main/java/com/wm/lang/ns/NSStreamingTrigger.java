package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A trigger that consumes events from a stream.
 */
public abstract class NSStreamingTrigger extends NSCommonMessagingTrigger {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("trigger", "streaming");

    protected NSStreamingTrigger(Namespace ns, IData data) {
        super(ns, data);
    }
}
