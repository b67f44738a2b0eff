package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Name;

import java.util.Arrays;
import java.util.List;

/** A reference (href) to a multi-reference value that was not decoded yet, and where it goes. */
public class SoapForwardRef
{
    private final Name id;
    private final NSField field;
    private final IData target;
    private final String key;
    private List<Object> list;
    private Object[] array;
    private final int index;

    /** A reference whose value goes into target under key, at index among the values that key collects. */
    public SoapForwardRef(Name id, NSField field, IData target, String key, int index)
    {
        this.id = id;
        this.field = field;
        this.target = target;
        this.key = key;
        this.list = null;
        this.index = index;
    }

    /** A reference whose value goes into list at index. */
    public SoapForwardRef(Name id, NSField field, List<Object> list, int index)
    {
        this.id = id;
        this.field = field;
        this.target = null;
        this.key = null;
        this.list = list;
        this.index = index;
    }

    boolean pointsInto(List<Object> items)
    {
        return list == items;
    }

    /** Makes the reference fill array instead of the list the array was made from. */
    void retarget(Object[] array)
    {
        this.array = array;
        this.list = null;
    }

    public Name getID()
    {
        return id;
    }

    public NSField getField()
    {
        return field;
    }

    /** Puts the resolved value where the reference stood. */
    public void setValue(Object value) throws SoapCoderException
    {
        if (array != null) {
            array[index] = value;
        } else if (list != null) {
            list.set(index, value);
        } else if (target != null) {
            IDataCursor c = target.getCursor();
            Object held = c.first(key) ? c.getValue() : null;
            if (held instanceof Object[]) {
                // the key collected repeated values: the reference fills its own place among them
                Object[] arr = (Object[]) held;
                if (value != null && !arr.getClass().getComponentType().isInstance(value)) {
                    arr = Arrays.copyOf(arr, arr.length, Object[].class);
                    c.setValue(arr);
                }
                arr[index] = value;
            } else {
                IDataUtil.put(c, key, value);
            }
            c.destroy();
        } else {
            throw new SoapCoderException("The reference to " + id + " has no place to fill");
        }
    }
}
