/*
 * Defines the fixed set of trigger statistics, each a category plus a description, and hands all
 * of them to SimpleStatTracker when a tracker is built. Several types share a category, so the
 * description is what separates, for example, PROCESS from TRANSIENT_ERROR under "process".
 */
package com.wm.app.b2b.server.cm.consumer;

public class TriggerStatTracker extends SimpleStatTracker
{

    public enum Type implements SimpleStatTracker.SimpleType
    {
        RECEIVE("consume", "receive.success"), REJECT("process",
                "preprocess.reject"), PROCESS("process", "invoke.success"), TRANSIENT_ERROR(
                "process", "invoke.transientError"), FATAL_ERROR("process",
                "invoke.fatalError"), ACK("acknowledge", "ack.success"), ACK_ERROR(
                "acknowledge", "ack.error"), ROLLBACK("acknowledge", "rollback");

        private final String statDescription;
        private final String statCategory;

        Type(String category, String description)
        {
            this.statCategory = category;
            this.statDescription = description;
        }

        public String getStatCategory()
        {
            return this.statCategory;
        }

        public String getStatDescription()
        {
            return this.statDescription;
        }
    }

    public TriggerStatTracker()
    {
        // Type.values() passes all eight types in declaration order.
        super(Type.values());
    }

}
