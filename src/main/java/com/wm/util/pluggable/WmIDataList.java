package com.wm.util.pluggable;

import com.wm.data.IData;

/** A value that stands for a list of documents; getItems gives them. */
public interface WmIDataList {

  IData[] getItems();
}
