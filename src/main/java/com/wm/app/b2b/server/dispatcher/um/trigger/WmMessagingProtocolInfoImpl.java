package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation for the ProtocolInfoIf class to uniquely identify properties
 * within wm.messaging trigger messages.
 */
public class WmMessagingProtocolInfoImpl implements ProtocolInfoIf 
{
	/** The Protocol Key <i>constant</i> */
	public final static String PROTOCOL_KEY = "protocol";
	/** The Sub Protocol Key <i>constant</i> */
	public final static String SUB_PROTOCOL_KEY = "subprotocol";
	/** The Transport Key <i>constant</i> */
	public final static String TRANSPORT_KEY = "transport";	
	/** The Messaging Key <i>constant</i> */
	public final static String MESSAGING_KEY = "messaging";	
	/** The Trigger Name Key <i>constant</i> */
	public final static String TRIGGER_NAME_KEY = "triggerName";
	/** The Connection Alias Name Key <i>constant</i> */
	public final static String CONNECTION_ALIAS_NAME_KEY = "connectionAliasName";
	/** The Document Type Name Key <i>constant</i> */
	public final static String DOCUMENTTYPE_NAME_KEY = "documentTypeName";
	/** The Redelivery Count Key <i>constant</i> */
	public final static String REDELIVERY_COUNT_KEY = "redeliveryCount";
	/** The Reply To Key <i>constant</i> */
	public final static String REPLY_TO_MSG_KEY = "replyTo";
	
	// ----------------------------------------------------------------------
	// Broker Property Keys
	// ----------------------------------------------------------------------
	/** The Trigger Name Broker Key <i>constant</i> */
	public final static String TRIGGER_NAME_BROKER_KEY = "trgr";
	/** The Redelivery Count Broker Key <i>constant</i> */
	public final static String REDELIVERY_COUNT_BROKER_KEY = "delc";
	/** The Reply To Broker Key <i>constant</i> */
	public final static String REPLY_TO_MSG_BROKER_KEY = "rmsg";
	/** The Receipt Event Id Broker Key <i>constant</i> */
	public final static String RECEIPTEVENTID_BROKER_KEY = "reid";
	/** The Receipt Sequence Broker Key <i>constant</i> */
	public final static String RECEIPTSEQ_BROKER_KEY = "rseqn";
	
	/**
	 * Internal IData for storing all available protocol properties
	 */
	private IData _info;
	
	/**
	 * Internal IData cursor for _info
	 */
	private IDataCursor _infoCr;
	
	/**
	 * Internal map for storing response properties
	 */
	private Map<String, Object> _responseMap = new HashMap<String, Object>();

	/**
	 * Sub protocol of the messaging transport
	 */
	private SubProtocol subProtocol;

	/**
	 * Sub protocol enum
	 */
	public enum SubProtocol {
		/**
		 * Constant names are written in lower case under the subprotocol key of the transport
		 * data.
		 */
		BROKER, UM, DES, DAPP;

		public String value() {
			return name();
		}

		public static SubProtocol fromValue(String value) {
			// Case sensitive and throws IllegalArgumentException for unknown names, unlike
			// isValid.
			return valueOf(value);
		}
		
		public static boolean isValid(String subprotocol) {
			// Case-insensitive check; a null argument returns false.
			for (SubProtocol protocol : SubProtocol.values()) {
				if(protocol.name().equalsIgnoreCase(subprotocol)){
					return true;
				}
			}			
			return false;
		}

	}

