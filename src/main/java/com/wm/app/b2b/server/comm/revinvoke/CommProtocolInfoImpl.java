package com.wm.app.b2b.server.comm.revinvoke;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;

import java.util.Vector;

/** 
 * Implementation of ProtocolInfoIf to be used by all non HTTP communication layers.
 */
public class CommProtocolInfoImpl implements ProtocolInfoIf {
	/**
	 * Stays an empty IData when the argument is null or has no requestHdrs, so the property
	 * cursors always have data to walk.
	 */
	private IData _reqProtoData = IDataFactory.create();
	private IData _repProtoData;
	private IDataCursor _reqCr;
	private IDataCursor _repCr;

	public CommProtocolInfoImpl(IData protoData) {
		if (protoData != null) {
			// A non-null parameter is expected to carry the reverse invoke
			// protocol properties.
			IDataCursor pdCr = protoData.getCursor();
			// requestHdrs is used as the request property store itself, so the entries added below
			// go into the caller's IData.
			if (pdCr.first("requestHdrs")) {
				_reqProtoData = (IData) pdCr.getValue();
			}
			_reqCr = _reqProtoData.getHashCursor();

			String reqUrl = "";
			String query = "";
			if (pdCr.first("requestUrl")) {
				reqUrl = (String) pdCr.getValue();
			}
			if (pdCr.first("query")) {
				query = (String) pdCr.getValue();
			}

			// Convert transport data, HTTP data, and request headers
			// to IData, and then put it all into one IData object
			// (_reqProtoData).
			IData transportData = IDataFactory.create();
			IDataCursor transportDataCr = transportData.getCursor();
			IData httpData = IDataFactory.create();
			IDataCursor httpDataCr = httpData.getCursor();
			IData reqHdrData = IDataFactory.create();
			IDataCursor reqHdrDataCr = reqHdrData.getCursor();

			HttpHeader reqHdr = new HttpHeader(1);
			// Each header is copied twice: into the IData under transport and into an HttpHeader
			// for Req_Header. Header values must be Strings or the cast fails.
			while (_reqCr.next()) {
				reqHdrDataCr.insertAfter(_reqCr.getKey(), _reqCr.getValue());
				reqHdr.addField(_reqCr.getKey(), (String)_reqCr.getValue());
			}
			_reqCr.insertAfter("Req_Header", reqHdr);
			// An empty response header is made available so callers can set response headers
			// through getProtocolProperty("Res_Header").
			_reqCr.insertAfter("Res_Header", new HttpHeader(2));

			httpDataCr.insertAfter("requestUrl", reqUrl);
			httpDataCr.insertAfter("query", query);
			httpDataCr.insertAfter("requestHdrs", reqHdrData);

			transportDataCr.insertAfter("http", httpData);
			transportDataCr.insertAfter("protocol", "REVINVOKE");

			_reqCr.insertAfter("transport", transportData);
		}
		// The cursor is recreated so lookups start fresh after the inserts above.
		_reqCr = _reqProtoData.getHashCursor();
	}

	@Override
	public Object getProtocolProperty(String property) {
		if (_reqCr.first(property))
			return _reqCr.getValue();
		else
			return null;
	}

	@Override
	public boolean setProtocolProperty(String property, String value) {
		// Response properties are created lazily, so getResponseProtocolProperties returns null
		// until the first set.
		if (_repCr == null) {
			_repProtoData = IDataFactory.create();
			_repCr = _repProtoData.getHashCursor();
		}
		if (_repCr.first(property))
			_repCr.setValue(value);
		else
			_repCr.insertAfter(property, value);
		return true;
	}

	@Override
	public String[] getProtocolPropertyList() {
		String[] keys;
		Vector v = new Vector();
		// The list holds every key, starting from the first one. Returns
		// null rather than an empty array when nothing is collected.
		if (_reqCr.first()) {
			do {
				v.addElement(_reqCr.getKey());
			} while (_reqCr.next());
		}
		if (v.size() > 0) {
			keys = new String[v.size()];
			v.copyInto(keys);
			return keys;
		}
		return null;
	}

	@Override
	public IData getResponseProtocolProperties() {
		return _repProtoData;
	}
}
