/*
 * Turns events into encoded key and value byte arrays and sends them through the producer of a
 * named connection alias. The first sendEvents reads the source name and key and value serializer
 * settings from a configuration record, builds coders from them, and normalizes a single IData or
 * an IData array. It then delegates to the second, which validates inputs, encodes each event and
 * sends the events one by one.
 */
package com.wm.app.b2b.server.streaming.producer;

import com.zallador.eventstreaming.api.Producer;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.app.b2b.server.streamprocessing.serialization.DefaultCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class ProducerFacade
{
	
	/**
	 * Shared fallback used whenever the key or value coder passed in is null.
	 */
	private static final DefaultCoder defaultCoder = new DefaultCoder();

	public static void sendEvents(Object event, String aliasName, IData sourceSchemaConfiguration) throws StreamingSubsystemException {
		if (sourceSchemaConfiguration == null)
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT,"source-schema configuration");
		// populate values
		IDataCursor dc = sourceSchemaConfiguration.getCursor();

		String sourceName = IDataUtil.getString(dc, "sourceName");
		IData keySerializer = IDataUtil.getIData(dc, "keySerializer");
		IData valueSerializer = IDataUtil.getIData(dc, "valueSerializer");

		Coder<?> keyCoder;
		try {
			// Coders are built before the event is checked, so a bad serializer configuration is
			// reported even when the event is missing.
			keyCoder = Coder.newInstance(keySerializer);
		} catch (StreamingSubsystemException se) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_INVALID_CONFIGURATION,new String[]{"key coder",se.getLocalizedMessage()});
		}
		Coder<?> valueCoder;
		try {
			valueCoder = Coder.newInstance(valueSerializer);
		} catch (StreamingSubsystemException se) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_INVALID_CONFIGURATION,new String[]{"value coder",se.getLocalizedMessage()});
		}

		if (event == null)
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT,"event");
		
		final IData[] eventDataArray;
		// An empty array is rejected here; a single IData is wrapped into a one-element array, and
		// any other type is refused.
		if(event instanceof IData[]) {
			eventDataArray = (IData[])event;
			if(eventDataArray.length < 1)
				throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT,"event (is empty)");
		} else if(event instanceof IData) {
			eventDataArray = new IData[] {(IData)event};
		} else {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT,"event (invalid format)");			
		}
			
		sendEvents(eventDataArray, aliasName, sourceName, keyCoder, valueCoder);
	}
	
	public static void sendEvents(IData[] events, String aliasName, String sourceName,	Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {
		
		if (events == null || events.length < 1)
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "event");

		if (aliasName == null || aliasName.length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "connectionAliasName");
		
		// Only null is rejected; an empty source name is passed on to getProducer.
		if (sourceName == null)
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "sourceName");

		if (keyCoder == null)
			keyCoder = defaultCoder;
		
		if (valueCoder == null)
			valueCoder = defaultCoder;
		
		//is the producer available
		ConnectionAlias alias = StreamingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
		//if the alias is not started, an exception will be thrown in the next step
		
		int successCount = 0; //the number of events sent
		
		IDataCursor dc = null;
		
		// Holds the most recent skip reason, thrown only if no event at all is sent.
		StreamingSubsystemException ignoredEx = null;
		
		for(IData event : events) {
			if(event == null) continue;
			
			// populate value
			dc = event.getCursor();
	
			IData header = IDataUtil.getIData(dc,"header");
			String timestampStr = null;
			if (header!=null) {
				dc=header.getCursor();
				// Afterwards the cursor is moved back to the event, so key and value are read from
				// the event and not from its header.
				timestampStr = IDataUtil.getString(dc,"timestamp"); // timestamp can be set in the optional header only
				dc = event.getCursor();
			}
			
			Object keyIS = IDataUtil.get(dc,"key");
			Object valueIS = IDataUtil.get(dc,"value"); 
			
			// Events with neither key nor value are skipped rather than failing the batch; a null
			// key or null value alone is still passed to its coder.
			if(keyIS == null && valueIS == null) {
				ignoredEx = new StreamingSubsystemException(StreamingBundle.CANNOT_SEND, "key and value are null");
				continue;
			}
	
			final byte[] key;
			final byte[] value;
			
			// Encoding failures here and send failures below abort the loop at once, so earlier
			// events in the array stay sent while later ones are not tried.
			try {
				key = keyCoder.genericEncode(keyIS);
				value = valueCoder.genericEncode(valueIS);
			} catch (Exception se) {
				throw new StreamingSubsystemException(se);
			}
	
			try {				
				Producer<byte[], byte[]> producer = alias.getProducer(sourceName);
				StreamingEvent<byte[], byte[]> streamingEvent;
				if(timestampStr != null) {
					// A non-numeric timestamp makes parseLong throw, and that is wrapped like any
					// send failure.
					final long timestamp = Long.parseLong(timestampStr);
					streamingEvent = producer.createStreamingEvent(key, value, timestamp);
				} else {
					streamingEvent = producer.createStreamingEvent(key , value);
				}
				producer.send(streamingEvent);
				
				//certainly an event was sent, otherwise an exception had been thrown
				successCount++;
			} catch (Exception se) {
				throw new StreamingSubsystemException(se);
			}
		}
		
		// For example, events [null, {key: null, value: null}] send nothing and throw the "key and
		// value are null" exception, while an array holding only nulls gets "no events sent".
		if(successCount == 0) {
			if(ignoredEx != null) 
				throw ignoredEx;
			else
				throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND, "no events sent");
		}
		
		// Releases the cursor of the last non-null event processed; it is set here because at
		// least one event was sent.
		dc.destroy();
	}

}
