package com.wm.app.b2b.services;

import com.wm.data.IData;

import java.util.Vector;

/**
 * The values of a repeated XML element while a document is bound: hasComplex tells whether one
 * of them is a document rather than text.
 */
public class CVector extends Vector<Object> {

    private static final long serialVersionUID = 1L;

    public boolean hasComplex;

    public CVector(int initialCapacity) {
        super(initialCapacity);
    }

    public synchronized boolean add(Object o) {
        if (o instanceof IData) {
            hasComplex = true;
        }
        return super.add(o);
    }
}
