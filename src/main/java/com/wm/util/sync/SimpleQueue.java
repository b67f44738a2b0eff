package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: deq waits for an item, enq waits while the queue
 * holds its maximum (no limit unless setMax is called).
 */
public class SimpleQueue {

  private final LinkedList<Object> items = new LinkedList<Object>();
  private int max = Integer.MAX_VALUE;

  public SimpleQueue() {
  }

  public synchronized void setMax(int max) {
    this.max = max > 0 ? max : Integer.MAX_VALUE;
    notifyAll();
  }

  public synchronized void enq(Object o) {
    while (items.size() >= max) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    items.addLast(o);
    notifyAll();
  }

  /** The oldest item, waiting for one; null when the waiting thread is interrupted. */
  public synchronized Object deq() {
    while (items.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    Object o = items.removeFirst();
    notifyAll();
    return o;
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized boolean isEmpty() {
    return items.isEmpty();
  }
}