	/**
	 * Constructor for building out the data structure to support the Protocol
	 * Info
	 * 
	 * @param subProtocol
	 * @param connectionAliasName
	 * @param triggerName
	 * @param documentTypeName
	 * @param redeliveryCount
	 * @param replyTo
	 * @param receiptEventId
	 * @param receiptSequence
	 */
	@SuppressWarnings("deprecation")
	public WmMessagingProtocolInfoImpl(SubProtocol subProtocol, String connectionAliasName, String triggerName,
			String documentTypeName, int redeliveryCount, String replyTo, String receiptEventId, String receiptSequence ) {
		_info = IDataFactory.create();
		_infoCr = _info.getCursor();
		this.subProtocol = subProtocol;
		
		// Layout built here: transport -> {protocol, subprotocol, messaging -> {alias, trigger,
		// document type, redelivery count, replyTo, reid, rseqn}}.
		IData messagingData = IDataFactory.create();
		IDataCursor messagingDataCr = messagingData.getCursor();
		IDataUtil.put(messagingDataCr, CONNECTION_ALIAS_NAME_KEY, connectionAliasName);
		IDataUtil.put(messagingDataCr, TRIGGER_NAME_KEY, triggerName);
		IDataUtil.put(messagingDataCr, DOCUMENTTYPE_NAME_KEY, documentTypeName);
		// Stored as text, so a count of 3 reads back as "3", not as an Integer.
		IDataUtil.put(messagingDataCr, REDELIVERY_COUNT_KEY, String.valueOf(redeliveryCount));
		IDataUtil.put(messagingDataCr, REPLY_TO_MSG_KEY, replyTo);
		IDataUtil.put(messagingDataCr, RECEIPTEVENTID_BROKER_KEY, receiptEventId);
		IDataUtil.put(messagingDataCr, RECEIPTSEQ_BROKER_KEY, receiptSequence);
		
		IData transportData = IDataFactory.create();
		IDataCursor transportCr = transportData.getCursor();
		IDataUtil.put(transportCr, PROTOCOL_KEY, getProtocol());
		// subProtocol must be non-null or this throws NullPointerException.
		IDataUtil.put(transportCr, SUB_PROTOCOL_KEY, subProtocol.name().toLowerCase());	
		IDataUtil.put(transportCr, MESSAGING_KEY, messagingData);	
		transportCr.destroy();
		IDataUtil.put(_infoCr, TRANSPORT_KEY, transportData);
		
	}

	public WmMessagingProtocolInfoImpl(SubProtocol subProtocol, String connectionAliasName, String triggerName,
			String documentTypeName, int redeliveryCount, String replyTo) {
		// Receipt event id and sequence are passed as null.
		this(subProtocol, connectionAliasName, triggerName, documentTypeName, redeliveryCount, replyTo, null, null);
	}

	
	
	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolProperty(java.lang.String)
	 */
	@Override
	public Object getProtocolProperty(String property) {
		Object value = null;
		// This property is never answered, whatever is stored.
		if ("Expect_Continue".equals(property)) {
			return null;
		}
		// Returns the whole transport IData, not a copy.
		if (TRANSPORT_KEY.equals(property)) {// property requested for whole transport
			if ((_infoCr != null) && (_infoCr.first(property))) {
				value = _infoCr.getValue();
			}
		} else if (PROTOCOL_KEY.equals(property)
				|| SUB_PROTOCOL_KEY.equals(property)
				|| MESSAGING_KEY.equals(property)) {	//get First level property from Transport (protocol/subprotocol/messaging)	
			IData transportData = null;
			if ((_infoCr != null) && (_infoCr.first(TRANSPORT_KEY))) {
				transportData = (IData) _infoCr.getValue();
				if (transportData != null) {
					IDataCursor transportCr = transportData.getCursor();
					if (transportCr != null && transportCr.first(property)) {
						value = transportCr.getValue();
					}
				}
			}
		} else if(TRIGGER_NAME_BROKER_KEY.equals(property) || REDELIVERY_COUNT_BROKER_KEY.equals(property) || 
				REPLY_TO_MSG_BROKER_KEY.equals(property) || RECEIPTEVENTID_BROKER_KEY.equals(property) 
				|| RECEIPTSEQ_BROKER_KEY.equals(property)){ //for Broker Properties	
			String propertyName = null;			
			// Broker short keys map to the long messaging keys, e.g. "delc" reads
			// "redeliveryCount". reid and rseqn are stored under their own names, so they fall
			// through unchanged.
			switch (property) {
			case TRIGGER_NAME_BROKER_KEY:
				propertyName = TRIGGER_NAME_KEY;
				break;
			case REDELIVERY_COUNT_BROKER_KEY:
				propertyName = REDELIVERY_COUNT_KEY;
				break;
			case REPLY_TO_MSG_BROKER_KEY:
				propertyName = REPLY_TO_MSG_KEY;
				break;
			default:
				propertyName = property;
				break;
			}
			value = getMessagingProperty(propertyName);
				
		}else{ //get all other properties from Messaging
			// Any other name is looked up directly in the messaging level; an unknown name yields
			// null.
			value = getMessagingProperty(property);
		}
		return value;
	}
	
