package com.wm.lang.flow;

import com.wm.data.IData;

/**
 * Reads the data a map path selects, following the path through lists of documents.
 */
public interface MapPathProcessorIf {

    /**
     * The data at the path in source (variables in the path are read from pipeline), or null.
     */
    MapFlatData getDataObject(IData source, IData pipeline);
}
