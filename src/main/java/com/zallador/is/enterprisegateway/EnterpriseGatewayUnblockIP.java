/*
 * Keeps pending blocks in a queue ordered by unblock time, shared under this object's monitor.
 * unBlockRequest adds a block and wakes the worker. run waits until the earliest block is due,
 * takes it and asks DoSHandler to remove its address, logging when the removal happened.
 */
package com.zallador.is.enterprisegateway;

import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.wm.util.JournalLogger;

import java.util.PriorityQueue;

/**
 * Lifts the temporary blocks of denial of service filters when they end. One thread runs it; it
 * waits for the earliest block to end and removes that address from the blocked list.
 */
public class EnterpriseGatewayUnblockIP implements Runnable {

    private static final EnterpriseGatewayUnblockIP INSTANCE = new EnterpriseGatewayUnblockIP();

    private final PriorityQueue<EnterpriseGatewayBlockDetails> _blocks = new PriorityQueue<EnterpriseGatewayBlockDetails>(
            11, (a, b) -> Long.compare(a.getUnblockAt(), b.getUnblockAt()));

    private EnterpriseGatewayUnblockIP() {
    }

    public static EnterpriseGatewayUnblockIP getInstance() {
        return INSTANCE;
    }

    public synchronized void unBlockRequest(EnterpriseGatewayBlockDetails details) {
        _blocks.add(details);
        // Wakes run so it recomputes its wait; a new block that ends sooner than the current head
        // shortens that wait.
        notifyAll();
    }

    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            EnterpriseGatewayBlockDetails due;
            synchronized (this) {
                try {
                    while (_blocks.isEmpty()) {
                        wait();
                    }
                    long wait = _blocks.peek().getUnblockAt() - System.currentTimeMillis();
                    if (wait > 0) {
                        wait(wait);
                        // The timed wait can end early or the head can change, so the queue is
                        // checked again.
                        continue;
                    }
                } catch (InterruptedException e) {
                    // An interrupt during a wait ends the loop and the thread.
                    return;
                }
                due = _blocks.poll();
            }
            // Called outside the lock, so new blocks can be queued meanwhile.
            if (DoSHandler.getInstance().removeBlockedIPAddress(due.getIpAddress())) {
                JournalLogger.logInfo(8, 149, due.getIpAddress());
            }
        }
    }
}
