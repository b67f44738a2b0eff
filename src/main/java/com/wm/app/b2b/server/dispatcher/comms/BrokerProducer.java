/*
 * Sends dispatcher messages to the broker through an asynchronous publisher and decides, for each
 * message, whether to publish it now, keep it in the publisher's outbound store for later, or
 * throw an exception. The decision in persist depends on the message's PTYPE header, on whether
 * the broker transport factory is connected, on whether the store is drained, and on two settings
 * read once from system properties when the class loads. The class also serves as a control
 * object: suspend and resume call stop and start and track a suspended flag.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.Producer;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

public class BrokerProducer extends Producer implements IControlObject 
{
	private IAsyncPublisher _transportPubHandler;
	private BrokerSensor _brokerSensor;
	private BrokerTransportFactory _brokerTransportFactory;
	private String _name;
	private final boolean _debug = false;
	private IDispatcherManager _dm;
 	private static final String OUTBOUND_CSQ_DEFAULT = "always";
 	private static final String OUTBOUND_CSQ_PROPERTY = "watt.server.publish.useCSQ";
	private static final int OUTBOUND_CSQ_ALWAYS = 0;
	private static final int OUTBOUND_CSQ_NEVER = 1;
	private static final String DRAIN_CSQ_INORDER = "watt.server.publish.drainCSQInOrder";
	private static int _outboundCSQ;
	private static boolean _drainCSQInParallel;

	static {
		// Both settings are read once for the whole class, so changing the properties later has no
		// effect until the class is loaded again.
		String csqSetting = System.getProperty(OUTBOUND_CSQ_PROPERTY, OUTBOUND_CSQ_DEFAULT);
		String drainCSQInOrder = System.getProperty(DRAIN_CSQ_INORDER, "true");
		// Parallel draining is chosen only when the trimmed value is not "true", ignoring case;
		// for example "false" or "yes" both enable it, while the default "true" keeps the store
		// draining in order.
		_drainCSQInParallel =  !(drainCSQInOrder.trim().equalsIgnoreCase("true") );

		// Unlike the drain setting, this value is not trimmed, so " never" with a leading space
		// reaches the fallback branch.
		if ( csqSetting.equalsIgnoreCase(OUTBOUND_CSQ_DEFAULT)) {
			_outboundCSQ = OUTBOUND_CSQ_ALWAYS;
		} 
		else if ( csqSetting.equalsIgnoreCase("never"))
			_outboundCSQ = OUTBOUND_CSQ_NEVER;
		else {	
			// Unrecognized values fall back to always using the store and log the property name,
			// the value given and the default.
			_outboundCSQ = OUTBOUND_CSQ_ALWAYS;
			String[] parms = new String[3];
			parms[0] = OUTBOUND_CSQ_PROPERTY;
			parms[1] = csqSetting;
			parms[2] = OUTBOUND_CSQ_DEFAULT;
			JournalLogger.logError(6, 77, parms);
		}
	}

	public BrokerProducer(BrokerSensor brokerSensor,
			IAsyncPublisher transportPubHandler, String name)
			throws CommException {

		// The transport factory is taken from the manager found for this publisher and cast to
		// BrokerTransportFactory, so any other factory type fails here with a ClassCastException.
		_dm = DispatcherManager.getDispatcherManager(transportPubHandler);

		_brokerSensor = brokerSensor;
		_brokerTransportFactory = ((BrokerTransportFactory) _dm
				.getTransportFactory());
		_transportPubHandler = transportPubHandler;
		_name = name;
	}

	public void start() throws CommException {
		// The producer is marked active before the broker check, so _active is 1 even when no
		// broker is configured or the publisher fails to start.
		_active = 1;
		try {
			if (Configurator.isBrokerConfigured()) {
				_transportPubHandler.start();
			}
		} 
		catch (Exception ex) {
			Server.logError(ex);
			throw new CommException(ex);
		}

	}

	public void stop() throws CommException {
		_active = 0;
		_transportPubHandler.stop();
	}

	/**
	 * When the message has no PTYPE header, none of the branches runs and the message is neither
	 * published nor stored.
	 */
	public void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException {
 		try {
 		Header hdr = msg.getHeader("PTYPE");
 			if ( hdr !=  null ){

				// For PTYPE "1" with the store in use, publishing is tried only when draining in
				// parallel or when the store is drained. If it is skipped or returns false, the
				// message is stored under msgId and seqno so it is delivered later.
				if ( "1".equals( hdr.getValue() )) {
					if ( _outboundCSQ == OUTBOUND_CSQ_ALWAYS) {
						boolean success = false;
						if ( _transportPubHandler != null &&
							( _drainCSQInParallel || _transportPubHandler.storeIsDrained() )) {
							JournalLogger.logDebugPlus(2, 51, 98, _name);
							success = _transportPubHandler.publish(msg);
						}
						if ( !success ){
							JournalLogger.logDebugPlus(2, 17, 98, _name,
								" msgType = " + msg.getType() + ", msgId = " + msg.getMsgID());
							_transportPubHandler.persistOutboundMessage(msgId, seqno, msg);
						}
					}
					else {
						// Without the outbound store, a missing connection or failed publish is reported as an error
						if (!_brokerTransportFactory.isConnected()) {
							throw new TransportException(DispatchExceptionBundle.class,
									DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msg.getType());
						}
						else {
							JournalLogger.logDebugPlus(2, 51, 98, _name);
							if(!_transportPubHandler.publish(msg)) {
								throw new TransportException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msg.getType());
							}
						}
					}
				}
				else {
					// For any PTYPE other than "1", a disconnected factory is always an error and
					// the store is not used.
					if ( !_brokerTransportFactory.isConnected() ){
						throw new TransportException( DispatchExceptionBundle.class,
							DispatchExceptionBundle.BROKER_NOT_CONNECTED, "", msg.getType() );
					}
					else{
						// This path only checks that the store is drained; when it is not, the
						// message is queued behind the stored ones, and a failed publish is reported
						// as an error.
						if ( _drainCSQInParallel ||  _transportPubHandler.storeIsDrained() ){
							JournalLogger.logDebugPlus(2, 51, 98, _name);
							if(!_transportPubHandler.publish(msg)) {
								throw new TransportException(DispatchExceptionBundle.class,
										DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msg.getType());
							}
						}
						else{
							JournalLogger.logDebugPlus(2, 17, 98, _name,
								" msgType == " + msg.getType() + ", msgId == " + msg.getMsgID());
							_transportPubHandler.persistOutboundMessage(msgId, seqno, msg);
						}
					}
				}
			}
		}
		catch (Throwable t) {
				// An EndpointUnavailableException is only logged and then handled by the PTYPE
				// logic below. Any other CommException is audit-logged with the destId header
				// value, which may be null, and rethrown at once.
				if (t instanceof EndpointUnavailableException) {
					JournalLogger.logError( 36, 98,
						_name, 
						t.toString() );
				} else if (t instanceof CommException){
					String nextDestId = null;
					Header destHdr = msg.getHeader( "destId" );
					if( destHdr != null ){
						nextDestId = destHdr.getValue();
					}
					PersistenceManager.auditLogDocument( msg, nextDestId, 4 );

					throw (CommException)t;
				}

				// Only PTYPE "1" messages with the store in use are stored after a failure; in
				// every other case the error is rethrown, and non-CommException throwables are
				// wrapped.
				Header hdr = msg.getHeader("PTYPE");
				if ( hdr != null && "1".equals( hdr.getValue())) {
					if ( _outboundCSQ == OUTBOUND_CSQ_ALWAYS) {
						JournalLogger.logDebugPlus(2, 17, 98, _name,
							" msgType= " + msg.getType() + ", msgId= " + msg.getMsgID());
						_transportPubHandler.persistOutboundMessage( msgId, seqno, msg);
					}
					else {
						if( t instanceof CommException )
							throw (CommException)t;
						else
							throw new CommException(t);
					}
				}
				else {
					if( t instanceof CommException )
						throw (CommException)t;
					else
						throw new CommException(t);
				}
		}
	}

	/**
	 * _active is set by start and stop; _priority is only stored and returned.
	 */
	private int _active = 0;
	private int _priority = 0;
	private boolean _suspended = false;

	/**
	 * The sizing getters return 0, and the matching setters and step methods do nothing.
	 */
	public int getStepSize() throws ControlException {
		return 0;
	}

	public int getMax() throws ControlException {
		return 0;
	}

	public int getMin() throws ControlException {
		return 0;
	}

	/**
	 * Reports the suspended flag, not _active.
	 */
	public boolean isActive() throws ControlException {
		return !_suspended ? true : false;
	}

	public int getActive() throws ControlException {
		return _active;
	}

	public void setMin(int min) throws ControlException {
	}

	public boolean isSuspended() throws ControlException {
		return _suspended;
	}

	public void setPriority(int p) throws ControlException {
		_priority = p;
	}

	public void setMax(int max) throws ControlException {
	}

	public void setStepSize(int size) throws ControlException {
	}

	public void stepUp(int units) throws ControlException {
	}

	public void stepDown(int units) throws ControlException {
	}

	/**
	 * _suspended is cleared only after start succeeds, so a failed resume leaves the producer
	 * suspended and resume can be called again.
	 */
	public void resume() throws ControlException {
		if (_suspended == true) {
			try {
				start();
			} catch (CommException ce) {
				throw new ControlException(ce);
			}
			_suspended = false;
		}
	}

	public void stepUp() throws ControlException {
	}

	public String getIdentity() throws ControlException {
		return _name;
	}

	public void stepDown() throws ControlException {
	}

	public void stepTo(int value) throws ControlException {
	}

	/**
	 * _suspended is set only after stop succeeds, so a failing stop leaves the producer
	 * unsuspended.
	 */
	public void suspend() throws ControlException {
		if (_suspended == false) {
			try {
				stop();
			} catch (CommException ce) {
				throw new ControlException(ce);
			}
			_suspended = true;
		}
	}

	public int getPriority() throws ControlException {
		return _priority;
	}

	/**
	 * Resets only by resuming a suspended producer; for one that is not suspended it has no
	 * effect.
	 */
	public void reset() throws ControlException {
		if (_suspended == true)
			resume();
	}
}
