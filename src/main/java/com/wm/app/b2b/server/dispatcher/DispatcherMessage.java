package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.util.ArrayList;

/*
 * A Data object used by the dispatcher. Contains an IData header, the type, and the data for
 * the body
 */
public class DispatcherMessage implements IMessage, IDataPortable, ValuesCodable {
	
	/**
	 * Header entries are keyed by name and hold Header objects; _hdrCr is a cached cursor over
	 * _hdr, created lazily.
	 */
	IData _hdr;
	/**
	 * Holds either encoded bytes or a decoded IData, depending on the coder and on whether the
	 * body was swapped.
	 */
	Object _data;
	IDataCursor _hdrCr;
	
	String _type;
	
	String _msgID;
	
	String _coderId;
	
	String _dataSource;
	
	Object _originalData;
	
	public final static String KEY_HDR = "header";
	
	public final static String KEY_DATA = "data";
	
	public final static String KEY_TYPE = "type";
	
	public final static String KEY_CODER = "coder";
	
	public final static String KEY_DATA_SRC = "dataSource";
	
	public final static String KEY_MSGID = "msgId";
	
	public final static String KEY_PERSISTENCE_TYPE = "PTYPE";
	
	public final static String KEY_PERSISTENCE_TYPE_VOLATILE = "0";
	
	public final static String KEY_PERSISTENCE_TYPE_PERSISTENT = "1";

	
	public DispatcherMessage() {
		this(null);
	}
	
	/**
	 * Create an empty DispatcherMessage with a given coder id.
	 * @param coderId String coder id to use to re-translate the document
	 */
	public DispatcherMessage(String coderId) {
		_hdr = IDataFactory.create();
		_coderId = coderId;
	}
	
	/**
	 * Create a DispatcherMessage with the given IData, msgType and IData, coderId.
	 * @param hdr IData
	 * @param msgType String
	 * @param data IData
	 * @param coderId String
	 */
	public DispatcherMessage(IData hdr, String msgType, IData data, String coderId) {
		_hdr = hdr;
		// Unlike the other constructors, this one needs a non-null header, because the cursor is
		// created right away.
		_hdrCr = _hdr.getCursor();
		_type = msgType;
		_data = data;
		_coderId = coderId;
	}
	
