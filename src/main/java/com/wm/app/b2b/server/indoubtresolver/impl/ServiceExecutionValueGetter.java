package com.wm.app.b2b.server.indoubtresolver.impl;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;

import java.util.HashMap;

/**
 * Obtains the result from executing a user defined resolution service.
 * @see com.wm.app.b2b.server.indoubtresolver.InDoubtResolver
 * @see com.wm.app.b2b.server.indoubtresolver.decisiontree.DecisionTree
 */
public class ServiceExecutionValueGetter implements IFeatureValueGetter{

    private static final boolean _debug = false;	

    // key name for the redelivery document
    private static final String DOCUMENT_KEY = "document";

    // key name for the redelivery count
    private static final String REDELIVERY_COUNT_KEY = "redeliveryCount";

    // key name for the uuid
    private static final String UUID_KEY = "uuid";

    // key name for the transport name
    private static final String TRANSPORT_KEY = "transport";

    // key name for the trigger name
    private static final String TRIGGER_KEY = "triggerName";

    // key name for the JMSMessage
    private static final String JMSMESSAGE_KEY = "JMSMessage";

    // key name for the Document name
    private static final String DOCUMENTTYPENAME_KEY = "documentTypeName";

    /**
     * This method exposes for public use the decision tree feature value getter
     * interface method @see com.wm.app.b2b.server.indoubtresolver.IFeatureValueGetter.
     * @param values A hashmap holding the resolution service name, the document,
     * the uuid and the trigger name.
     * @exception ValueRetrievalException Indicates that the hashmap passed in is
     * null or that the resolution service could not be executed.
     */
    @Override
    public String getValue(HashMap values) throws ValueRetrievalException {

        // Checking for null first avoids a NullPointerException on the lookups below.
        if (values == null)
            throw new ValueRetrievalException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.EXCEPTION_EXECUTING_SERVICE, 
                                                Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.NULL_ARGUEMENTS));

        // Prepare values to invoke service
        String svcName = (String) values.get(RedeliveryCountInDoubtResolver.RES_SVC_NAME);

        IData pipeline = IDataFactory.create();
        IDataCursor cr = pipeline.getCursor();


        IData data = null;
        Object messageObject = values.get(RedeliveryCountInDoubtResolver.DOCUMENT);
        // Each message type builds a different input pipeline for the service. Only dispatcher
        // messages pass documentTypeName, and JMS messages pass no document or redelivery count.
        if(messageObject instanceof DispatcherMessage){
            cr.insertAfter(DOCUMENTTYPENAME_KEY,values.get(RedeliveryCountInDoubtResolver.DOCUMENT_NAME));
            DispatcherMessage msg=(DispatcherMessage)messageObject;
            // The redelivery count is passed as a string, not as a number.
            cr.insertAfter(REDELIVERY_COUNT_KEY,Integer.toString(msg.getRedeliveryCount()));
            cr.insertAfter(UUID_KEY, values.get(RedeliveryCountInDoubtResolver.FEATURE_UUID));

            // This check is always true after the instanceof test above.
            if ( msg != null ) {
                String coderId = msg.getCoderId();
                IDispatcherManager dMgr;
                // If there is no coder id, manager or coder, data stays null and the service
                // receives a null document.
                if ( coderId != null ) {
                    try {
                        dMgr = DispatcherManager.getDispatcherManager(coderId);		    
                        if ( dMgr != null ) {
                            IDispatcherMessageCoder coder = dMgr.getDispatcherMessageCoder();
                            if ( coder != null ) {
                                data = coder.decodeToIData(msg, true);
                            }
                        } 
                    } catch ( Exception e ) {
                        Object[] args = {msg.getType(), values.get(RedeliveryCountInDoubtResolver.FEATURE_UUID), values.get(RedeliveryCountInDoubtResolver.TRIGGER_DISPLAY_NAME)};
                        JournalLogger.logError(8, 128, args);
                        // Decode failures are logged with the UUID and trigger, then wrapped so
                        // resolveDocument treats the document as in doubt.
                        throw new ValueRetrievalException(e);
                    }
                } 
            }
            cr.insertAfter(TRANSPORT_KEY,values.get(RedeliveryCountInDoubtResolver.TRANSPORT));
            cr.insertAfter(DOCUMENT_KEY,data);
        }else if (messageObject instanceof com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage){
            com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage uMsg=(com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage)messageObject;
            // For UM messages the UUID comes from the message itself, not from the information
            // map, and the delivery count stands in for the redelivery count.
            data=(IData)uMsg.getData();
            cr.insertAfter(UUID_KEY,uMsg.getMsgID());
            cr.insertAfter(REDELIVERY_COUNT_KEY,Integer.toString(uMsg.getDeliveryCount()));
            cr.insertAfter(TRANSPORT_KEY,values.get(RedeliveryCountInDoubtResolver.TRANSPORT));
            cr.insertAfter(DOCUMENT_KEY,data);
        } else if (messageObject instanceof com.wm.app.b2b.server.jms.message.JMSMessage){

            JMSMessage msg=(JMSMessage)messageObject;
            IData jmsMessage=msg.getIData();
            cr.insertAfter(JMSMESSAGE_KEY,jmsMessage);
            cr.insertAfter(UUID_KEY,msg.getMsgID());
        } else {
            // Any other object is cast to IMessage; a non-IMessage value throws
            // ClassCastException, which resolveDocument catches separately.
            IMessage msg = (IMessage)messageObject;
            data=(IData)msg.getData();
            cr.insertAfter(DOCUMENT_KEY,data);

        }
        cr.insertAfter(TRIGGER_KEY,values.get(RedeliveryCountInDoubtResolver.TRIGGER_DISPLAY_NAME));
        try {
            // invoke service
            IData result = invokeService(svcName, pipeline);
            // check if the service generated a message
            String status=IDataUtil.getString(result.getCursor(),"status");
            String message=IDataUtil.getString( result.getCursor( ),"message" );
            if((message != null) && (message.length() > 0)) {
                // Written back into the caller's map so that resolveDocument can log it after
                // traversal.
                values.put(RedeliveryCountInDoubtResolver.SVC_MESSAGE, message);
            }

            return status;
        } catch (Throwable e) {
            Object[] args = {values.get(RedeliveryCountInDoubtResolver.TRIGGER_DISPLAY_NAME), svcName, e.getMessage()};
            // Log the fact that an exception occured when trying to execute a user defined service
            JournalLogger.logError(6, 128, args);
            // Any failure, including an unknown service, is wrapped so the caller's
            // ValueRetrievalException handling applies.
            throw new ValueRetrievalException(e);
        }
    }

    /**
     * Convenience method to invoke service
     * @param svcName The name of the service to invoke
     * @param inputs The pipeline to be passed into the service
     * @return The pipeline returned from the service invocation
     * @throws Exception Thrown when unable to invoke service or the service
     * cannot be loaded.
     */
    private IData invokeService(String svcName, IData inputs) throws Exception  {

        // get the service
        InvokeManager invokeManager = InvokeManager.getDefault();
        NSName svc = NSName.create(svcName);
        BaseService bsvc = Namespace.getService(svc);
        if (bsvc == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class, UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc == null ? null :svc.toString());        

        // invoke the service
        if (invokeManager != null) {
            AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(null, bsvc);
            return invokeManager.invoke(bsvc, inputs, false, art);
        }
        // With no InvokeManager, an empty pipeline is returned, so the status read from it is
        // null.
        return IDataFactory.create();		   
    }	

}
