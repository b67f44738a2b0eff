/*
 * Carries one service audit record whose pipeline arrives as encoded bytes. getIData decodes those
 * bytes on first use and caches the result, and toString and getEventData both go through it.
 * getEventData also caches its own map, so changes to the public fields after its first call do
 * not appear in it.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;

public class AuditEvent extends BaseEvent
{
	public String gTimeStamp;
	public int gTID;
	public String gServiceName;
	public String gSessionID;
	public byte [] gData;
	public String gResult;
	public String gUserName;
	public IData gIData;
	public IData gEventData;

	/**
	 * EventManager.init uses this form as the sample that keys the audit queue, and every field
	 * stays unset.
	 */
	public AuditEvent()
	{
		super(new String("sample"));
	}
	
	public AuditEvent( String timeStamp, int tid, String svcname, String ssnid, byte [] data, String result, String userName )
	{
		super(timeStamp);
		gTimeStamp = timeStamp;
		gTID = tid;
		gServiceName = svcname;
		gSessionID = ssnid;
		gData = data;
		gResult = result;
		gUserName = userName;
		gIData = null;
		gEventData = null;
	}
	
	public String toString()
	{
		String retval = gTimeStamp + " " + gTID + " " + gServiceName + " <<<" + getIData() + ">>> " + gResult;
		return retval;
	}
	
	public IData getIData()
	{
		// A null byte array gives null without decoding. A failed decode also gives null but is
		// not cached, so each later call tries again.
		if( gData == null )
			return null;
		
		if( gIData == null )
		{
			try
			{
				IDataBinCoder idbc = new IDataBinCoder();
				gIData = idbc.decode(new ByteArrayInputStream( gData ));
			}
			catch (Exception e)
			{
				gIData = null;
			}
		}
		return gIData;
	}
	
	public IData getEventData()
	{
		if (gEventData == null)
		{
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			c.insertAfter( "time", gTimeStamp );
			c.insertAfter( "TID", new Integer( gTID ).toString() );
			c.insertAfter( "service", gServiceName );
			c.insertAfter( "sessionID", gSessionID );
			c.insertAfter( "result", gResult );
			// This entry is the decoded pipeline, or null when there are no bytes or decoding
			// fails.
			c.insertAfter( "pipeline", getIData() );
			c.insertAfter( "userName", gUserName );
			c.destroy();
		}
		
		return gEventData;
	}
	
	public String getSignature()
	{
		return gServiceName;
	}
}
