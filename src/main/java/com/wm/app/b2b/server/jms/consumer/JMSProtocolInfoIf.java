package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Read-only protocol info built once from a JMS message; all values sit under the single
 * "transport" key.
 */
public class JMSProtocolInfoIf implements ProtocolInfoIf {

    private IData _info;
    private IDataCursor _infoCr;
    private Map<String, Object> _responseMap = new HashMap<>();

    /**
     * Create a JMSProtocolInfo containing data about the JMS message and trigger.
     * @param message The JMS message.
     * @param trigger The JMS trigger.
     * @param destinationIndex The index into the destinations via which the message was received.
     * @param subprotocol The JMS sub-protocol used by the trigger.
     */
    public JMSProtocolInfoIf (Message message, JMSTrigger trigger, int destinationIndex,
                              String subprotocol) {
        // With a null trigger or message, _info and _infoCr stay null and getProtocolProperty
        // always returns null.
        if (trigger == null || message == null) {
            return;
        }

        // Get general trigger info
        String aliasName = trigger.getAliasName();
        String triggerName = trigger.getName();

        // Get destination info
        String destinationName = null;
        String destinationTypeStr = null;
        // Stays 0 when no destination pair is found, so destinationType then reads "QUEUE" while
        // destinationName is null.
        int destinationType = 0;  // default: queue
        ArrayList<JMSDestinationFilterPair> destinationFilterPairList = trigger.getDestinationFilterPairs();
        if (destinationFilterPairList != null) {
            try {
                // An index past the end leaves the name null and the type at its queue default.
                JMSDestinationFilterPair destinationFilterPair = destinationFilterPairList.get(destinationIndex);
                destinationName = destinationFilterPair.getDestinationName();
                destinationType = destinationFilterPair.getDestinationType();
            } catch (IndexOutOfBoundsException noDestinationInfo) {
                // leave destination as null
            }
        }
        // Any type other than 0 or 1 leaves destinationTypeStr null.
        if (destinationType == 0) {
            destinationTypeStr = "QUEUE";
        } else if (destinationType == 1) {
            destinationTypeStr = "TOPIC";
        }

        // Get request headers from the message
        IData requestHdrs = IDataFactory.create();
        try {
            IDataCursor requestHdrsCr = requestHdrs.getCursor();
            // Add custom application properties
            Enumeration<?> e = message.getPropertyNames();
            if (e != null) {
                while (e.hasMoreElements()) {
                    // Property names are cast to String; application properties are added first,
                    // so a property named like a standard header is overwritten below.
                    String key = (String) e.nextElement();
                    Object value = message.getObjectProperty(key);
                    IDataUtil.put(requestHdrsCr, key, value);
                }
            }
            // Add standard JMS request headers
            IDataUtil.put(requestHdrsCr, "JMSCorrelationID", message.getJMSCorrelationID());
            IDataUtil.put(requestHdrsCr, "JMSDeliveryMode", message.getJMSDeliveryMode());
            // String.valueOf turns a null destination into the text "null" rather than a null
            // value.
            IDataUtil.put(requestHdrsCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
            IDataUtil.put(requestHdrsCr, "JMSExpiration", message.getJMSExpiration());
            IDataUtil.put(requestHdrsCr, "JMSMessageID", message.getJMSMessageID());
            IDataUtil.put(requestHdrsCr, "JMSPriority", JMSUtil.getMessagePriority(message));
            IDataUtil.put(requestHdrsCr, "JMSRedelivered", message.getJMSRedelivered());
            IDataUtil.put(requestHdrsCr, "JMSReplyTo", String.valueOf(message.getJMSReplyTo()));
            IDataUtil.put(requestHdrsCr, "JMSTimestamp", message.getJMSTimestamp());
            IDataUtil.put(requestHdrsCr, "JMSType", message.getJMSType());
            // On a JMSException this destroy is skipped and headers added so far are kept.
            requestHdrsCr.destroy();
        } catch (JMSException e) {
            // Do not add request headers.
        }

        // Format JMS data
        IData jms = IDataFactory.create();
        IDataCursor jmsDataCr = jms.getCursor();
        IDataUtil.put(jmsDataCr, "connectionAliasName", aliasName);
        IDataUtil.put(jmsDataCr, "triggerName", triggerName);
        IDataUtil.put(jmsDataCr, "destinationName", destinationName);
        IDataUtil.put(jmsDataCr, "destinationType", destinationTypeStr);
        IDataUtil.put(jmsDataCr, "requestHdrs", requestHdrs);
        jmsDataCr.destroy();

        // Set up and save transport map
        IData transport = IDataFactory.create();
        IDataCursor transportCr = transport.getCursor();
        IDataUtil.put(transportCr, "protocol", "jms");
        IDataUtil.put(transportCr, "subprotocol", subprotocol);
        IDataUtil.put(transportCr, "jms", jms);
        transportCr.destroy();

        // Format protocolInfo
        _info = IDataFactory.create();
        _infoCr = _info.getCursor();
        // The cursor is kept open for lookups in getProtocolProperty; only top-level keys such as
        // "transport" are found.
        IDataUtil.put(_infoCr, "transport", transport);
    }

    /**
     * Get a protocol-specific property from the JMS protocol info that is read-only.
     * @param property The name of the property to get.
     * @return The value of the property, or null if the property does not exist.
     */
    @Override
    public Object getProtocolProperty(String property) {
        if (_infoCr != null && _infoCr.first(property)) {
            return _infoCr.getValue();
        }
        return null;
    }

    /**
     * Protocol properties are read-only; nothing is set.
     * @param property The name of the property to set.
     * @param value The value of the property.
     * @return false always.
     */
    @Override
    public boolean setProtocolProperty(String property,String value) {
        return false;
    }

    /**
     * The list of protocol-specific property names is not provided.
     * @return null always.
     */
    @Override
    public String[] getProtocolPropertyList() {
        return null;
    }

    @Override
    public IData getResponseProtocolProperties() {
        return null;
    }

    /**
     * Method sets the response field like replyTo, msgID etc. for the response message.
     * Null keys or values are ignored.
     */
    public void setResponseFieldValue(String key, Object value){
    	// _responseMap is never null as initialized; the check only guards against reassignment.
    	if(_responseMap != null && key != null && value != null)
    		_responseMap.put(key, value);
    }
    
    /** returns the map which contains the necessary details to be set for the response message */
    public Map<String, Object> getResponseFields(){
    	return _responseMap;
    }
}
