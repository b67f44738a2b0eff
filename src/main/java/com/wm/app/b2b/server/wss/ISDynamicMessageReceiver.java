/*
 * Axis2 message receiver that hands incoming SOAP messages to the server's service adapters.
 * receive decides whether a message runs on a separate thread (one-way messages, redirected
 * replies or faults, and asynchronous responses) or on the caller's thread. Both paths delete the
 * current cached MTOM files when processing ends. invokeBusinessLogic sends in-out requests
 * through an inner in-out receiver that supplies a response context, sends other patterns to
 * ISAdapter without one, and sends asynchronous responses to ISResponseAdapter.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.JournalLogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.receivers.AbstractMessageReceiver;

public class ISDynamicMessageReceiver extends AbstractMessageReceiver {

    /**
     * Message context property that, when set to Boolean.TRUE, makes invokeBusinessLogic return
     * without calling any service.
     */
    private static final String SANDESHA_FAULT = "SENDING_FAULT";

    AbstractInOutMessageReceiver inOutMessageReceiver = null;

    public ISDynamicMessageReceiver() {
        // In-out messages go through this receiver so its Axis2 base class creates the outgoing
        // message context that ISAdapter fills with the reply.
        inOutMessageReceiver = new AbstractInOutMessageReceiver() {
            @Override
            public void invokeBusinessLogic(MessageContext inMsgContext, MessageContext outMsgContext) throws AxisFault {
                new ISAdapter(inMsgContext, outMsgContext).execute(WSStackUtils.getMEPType(inMsgContext));
            }
        };
    }

    @Override
    protected void invokeBusinessLogic(MessageContext inMsgContext) throws AxisFault {
        if (inMsgContext.getProperty(SANDESHA_FAULT) != null && Boolean.TRUE.equals(inMsgContext.getProperty(SANDESHA_FAULT))) {
            JournalLogger.logDebugPlus(9999, 88, "ISDynamicMessageReceiver.invokeBusinessLogic: Returning without invoking as there was " +SANDESHA_FAULT+" set");
            return;
        }
        try {
            MEPType mepType = WSStackUtils.getMEPType(inMsgContext);
            if(!ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {
                if(mepType == MEPType.MEP_URI_IN_OUT) {
                    inOutMessageReceiver.invokeBusinessLogic(inMsgContext);
                } else {
                    new ISAdapter(inMsgContext, null).execute(mepType);
                }
            } else {
                new ISResponseAdapter(inMsgContext).execute(mepType);
            }
        } catch (AxisFault af) {
            // A fault message context is built from the incoming context only when not handling an
            // asynchronous response; the fault is rethrown in both cases so Axis2 still sees it.
            if (!ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {
                WSStackUtils.setFaultMessageContext(af, ISAdapter.createFaultMessageContext(inMsgContext, af));
            }
            throw af;
        }
    }

    /** Asynchronous cases are handed to a worker thread; in the synchronous
     * case the supertype receive method is called in a try-finally block and
     * the cached MTOM files are deleted from the finally block.
     * @param inMsgContext
     * @throws AxisFault
     */
    public void receive(MessageContext inMsgContext) throws AxisFault {
        if ((AddressingHelper.isReplyRedirected(inMsgContext) && AddressingHelper.isFaultRedirected(inMsgContext))
                || ((WSStackUtils.getMEPType(inMsgContext) == MEPType.MEP_URI_ROBUST_IN_ONLY) && AddressingHelper
                        .isFaultRedirected(inMsgContext)) || ((WSStackUtils.getMEPType(inMsgContext) == MEPType.MEP_URI_IN_ONLY))
                || ISAddressingHelper.isHandlingAsynchronousResponse(inMsgContext)) {
            // The envelope is fully built before the hand-off, with attachments when MTOM or SwA
            // is in use, so the worker thread does not depend on the transport stream being read
            // later.
            if ((inMsgContext.getEnvelope() != null)
                    && ((inMsgContext.getEnvelope().getBuilder() == null) || (!inMsgContext.getEnvelope().getBuilder().isCompleted()))) {
                if((inMsgContext.isDoingMTOM() || inMsgContext.isDoingSwA()) ) {
                    inMsgContext.getEnvelope().buildWithAttachments();
                } else {
                    inMsgContext.getEnvelope().build();
                }
            }

            new ISDynamicMessageReceiverThread(new AsyncMessageReceiverWorker(inMsgContext)).start();
        }  
        else {
            try {
                super.receive(inMsgContext);
            } finally {
                // Runs even when processing throws, so the cached MTOM files of a synchronous
                // message are always deleted.
                MTOMCachedFilesManager mtomfm = MTOMCachedFilesManager.current();
                mtomfm.deleteCachedFiles(true);
            }
        }
    }


    /**
     * Runs the asynchronous worker and then deletes the cached MTOM files looked up on the worker
     * thread, because the cleanup in the synchronous branch of receive does not cover these
     * messages.
     */
    private class ISDynamicMessageReceiverThread extends ISAxisThread {

        public ISDynamicMessageReceiverThread(AsyncMessageReceiverWorker messageReceiverWorker) {
            super(messageReceiverWorker);
        }

        @Override
        protected void execute() throws Exception {
            try {
                super.execute();
            } finally {
                MTOMCachedFilesManager mtomfm = MTOMCachedFilesManager.current();
                mtomfm.deleteCachedFiles(true);
            }
        }

    }

}
