package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/** What the decoder knows of the element it is in. */
public class ProcessingState
{
    boolean root;
    String name;
    QName xsiType;
    boolean array;
    boolean nil;
    Name id;
    Name href;
    boolean hasChildren;
    StringBuilder text = new StringBuilder();
    IData fields;
    List<Object> items;
    /** Set on the root state once the first top-level element (the wrapper) was read. */
    boolean wrapperSeen;
    /** Set on the state of the wrapper element. */
    boolean wrapper;

    public ProcessingState()
    {
    }

    public void setRoot(boolean root)
    {
        this.root = root;
    }

    public boolean isRoot()
    {
        return root;
    }

    List<Object> items()
    {
        if (items == null) items = new ArrayList<Object>();
        return items;
    }
}