	/**
	 * Create a new DispatcherMessage with the DEEP CLONE of headers and data.
	 * @param src original DispatcherMessage
	 * @return new DispatcherMessage cloned copy
	 */
	public static DispatcherMessage deepClone(DispatcherMessage src) throws IOException {
		IData cloneHeader = IDataUtil.deepClone(src._hdr);
		IData cloneData = null;
		// Clone data is always decoded IData, never bytes; a decoding failure is thrown as an
		// IOException, so no clone with a lost body is returned.
		try {
			if(src._coderId != null){
				IDispatcherMessageCoder coder = DispatcherManager.getDispatcherManager(src._coderId).getDispatcherMessageCoder();
				cloneData = IDataUtil.deepClone(coder.decodeToIData(src, false));
			}else{
				//assume broker event
				cloneData = IDataUtil.deepClone(BrokerEventCoder.decodeToIData(src, false));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		DispatcherMessage cloneDm = new DispatcherMessage(cloneHeader, src._type, cloneData, src._coderId);
		// The data source and original data are not copied to the clone.
		cloneDm._msgID = src._msgID;
		return cloneDm;
	}

	public String getDataSource() {
		return _dataSource;
	}

	public void setDataSource(String dataSource) {
		_dataSource = dataSource;
	}
	
	public String getCoderId() {
		return _coderId;
	}

	public void setCoderId(String coderId) {
		_coderId = coderId;
	}

    public Header getHeader(String headername) {
    	if (_hdrCr == null)
    		_hdrCr = _hdr.getCursor();
    	return (Header) IDataUtil.get(_hdrCr, headername);
    }

    public void setHeader(String headername, Header header) {
    	if (_hdrCr == null)
    		_hdrCr = _hdr.getCursor();
    	IDataUtil.put(_hdrCr, headername, header);
    }
      
    public void setHeader (String key, String value) {
    	if (_hdrCr == null)
    		_hdrCr = _hdr.getCursor();
    	IDataUtil.put(_hdrCr, key, new Header(key,value));
    }
    
    public Header[] getHeaders() {
    	if (_hdrCr == null)
    		_hdrCr = _hdr.getCursor();
    	// An empty header leaves the list empty, so null is returned.
		ArrayList l = new ArrayList(10);
		if (_hdrCr.first())
			do
				l.add(_hdrCr.getValue());
			while (_hdrCr.next());
		int length = l.size();
		if (length > 0) {
			Header[] hdrarray = new Header[length];
			return (Header[]) l.toArray(hdrarray);
		}
		else
			return null;
    }

    public String getType() {
        return _type;
    }
    
    public void setType(String str) {
        _type = str;
    }
    
    public String getMsgID() {
    	return _msgID;
    }
    
    public int getRedeliveryCount() {
    	int count = -1;
    	try {
    		// Returns -1 for a missing or non-numeric "delc".
    		Header delc = getHeader("delc");
    		if (delc != null)
    			count = Integer.parseInt(delc.getValue());
    	} catch (NumberFormatException nfe) {
    		
    	}
        return count;
    }

    public void setMsgID(String strID) {
    	_msgID = strID;
    }
    
    /**
     * Returns the content of the message contained withing the DispatcherMessage.
     * @return Object a byte array or IData document may be returned - See getAsData()
     */
    public Object getData() {
        return _data;
    }
    
    public void setData(Object obj) {
        _data = obj;
    }
    
    /**
     * Returns this object as an IData where the each of the fields of the object
     * has a key within the IData.
     * Useful for persisting the message to DB or another interface.
     * @return IData this message as an IData object.
     */
	public IData getAsData() {
		// Keys here must match those read back in setFromData.
		Object[][] o = { 
				{KEY_HDR, _hdr},
				{KEY_TYPE, _type},
				{KEY_CODER, _coderId},
				{KEY_DATA_SRC, _dataSource},
				{KEY_DATA, _data},
				{KEY_MSGID, _msgID},
	    };
	    return IDataFactory.create(o);
	}

	/**
	 * Retrieves the fields from the IData and sets the value for the fields
	 * in the object.
	 * @param data IData containing the message fields
	 */
	public void setFromData(IData data) {
		IDataCursor data_c = data.getCursor();
		// The cached header cursor is reset so it is recreated over the new header.
		_hdr = (IData)IDataUtil.get(data_c, KEY_HDR);
		_hdrCr = null;
		_type = IDataUtil.getString(data_c, KEY_TYPE);
		_data = IDataUtil.get(data_c, KEY_DATA);
		_msgID = IDataUtil.getString(data_c, KEY_MSGID);
		// Messages stored without a coder key default to the Broker event coder.
		if (data_c.first(KEY_CODER)) {
			_coderId = IDataUtil.getString(data_c, KEY_CODER);
		} else {
			// Messages without a coder id default to the broker event coder
			_coderId = BrokerEventCoder.DISPATCHER_MESSAGE_CODER_ID;
		}
		if (data_c.first(KEY_DATA_SRC)) {
			_dataSource = IDataUtil.getString(data_c, KEY_DATA_SRC);
		}
	}

	@Override
	public Values getValues() {
		return Values.use(getAsData());
	}

	public void setValues(Values vals) {
		setFromData(vals.getIData());
	} 
	
	/**
     * Returns a String representation of this object.  Basically returns class name 
     * and object address with a list of field/value pairs.
	 * @return String representation of this message
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("Headers=");
		sb.append(_hdr.toString());
		sb.append("Type=");
        sb.append(_type);
        sb.append("Data=");
        sb.append(_data);	
        sb.append("MsgId=");
        sb.append(_msgID);
        return sb.toString();
	}
	
	/**
	 * Kept out of getAsData, so it is not persisted and does not survive setValues.
	 */
	private Object _be = null;
	
	public void setBrokerEvent(Object be) {
		_be = be;		
	}
	
	public Object getBrokerEvent() {
		return _be;		
	}

	/**
	 * @return the _originalData
	 */
	public Object get_originalData() {
		return _originalData;
	}

	/**
	 * @param _originalData the _originalData to set
	 */
	public void set_originalData(Object _originalData) {
		this._originalData = _originalData;
	}
	
}
