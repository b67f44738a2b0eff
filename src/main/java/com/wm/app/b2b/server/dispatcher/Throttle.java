package com.wm.app.b2b.server.dispatcher;

/**
 * Counts pending executions against a high and a low limit. Once the pending count reaches the
 * high limit, callers of checkForSuspend wait until it falls to the low limit again. A throttle
 * made to count only never makes a caller wait.
 */
public class Throttle {

    private int _highLimit;
    private int _lowLimit;
    private int _pending;
    private boolean _blocked;
    private final boolean _countOnly;

    public Throttle(int highLimit, int lowLimit) {
        this(highLimit, lowLimit, false);
    }

    public Throttle(int highLimit, int lowLimit, boolean countOnly) {
        _highLimit = highLimit;
        _lowLimit = lowLimit;
        _countOnly = countOnly;
    }

    /**
     * Waits while the throttle is closed: up to waitTime ms, or until it opens when waitTime is
     * 0. Returns the pending count at the end of the wait.
     */
    public synchronized int checkForSuspend(long waitTime) throws InterruptedException {
        if (_countOnly) {
            return _pending;
        }
        long deadline = waitTime > 0 ? System.currentTimeMillis() + waitTime : 0;
        while (isClosed()) {
            if (deadline == 0) {
                wait();
            } else {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
        }
        return _pending;
    }

    private boolean isClosed() {
        if (_pending >= _highLimit) {
            _blocked = true;
        } else if (_pending <= _lowLimit) {
            _blocked = false;
        }
        return _blocked;
    }

    public synchronized void incrPendingCnt(int n) {
        _pending += n;
    }

    public synchronized void decrPendingCnt(int n) {
        _pending = Math.max(0, _pending - n);
        notifyAll();
    }

    public synchronized int getCurrentPending() {
        return _pending;
    }

    public synchronized int getHighLimit() {
        return _highLimit;
    }

    public synchronized void setHighLimit(int highLimit) {
        _highLimit = highLimit;
        _blocked = false;
        notifyAll();
    }

    public synchronized int getLowLimit() {
        return _lowLimit;
    }

    public synchronized void setLowLimit(int lowLimit) {
        _lowLimit = lowLimit;
        notifyAll();
    }
}
