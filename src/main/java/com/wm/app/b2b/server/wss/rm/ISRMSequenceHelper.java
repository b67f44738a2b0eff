package com.wm.app.b2b.server.wss.rm;

import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.impl.WSStaxClientImpl;
import com.zallador.wsstack.rm.client.ReliableMessagingClient;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.wssClientImpl;
import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.xform.DateTimeDT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.client.SandeshaClient;
import org.apache.sandesha2.client.SandeshaReport;
import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.Transaction;
import org.apache.sandesha2.storage.beans.RMSBean;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.util.SandeshaUtil;

public class ISRMSequenceHelper {

    public static final int SEQUENCE_STATUS_UNKNOWN = 0;

    public static final int SEQUENCE_STATUS_INITIAL = 1;

    public static final int SEQUENCE_STATUS_ESTABLISHED = 2;

    public static final int SEQUENCE_STATUS_TERMINATED = 3;

    public static final int SEQUENCE_STATUS_TIMED_OUT = 4;

    public static final int SEQUENCE_STATUS_CLOSED = 5;

    public static void closeSequence(IWSStaxClient staxClient, String sequenceKey, String endpointURL) throws AxisFault {

        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endpointURL);
        // Passing true makes closing an already closed sequence a fault. Terminated or timed-out
        // sequences are rejected in every case.
        checkForSequenceClosedOrTerminated(serviceClient, sequenceKey, endpointURL, true);
        SandeshaClient.closeSequence(serviceClient);

    }

    public static String createSequence(IWSStaxClient staxClient, String sequenceKey, String endpointURL) throws AxisFault {

        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        // This check must come first, so a live sequence for the same key and endpoint is never
        // created twice.
        checkSequenceAlreadyExists(serviceClient, sequenceKey, endpointURL);

        // A blank key lets Sandesha generate one, and that generated key is what the method
        // returns. A given key is trimmed before use, but the untrimmed value is what gets
        // returned.
        if (Strings.isBlank(sequenceKey)) {
            // sequence key not given by the user, hence create the sequence key
            sequenceKey = SandeshaClient.createSequence(serviceClient, false);
        }
        else {
            // sequence key given by the user to be used as the sequenceKey in the offered sequence
            SandeshaClient.createSequence(serviceClient, false, sequenceKey.trim());
        }

        return sequenceKey;

    }

    public static void terminateSequence(IWSStaxClient staxClient, long timeoutInMillis, String sequenceKey, String endpointURI) throws AxisFault {

        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endpointURI);
        // Passing false means a closed sequence can still be terminated. Only terminating or
        // timed-out sequences are refused.
        checkForSequenceClosedOrTerminated(serviceClient, sequenceKey, endpointURI, false);
        // This blocks for up to timeoutInMillis while the terminate exchange completes.
        ReliableMessagingClient.terminateSequenceBlocking(serviceClient, timeoutInMillis);

    }

    public static boolean waitUntilSequenceCompleted(IWSStaxClient staxClient, String sequenceKey, String endpointURI, long waitTime) throws AxisFault {

        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endpointURI);

        // waitTime == -1 means wait indefinitely
        boolean infiniteWait = (waitTime == -1);
        // checkSequenceExists has just found this bean, so it is not null here unless storage
        // changed in between.
        RMSBean rmsBean = getRMSBean(serviceClient, sequenceKey, endpointURI);

        // A sequence that is already closed or terminating skips the ack wait, and the whole
        // budget goes to termination.
        if (!rmsBean.isSequenceClosedClient() && !rmsBean.isTerminateAdded()) {
            // the sequence hasn't been closed or terminated
            // wait for all the messages to be acked by waiting for the client's completed message list to be complete
            waitTime = waitForAllMessagesToBeAcked(serviceClient, sequenceKey, rmsBean, waitTime);
        }

        // if this isn't a perpetual waiting, check for remaining wait time
        if (!infiniteWait && waitTime <= 0) {
            return false;
        }

        long timeNow = System.currentTimeMillis();
        terminateSequence(staxClient, waitTime, sequenceKey, endpointURI);
        long timeEnd = System.currentTimeMillis();

        if (!infiniteWait) {
            waitTime = waitTime - (timeEnd - timeNow);
        }

        if (!infiniteWait && waitTime <= 0) {
            return false;
        }

        // Only the time left after the ack wait and the blocking terminate is passed on. With
        // 10000 ms given, 3000 ms spent on acks and 2000 ms on terminate, this call gets 5000 ms.
        // With -1 it waits without limit.
        SandeshaClient.waitUntilSequenceCompleted(serviceClient, waitTime);
        rmsBean = getRMSBean(serviceClient, sequenceKey, endpointURI);

        // A missing bean or a terminated one counts as completed. Any other state after the wait
        // returns false, and the bean stays in storage.
        if (rmsBean == null || rmsBean.isTerminated()) {
            // if the RMSBean is still in the storage, remove it now
            ConfigurationContext configurationContext = serviceClient.getServiceContext().getConfigurationContext();
            StorageManager storageManager = null;
            Transaction transaction = null;
            try  {
                storageManager = SandeshaUtil.getSandeshaStorageManager(configurationContext, configurationContext.getAxisConfiguration());
                transaction = storageManager.getTransaction();
                if (rmsBean != null) {
                    // The bean is deleted by its create-sequence message ID, so a later
                    // createSequence with the same key and endpoint no longer finds it.
                    storageManager.getRMSBeanMgr().delete(rmsBean.getCreateSeqMsgID());
                }
                if (transaction != null && transaction.isActive()) {
                    transaction.commit();
                }
            } catch(Throwable e) {
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
                // The rollback must come before the rethrow, so a failed delete leaves no
                // transaction open on this thread.
                throw e;
            } finally {
                // The variable is cleared before the check, so this finally block never rolls
                // back. Commit and rollback happen only in the try and catch blocks.
                transaction = null;
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
            }
        } else {
            // if the sequence has not been completely terminated, return false
            return false;
        }

        return true;

    }

    /**
     * Waits until all the messages which have been asked to be sent using this sequence
     * are acked. There's not API that allows us to do this directly. Hence we make use of the "completed messages" list
     * and wait until it has a single range that includes the highest sequential message number
     * that was ever added to this sequence.
     *
     * @param serviceClient
     * @param sequenceKey
     * @param rmsBean
     * @param waitTime
     * @return
     */
    private static long waitForAllMessagesToBeAcked(ServiceClient serviceClient, String sequenceKey, RMSBean rmsBean, long waitTime) {

        // get the current outgoing message number
        long highestOutMsgKey = rmsBean.getHighestOutMessageNumber();
        long timeAtStart = System.currentTimeMillis();
        boolean infinite = (waitTime == -1);

        // if highestOutMsgKey > 0, that means we have sent at least one message.
        // Check whether all these messages have been acked
        if (highestOutMsgKey > 0) {

            long timeNow = System.currentTimeMillis();
            // With waitTime -1 this deadline is already past, so only the infinite flag keeps the
            // loop running.
            long timeToComplete = timeNow + waitTime;
            boolean complete = false;

            // The loop ends once the acks are complete or the deadline passes. In infinite mode it
            // runs until every message is acked.
            while (!complete && (timeNow < timeToComplete || infinite)) {

                // wait for the server to respond
                timeNow = System.currentTimeMillis();
                try {
                    // The bean is read again on each pass because the completed-message ranges
                    // change as acks arrive, and the passed-in bean is a stale snapshot.
                    RMSBean latestRMSBean = getRMSBean(serviceClient, sequenceKey, rmsBean.getToEndpointReference().getAddress());
                    RangeString rangeString = latestRMSBean.getClientCompletedMessages();
                    // if the this is the only range and has a reach upto the above sequential message number,
                    // we know that all the messages that we asked to be send (till now) have been acked.
                    if (rangeString.isMessageNumberInRanges(highestOutMsgKey) && rangeString.getRanges().length == 1) {
                        complete = true;
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
            }
        }

        long timeAtEnd = System.currentTimeMillis();

        if (!infinite) {
            // The time spent here is taken off the budget, so the caller may get zero or a
            // negative value. -1 is passed back unchanged.
            waitTime = waitTime - (timeAtEnd - timeAtStart);
        }

        return waitTime;

    }

    /**
     * Returns the last WSRM error that was the result from a particular sequence. If not, null will be returned.
     *
     * @param staxClient   - IWSStaxClient object.
     * @param sequenceKey  - Sequence Key.
     * @param endPointUri - Target endpoint.
     * @return An exception of any error received.
     */
    public static Exception getLastWSRMError(IWSStaxClient staxClient, String sequenceKey, String endPointUri) throws AxisFault {
        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endPointUri);
        checkForSequenceClosedOrTerminated(serviceClient, sequenceKey, endPointUri, false);

        // since it is not possible for us to invoke those API without specifying a sequence key and a TO endpoint
        // explicitly, we'll need to do it now after having checked for errors
        Options clientOptions = serviceClient.getOptions();
        clientOptions.setTo(new EndpointReference(endPointUri));
        clientOptions.setProperty("Sandesha2SequenceKey", sequenceKey);
        return SandeshaClient.getLastSendError(serviceClient);
    }

    /**
     * Returns the timestamp when the last WSRM error occurred for the given sequence.
     *
     * @param staxClient   - IWSStaxClient object.
     * @param sequenceKey  - Sequence Key.
     * @param endPointUri - Target endpoint.
     * @return - The time the last error occurred.
     * The unit of time returned is: (1) number of milliseconds passed since January 1, 1970 00:00:00.000 GMT.
     */
    public static long getLastWSRMErrorTimestamp(IWSStaxClient staxClient, String sequenceKey, String endPointUri) throws AxisFault {
        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endPointUri);
        checkForSequenceClosedOrTerminated(serviceClient, sequenceKey, endPointUri, false);

        // As in getLastWSRMError, To and the sequence key are set so the given sequence is read.
        Options clientOptions = serviceClient.getOptions();
        clientOptions.setTo(new EndpointReference(endPointUri));
        clientOptions.setProperty("Sandesha2SequenceKey", sequenceKey);
        return SandeshaClient.getLastSendErrorTimestamp(serviceClient);
    }

    /**
     * Sends a sequence level acknowledgement request in the current out sequence. The aim here is
     * if the receiving party is unable to send acknowledgement (server behind the firewal or load balancer not sending acks)
     * the sending party can ask for a sequence level ack to be sent to it,
     *
     * @param staxClient   - IWSStaxClient object.
     * @param sequenceKey  - Sequence Key.
     * @param endPointUri  - Target endpoint.
     * @throws AxisFault
     */
    public static void sendAcknowledgementRequest(IWSStaxClient staxClient, String sequenceKey, String endPointUri) throws AxisFault {
        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        checkIfRMEnabled(staxClient);
        checkSequenceExists(serviceClient, sequenceKey, endPointUri);
        checkForSequenceClosedOrTerminated(serviceClient, sequenceKey, endPointUri, false);

        SandeshaClient.sendAckRequest(serviceClient);
    }

    private static void checkIfRMEnabled(IWSStaxClient staxClient) throws AxisFault {
        // let's check whether addressing and sandesha2 have been engaged
        if (!(staxClient.isEngaged("sandesha2") &&
              staxClient.isEngaged("addressing"))) {

            // get the wsdName, this is for the error message to be displayed to the user
            WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(staxClient.getWSOptions());
            // These lookups are used only to name the descriptor in the error message and to pick
            // the SOAP fault version.
            NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
            String wsdName = wsd.getNSName().getFullName();
            WSBinder binder = WSStackUtils.getWSBinder(property);

            ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_POLICY_NOT_ENABLED,
                ""
                , new Object[]{ wsdName });
            // based on the binder, use SOAP 1.1 or 1.2
            boolean isSOAPVersion_1_2 = "SOAP 1.2 Protocol".equals(binder.getSOAPProtocol());
            // The fault code follows the binder's SOAP version. The other checks always use the
            // SOAP 1.1 sender code.
            QName senderFaultCode = (isSOAPVersion_1_2) ? SOAP12Version.getSingleton().getSenderFaultCode() : SOAP11Version.getSingleton().getSenderFaultCode();
            AxisFault af = new AxisFault(senderFaultCode, ve.getLocalizedMessage(), ve);
            throw af;
        }
    }

    private static void checkSequenceExists(ServiceClient serviceClient, String sequenceKey, String endpointURL) throws AxisFault {
        // check whether there's a sequence with the matching key and destination
        RMSBean rmsBean = getRMSBean(serviceClient, sequenceKey, endpointURL);
        if (rmsBean == null) {
            ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_UNKNOWN_SEQUENCE
                , ""
                , new Object[]{ sequenceKey, endpointURL });
            AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
            throw af;
        }
    }

    private static void checkSequenceAlreadyExists(ServiceClient serviceClient, String sequenceKey, String toEPR) throws AxisFault {

        ServiceContext serviceContext = serviceClient.getServiceContext();
        ConfigurationContext configContext = serviceContext.getConfigurationContext();
        // The internal sequence ID is built from both the endpoint and the key, so the same key
        // used on different endpoints gives separate sequences.
        String internalSequenceID = SandeshaUtil.getInternalSequenceID(toEPR, sequenceKey);
        StorageManager storageManager = SandeshaUtil.getSandeshaStorageManager(configContext, configContext.getAxisConfiguration());
        Transaction transaction = null;

        try {

            transaction = storageManager.getTransaction();
            RMSBean rmsBean = SandeshaUtil.getRMSBeanFromInternalSequenceId(storageManager, internalSequenceID);

            // A non-terminated bean is rejected inside the transaction. The rollback in finally
            // then applies, because this throw skips the commit.
            if (rmsBean != null && !rmsBean.isTerminated()) {
                ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_DUPLICATE_SEQUENCE
                    , ""
                    , new Object[]{ sequenceKey, toEPR });
                AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
                throw af;
            }

            if (transaction != null && transaction.isActive()) {
                transaction.commit();
            }
            // The reference is cleared after commit, so the finally block does not roll back a
            // committed transaction.
            transaction = null;
            // A timed-out bean that is not terminated passes the first check only if it is
            // terminated. This repeat check rejects no further beans and lets timed-out ones
            // through to creation.
            if (rmsBean != null && !rmsBean.isTimedOut() && !rmsBean.isTerminated()) {
                ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_DUPLICATE_SEQUENCE
                    , ""
                    , new Object[]{ sequenceKey, toEPR });
                AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
                throw af;
            }
        } finally {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
        }
    }

    /**
     * checkClosed decides whether a closed sequence is a fault. Unknown, terminating and timed-out
     * sequences always fault here.
     */
    private static void checkForSequenceClosedOrTerminated(ServiceClient serviceClient, String sequenceKey, String endpointURI, boolean checkClosed) throws AxisFault {
        if (isSequenceTerminatedOrTimedOutOrClosed(serviceClient, sequenceKey, endpointURI, checkClosed)) {
            ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_TERMINATED_SEQUENCE
                , ""
                , new Object[]{ sequenceKey, endpointURI });
            AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
            throw af;
        }
    }

    /**
     * Returns whether the sequence has been terminated (termination added) or timed out.
     * An unknown sequence, or a closed one when checkClosed is set, is reported as an AxisFault.
     * @param checkClosed Should it also check whether the sequence is closed.
     */
    private static boolean isSequenceTerminatedOrTimedOutOrClosed(ServiceClient serviceClient, String sequenceKey, String endpointURI, boolean checkClosed) throws AxisFault {

        RMSBean rmsBean = getRMSBean(serviceClient, sequenceKey, endpointURI);

        if (rmsBean == null) {
            ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_UNKNOWN_SEQUENCE
                , ""
                , new Object[]{ sequenceKey, endpointURI });
            AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
            throw af;
        }
        // The order matters. Terminating and timed-out states are reported as true before the
        // closed check, so they never get the closed-sequence fault.
        if (rmsBean.isTerminateAdded()) {
            // return true if the Terminate Sequence message has been added
            return true;
        }
        if (rmsBean.isTimedOut()) {
            // return true if the sequence has been timed out
            return true;
        }
        if (checkClosed && (rmsBean.isClosed() || rmsBean.isSequenceClosedClient())) {
            // a closed sequence is reported as an error
            ValidationException ve = new ValidationException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.WSRM_CLOSED_SEQUENCE
                , ""
                , new Object[]{ sequenceKey, endpointURI });
            AxisFault af = new AxisFault(SOAP11Version.getSingleton().getSenderFaultCode(), ve.getLocalizedMessage(), ve);
            throw af;
        }

        return false;
    }

    /**
     * This always reads the client configuration context, not the one behind serviceClient, so
     * only outbound sequences are found.
     */
    private static final RMSBean getRMSBean(ServiceClient serviceClient, String sequenceKey, String endPointUri) throws SandeshaException {

        RMSBean rmsBean = null;
        StorageManager storageManager = null;
        Transaction transaction = null;
        try {
            storageManager = getStorageManager(getClientConfigContext());
            transaction = storageManager.getTransaction();
            String internalSequenceId = SandeshaUtil.getInternalSequenceID(endPointUri, sequenceKey);
            rmsBean = SandeshaUtil.getRMSBeanFromInternalSequenceId(storageManager, internalSequenceId);

            if (transaction != null && transaction.isActive()) {
                transaction.commit();
            }
        } catch(Throwable e) {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
            throw e;
        } finally {
            // The variable is cleared before the check, so this finally block never rolls back.
            // The catch block has already handled the failure case.
            transaction = null;
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
        }
        return rmsBean;
    }

    private static ConfigurationContext getServerConfigContext() {
        WebServicesModule wsModule = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
        return (ConfigurationContext)wsModule.getAxisConfigContext();
    }

    /**
     * Returns the configuration context created for the outbound client requests.
     */
    private static ConfigurationContext getClientConfigContext() {
        WebServicesModule wsModule = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
        return (ConfigurationContext)wsModule.getClientAxisConfigContext();
    }

    /**
     * Given an sequence ID on the server side, returns the message context for the reference message that was used to
     * create the sequence with the server.
     *
     * @param serverSequenceId
     * @param pipeline Used to set the data to be returned to the caller if an exception has occured.
     * @return
     */
    public static MessageContext getMessageContextForServerSequenceId(String serverSequenceId, IData pipeline, boolean throwExceptionOnFailure) throws AxisFault {

        try {
            ConfigurationContext clientConfigContext = getClientConfigContext();
            StorageManager storageManager = getStorageManager(clientConfigContext);
            RMSBean bean = getRMSBeanForSequenceId(serverSequenceId, clientConfigContext);
            // A null return means no sequence matched. On a caught AxisFault, null is also
            // returned when throwExceptionOnFailure is false, with the fault written into the
            // pipeline.
            if (bean == null) {
                return null;
            }
            String referenceMessageStoreKey = bean.getReferenceMessageStoreKey();
            MessageContext msgContext = storageManager.retrieveMessageContext(referenceMessageStoreKey, clientConfigContext);
            return msgContext;
        } catch (AxisFault e) {
            if (throwExceptionOnFailure) {
                throw e;
            } else {
                // send back the failure as a list of IData objects that can be processed by the caller
                wssClientImpl.convertExceptionToFaultIData(pipeline, e, false, false);
                wssClientImpl.extractResponseData(pipeline);
            }

            return null;
        }
    }

    /**
     * Returns the server side sequence ID for the given sequence key and endpoint address.
     * @param staxClient
     * @param sequenceKey
     * @param endpointURI
     * @return
     * @throws SandeshaException
     */
    public static String getServerSequenceIdForSequenceKey(IWSStaxClient staxClient, String sequenceKey, String endpointURI) throws SandeshaException {
        ServiceClient serviceClient = ((WSStaxClientImpl)staxClient).getInternalClient();
        RMSBean bean = getRMSBean(serviceClient, sequenceKey, endpointURI);
        if (bean != null) {
            return bean.getSequenceID();
        }
        return null;
    }

    /**
     * This is a linear scan over every RMSBean in storage, matched on the server-assigned sequence
     * ID. A null ID returns null without reading storage.
     */
    public static RMSBean getRMSBeanForSequenceId(final String sequenceId, ConfigurationContext configContext ) throws SandeshaException {

        if (sequenceId == null) {
            return null;
        }
        List<RMSBean> rmsBeans = getAllRMSBeans(configContext);
        for (Iterator<RMSBean> iterator = rmsBeans.iterator(); iterator.hasNext();) {
            RMSBean bean = iterator.next();
            if (sequenceId.equals(bean.getSequenceID())) {
                return bean;
            }
        }

        return null;
    }

    private static List<RMSBean> getAllRMSBeans(ConfigurationContext configContext) throws SandeshaException {
        return invokeInTransaction(new TransactionClosure<StorageManager, List<RMSBean>>() {
            public List<RMSBean> invoke(StorageManager storageManager) throws SandeshaStorageException {
                // Passing null to find matches every bean.
                return storageManager.getRMSBeanMgr().find(null);
            }
        }, configContext);
    }

    /**
     * This is the work run by invokeInTransaction. The transaction is committed only if invoke
     * returns normally.
     */
    public interface TransactionClosure<ParamType, ReturnType> {
        ReturnType invoke(ParamType manager) throws SandeshaException;
    }

    private static <Type> Type invokeInTransaction(TransactionClosure<StorageManager, Type> closure, ConfigurationContext configContext)
            throws SandeshaException {
        StorageManager storageManager = getStorageManager(configContext);
        Transaction reportTransaction = null;

        try {
            reportTransaction = storageManager.getTransaction();
            Type result = closure.invoke(storageManager);
            if (reportTransaction != null && reportTransaction.isActive()) {
                reportTransaction.commit();
            }
            return result;
        } catch (Throwable e) {
            if (reportTransaction != null && reportTransaction.isActive()) {
                reportTransaction.rollback();
            }
            throw e;
        } finally {
            // The variable is cleared before the check, so this finally block never rolls back.
            // The catch block rolls back on failure.
            reportTransaction = null;
            if (reportTransaction != null && reportTransaction.isActive()) {
                reportTransaction.rollback();
            }
        }
    }

    /**
     * Returns a map which maps an RMSBean's internal sequence ID to its destination address.
     *
     * @param storageManager
     * @return
     * @throws SandeshaStorageException
     */
    private static HashMap<String, String> getRMSSequenceIdToAddressList(StorageManager storageManager) throws SandeshaStorageException {

        HashMap<String, String> sequenceToAddressMap = new HashMap<String, String>();

        List<RMSBean> rmsBeans = storageManager.getRMSBeanMgr().find(null);
        for (Iterator<RMSBean> iterator = rmsBeans.iterator(); iterator.hasNext();) {
            RMSBean bean =  iterator.next();
            String internalSequenceID = bean.getInternalSequenceID();
            String toAddress = bean.getToEndpointReference().getAddress();
            sequenceToAddressMap.put(internalSequenceID, toAddress);
        }

        return sequenceToAddressMap;
    }

    /**
     * Returns a list of all the reports of all sequences from the client point of view.
     * @return A list of SequenceReport objects, containing the status of each sequence.
     * @throws SandeshaException
     */
    public static List<ClientRMSequenceReport> getClientRMSequenceReports() throws SandeshaException {

        List<ClientRMSequenceReport> clientRMSequenceReports = new ArrayList<ClientRMSequenceReport>();
        ConfigurationContext clientConfigContext = getClientConfigContext();
        // When no client context is set up, an empty list is returned instead of failing.
        if (clientConfigContext == null) {
            return clientRMSequenceReports;
        }
        SandeshaReport rmReport = SandeshaClient.getSandeshaReport(clientConfigContext);
        List<RMSBean> rmsBeans = getAllRMSBeans(clientConfigContext);

        for (RMSBean rmsBean : rmsBeans) {
            String serverSequenceId = rmsBean.getSequenceID();

            if (serverSequenceId == null) {
                // if the server side sequence ID hasn't been determined, it should mean that
                // the sequence has never been sent.
                // hence skip this one from the report
                continue;
            }

            String referenceMessageStoreKey = rmsBean.getReferenceMessageStoreKey();
            // A storage manager is looked up for each bean.
            MessageContext msgContext = getStorageManager(clientConfigContext).retrieveMessageContext(referenceMessageStoreKey, clientConfigContext);
            if (msgContext != null && msgContext.isServerSide()) {
                // this is not a client side sequence.
                // If the reference message is unavailable in the storage, msgContext == null
                // and the sequence is reported as a client side one.
                continue;
            }

            String internalSequenceKey = rmsBean.getInternalSequenceID();
            String clientSequenceId = rmsBean.getOfferedSequence();

            String toAddress = rmsBean.getToEndpointReference().getAddress();
            // The byte codes 1 to 4 come from the Sandesha report. Any other code is reported as
            // unknown.
            int status = ISRMSequenceHelper.getStatus(rmReport.getSequenceStatusMap(serverSequenceId));
            String numberOfCompletedMessages = String.valueOf(rmReport.getCompletedMessagesCount(serverSequenceId));
            long lastActivatedTime = rmsBean.getLastActivatedTime();

            // A sequence closed on the client side overrides the reported status, so a closed
            // sequence never shows as established.
            if (rmsBean.isSequenceClosedClient()) {
                status = SEQUENCE_STATUS_CLOSED;
            }

            String sequenceKey = extractSequenceKey(internalSequenceKey, toAddress);
            boolean terminateSequence = true;
            ClientRMSequenceReport clientRMSequenceReport = new ClientRMSequenceReport(
                    sequenceKey, clientSequenceId, serverSequenceId, toAddress, status, numberOfCompletedMessages, lastActivatedTime, terminateSequence);
            clientRMSequenceReports.add(clientRMSequenceReport);
        }

        // sort the reports most to least recent
        Collections.sort(clientRMSequenceReports, new RMSequenceReportComparator());
        return clientRMSequenceReports;
    }

    private static String extractSequenceKey(String internalSequenceKey, String toAddress) {

        // A null result means no user key can be recovered from the internal ID. The report then
        // has a null sequence key.
        if (internalSequenceKey == null || toAddress == null) {
            // seems like the instance on which the sequence was created
            // did not use a sequence key
            // hence return null
            return null;
        } else if (internalSequenceKey.equals(toAddress)) {
            // they are equal, seems like this sequence didn't use a sequence key
            return null;
        } else if (internalSequenceKey.startsWith("Sandesha2InternalSequence:" + toAddress + ":")) {
            // remove the key part that corrsponds to the internal sequence ID
            int index = ("Sandesha2InternalSequence:" + toAddress + ":").length();
            return internalSequenceKey.substring(index);
        } else {
            // this is a catch all and should not really occur
            return null;
        }
    }

    /**
     * Returns a SequenceReport object for each of the sequences at the server end.
     * @return A list of SequenceReport objects, containing the status of each sequence, obtained at the server.
     * @throws SandeshaException
     */
    public static List<ServerRMSequenceReport> getServerRMSequenceReports() throws SandeshaException {

        ConfigurationContext serverConfigContext = getServerConfigContext();
        SandeshaReport rmReport = SandeshaClient.getSandeshaReport(serverConfigContext);
        List<ServerRMSequenceReport> serverRMSequenceReports = new ArrayList<ServerRMSequenceReport>();
        StorageManager storageManager = getStorageManager(serverConfigContext);

        List<String> incomingSequenceList = rmReport.getIncomingSequenceList();
        List<String> outgoingSequenceList = rmReport.getOutgoingSequenceList();
        HashMap<String, String> rmsSequenceIdToAddressList = getRMSSequenceIdToAddressList(storageManager);

        for (String sequenceId : incomingSequenceList) {

            String serverSequenceId = sequenceId;
            String clientSequenceId = null;
            String toAddress = null;
            for (String outgoingSequence : outgoingSequenceList) {
                String internalSequenceId = rmReport.getInternalSequenceIdOfOutSequence(outgoingSequence);
                // An outgoing sequence is paired with an incoming one when its internal ID ends in
                // ":" plus the incoming ID. The first match wins, and unmatched sequences keep a
                // null client ID and address.
                if (internalSequenceId.endsWith(":" + serverSequenceId)) {
                    clientSequenceId = outgoingSequence;
                    toAddress = rmsSequenceIdToAddressList.get(internalSequenceId);
                    break;
                }
            }

            // When there is no match, the client ID is null and so is the bean. lastActivatedTime
            // then stays -1, which places it last in the sort.
            RMSBean bean = getRMSBeanForSequenceId(clientSequenceId, serverConfigContext);
            int status = ISRMSequenceHelper.getStatus(rmReport.getSequenceStatusMap(sequenceId));
            String numberOfCompletedMessages = String.valueOf(rmReport.getCompletedMessagesCount(sequenceId));
            long lastActivatedTime = -1;
            if (bean != null) {
                lastActivatedTime = bean.getLastActivatedTime();
                if (bean.isClosed()) {
                    status = SEQUENCE_STATUS_CLOSED;
                }
            }

            boolean terminateSequence = true;
            ServerRMSequenceReport serverRMSequenceReport = new ServerRMSequenceReport(
                    serverSequenceId, clientSequenceId, toAddress, status, numberOfCompletedMessages, lastActivatedTime, terminateSequence);
            serverRMSequenceReports.add(serverRMSequenceReport);
        }

        // sorting the sequence report most to least recent using the lastActivatedTime
        Collections.sort(serverRMSequenceReports, new RMSequenceReportComparator());

        return serverRMSequenceReports;
    }

    private static StorageManager getStorageManager(ConfigurationContext configContext) throws SandeshaException {
        return SandeshaUtil.getSandeshaStorageManager(configContext, configContext.getAxisConfiguration());
    }

    /**
     * The byte values are mapped one to one onto the constants. Any value outside 1 to 4 is
     * reported as unknown.
     */
    private static int getStatus(byte status) {

        switch (status) {
            // for each status in the Sandesha storage, we'll return an integer value that we have defined here in the Java side
            case 1:{ return SEQUENCE_STATUS_INITIAL; }
            case 2:{ return SEQUENCE_STATUS_ESTABLISHED; }
            case 3:{ return SEQUENCE_STATUS_TERMINATED; }
            case 4:{ return SEQUENCE_STATUS_TIMED_OUT; }
            default : { return SEQUENCE_STATUS_UNKNOWN; }
        }
    }

    /**
     * Takes the number of milliseconds passed since January 1, 1970 00:00:00.000 GMT (the Java time representation) and
     * converts it to a date-time representation in string format.
     * @param millis
     * @return
     */
    public static String toDate(long millis) {
        // Zero or a negative time, such as the -1 used for unknown activation, gives an empty
        // string.
        if (millis > 0) {
            return DateTimeDT.convertDate(new Date(millis),
                Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"),
                null,
                InvokeState.getCurrentLocale());
        }

        return "";
    }

    /**
     * Used to sort the {@link AbstractRMSequenceReport} objects.
     */
    private static class RMSequenceReportComparator implements Comparator<AbstractRMSequenceReport> {
        public int compare(AbstractRMSequenceReport seqRept1, AbstractRMSequenceReport seqRept2) {

            // Identical references return 1, not 0, and a null sorts before everything else.
            if (seqRept1 == seqRept2) {
                return 1;
            } else if (seqRept1 == null) {
                return -1;
            } else if (seqRept2 == null) {
                return 1;
            }

            // retrieving the lastActivatedTime property of the RMSequenceReport object passed
            Long activatedTime1 = seqRept1.getLastActivatedTime();
            Long activatedTime2 = seqRept2.getLastActivatedTime();

            // The arguments are reversed to sort in descending order, so the most recently
            // activated report comes first.
            return activatedTime2.compareTo(activatedTime1);
        }
    }
}
