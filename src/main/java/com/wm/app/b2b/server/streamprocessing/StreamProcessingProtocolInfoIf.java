package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/*
 	This is custom class that implements the protocolInfoIf interface.
 	It is used to easily pass on a protocolInfoIf instance/document to the AuditLogger in order to produce/log audit transport log messages. 
*/
public class StreamProcessingProtocolInfoIf implements ProtocolInfoIf {
	
	// transport IData object
	private final IData _info;
	
	/**
	 * Builds the nesting transport -> stream-processing -> {topic, partition, windowInfo};
	 * windowInfo is stored as given.
	 */
	public StreamProcessingProtocolInfoIf(String topic, int partition, IData windowInfo) {
		// Todo: maybe add header, full input data and full output data

		// basically we the wrapped IData document looks like this:
		// transport: transport
		// 			protocol = stream-processing
		// 			stream-processing : stream-processing
		//					topic = %stream topic val%
		//					partition = %stream partition val%
		//					windowInfo : %windowInfo val%... like activationIndex, count...
			
		// transport is a 'folder' the mentioned protocol for the string has to get !log-ed recursively, purely to have more information presentable in the audit message 
		IData transport = IDataFactory.create();
		final IDataCursor transportCr = transport.getCursor();
		IDataUtil.put(transportCr, "protocol", "stream-processing");
		
		// todo: create IData object to store the actual event data in (either key, payload, both again the key and value, or whichever configuration was set)
		IData streamData = IDataFactory.create();
		IDataCursor cr = streamData.getCursor();
		
		IDataUtil.put(cr, "topic", topic);
		IDataUtil.put(cr, "partition", partition);
		IDataUtil.put(cr, "windowInfo", windowInfo);
		cr.destroy();
		
		// put streamData as stream-processing into transport
		IDataUtil.put(transportCr, "stream-processing", streamData);
		transportCr.destroy();
		
		// this is the stored IData object, cursor initialization has to be after filling/putting the transport document
		_info = IDataFactory.create();
		final IDataCursor infoCr = _info.getCursor();
		IDataUtil.put(infoCr, "transport", transport);
		

	}
	
	@Override
	public Object getProtocolProperty(String property) {
		// Only "transport" is at the top level; other names, even ones in the nested documents,
		// return null.
		if (_info != null) {
			IDataCursor infoCr = _info.getCursor();
			if (infoCr != null) {
				if (infoCr.first(property)) {
					return infoCr.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public boolean setProtocolProperty(String property, String value) {
		// Read-only: every set request is refused.
		return false;
	}

	@Override
	public String[] getProtocolPropertyList() {
		return null;
	}

	@Override
	public IData getResponseProtocolProperties() {
		return null;
	}

}