	private Object getMessagingProperty(String property) {
		Object value = null;
		IData transportData = null;
		// Walks transport -> messaging; any missing level gives null rather than an exception.
		if ((_infoCr != null) && (_infoCr.first(TRANSPORT_KEY))) {
			transportData = (IData) _infoCr.getValue();
			if (transportData != null) {
				IDataCursor transportCr = transportData.getCursor();
				if (transportCr != null && transportCr.first(MESSAGING_KEY)) {
					IData messagingData = (IData) transportCr.getValue();
					if (messagingData != null) {
						IDataCursor messagingCr = messagingData.getCursor();
						if (messagingCr != null && messagingCr.first(property)) {
							value = messagingCr.getValue();
						}
					}
				}
			}
		}
		return value;
	}
	

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#setProtocolProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean setProtocolProperty(String property, String value) {

		// Properties are read-only; every call reports failure and changes nothing.
		return false;
	}

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getProtocolPropertyList()
	 */
	@Override
	public String[] getProtocolPropertyList() {
		List<String> lst = new ArrayList<String>();
		IData transportData = null;
		if ((_infoCr != null) && (_infoCr.first(TRANSPORT_KEY))) {
			transportData = (IData) _infoCr.getValue();
			if (transportData != null) {
				IDataCursor transportCr = transportData.getCursor();
				if (transportCr != null && transportCr.first(MESSAGING_KEY)) {
					IData messagingData = (IData) transportCr.getValue();
					if (messagingData != null) {
						IDataCursor messagingCr = messagingData.getCursor();
						if (messagingCr != null) {
							// Lists only the messaging-level keys, in insertion order, including
							// keys whose values are null.
							if (messagingCr.first()) {
								do {
									lst.add(messagingCr.getKey());
								} while (messagingCr.next());
							}
						}
					}
				}
			}
		}
		// An empty list is returned as null, not as an empty array.
		if (lst.size() > 0) {
			return lst.toArray(new String[lst.size()]);
		} else {
			return null;
		}
	}

	/**
	 * @see com.wm.app.b2b.server.ProtocolInfoIf#getResponseProtocolProperties()
	 */
	@Override
	public IData getResponseProtocolProperties() {
		return null;
	}

	/**
	 * Set a response field directly into the ProtocolInfo structure from the
	 * service running in the context of the trigger
	 * @param key Response key
	 * @param value Response value
	 */
	public void setResponseFieldValue(String key, Object value) {
		// Null keys or values are silently dropped, so a response field cannot be cleared by
		// setting null.
		if (this._responseMap != null && key != null && value != null) {
			this._responseMap.put(key, value);
		}
	}

	/**
	 * @return map with only response properties
	 */
	public Map<String, Object> getResponseFields() {
		// Returns the live map, so callers can change the stored response fields.
		return this._responseMap;
	}

	/**
	 * @return name of the sub protocol
	 */
	public String getSubProtocol() {
		return this.subProtocol.value();
	}

	/**
	 * @return name of the protocol
	 */
	public String getProtocol() {
		// Fixed value, also written under the protocol key of the transport data.
		return "messaging";
	}

}
