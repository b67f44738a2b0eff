/*
 * Keeps the most recently pushed elements, newest first, up to a fixed capacity, discarding the
 * oldest once full.
 */
package com.wm.app.b2b.server.audit.reader;

import java.util.LinkedList;
import java.util.List;

class BoundedStack<E> {
    private long capacity = 35;
    private long numElements = 0;
    private LinkedList<E> list = null;
    
    BoundedStack(long capacity) {
        list = new LinkedList<E>();
        this.capacity = capacity;
    }
    
    /**
     * With capacity 3, pushing a, b, c, d leaves d, c, b.
     */
    void push(E element){
        list.push(element);
        if (numElements+1 > capacity) {
            list.removeLast();
        }
        else {
            numElements++;
        }
    }
    
    List<E> getList (){
        return list;
    }

}
