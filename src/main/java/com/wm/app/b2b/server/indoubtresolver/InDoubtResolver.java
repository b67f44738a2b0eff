package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.msg.IMessage;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Decides whether a redelivered message of a trigger is new, a duplicate or in doubt, and keeps
 * the history of processed messages that the decision rests on.
 */
public abstract class InDoubtResolver {

    /**
     * @param information what is known about the message; the resolver adds its findings
     * @return whether the message is to be processed
     */
    public abstract boolean resolveDocument(IMessage doc, HashMap information);

    /** Records that the message has been processed. */
    public abstract void markComplete(IMessage doc, HashMap information) throws InDoubtException;

    /** Removes a message's history entry. */
    public abstract void deleteUUID(String triggerName, String uuid) throws SQLException, InDoubtException;
}
