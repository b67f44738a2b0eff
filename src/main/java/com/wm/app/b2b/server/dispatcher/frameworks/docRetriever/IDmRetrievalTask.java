package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

/**
 * A task of the document retriever: it runs at its execution time, or at once when it has work,
 * and is ordered by its execution time.
 */
public interface IDmRetrievalTask extends Comparable {

    long getExecTime();

    void setExecTime(long time);

    int getState();

    void setState(int state);

    boolean hasWorkNow();

    void setHasWorkNow(boolean flag);

    /** Cancels the task; whether it had not run yet. */
    boolean cancel();

    /** The client (transport) the task retrieves for. */
    String getClientId();
}
