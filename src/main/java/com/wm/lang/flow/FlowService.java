package com.wm.lang.flow;

/**
 * A flow service node that belongs to a web service descriptor.
 */
public interface FlowService {

    void setParentWSD(String parentWSD);
}
