package com.wm.app.b2b.server.debugger;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/** One entry of a debugging client's call stack ("callStack" list of records): a breakpoint with its pipeline. */
public class BreakPointIData {

    private final Values values;

    public BreakPointIData(Values values) {
        this.values = values;
    }

    public Values getValues() {
        return values;
    }

    public static List<BreakPointIData> getBreakPointsIData(Values v) {
        List<BreakPointIData> l = new ArrayList<BreakPointIData>();
        Values[] a = v.getValuesArray("callStack");
        for (int i = 0; a != null && i < a.length; i++) {
            l.add(new BreakPointIData(a[i]));
        }
        return l;
    }
}
