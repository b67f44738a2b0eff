package com.wm.lang.ns.openapi;

import com.wm.util.Values;
import com.wm.lang.ns.*;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import java.util.*;

/**
 * An OpenAPI consumer descriptor: an API elsewhere that generated services call.
 */
public class NSConsumerDescriptor extends APIDescriptor {

    public static final NSType TYPE = NSType.create("restDescriptor", "openAPIConsumer");

    protected NSConsumerDescriptor(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
    }

    public NSConsumerDescriptor(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSConsumerDescriptor create(Namespace ns, Values vals) {
        return new NSConsumerDescriptor(ns, vals);
    }

    /** The node that the given document describes. */
    public static NSConsumerDescriptor create(Namespace ns, com.wm.data.IData data) {
        return create(ns, Values.use(data));
    }







}
