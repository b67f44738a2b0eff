package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Java services of the system package WmPublic (interface pub.jms): a package's services send JMS
 * messages through a connection alias ("connectionAliasName") with the producer facade. A message
 * is "JMSMessage" (its header, properties and body); destinationType 0 is a queue.
 */
public final class jms {

	/** Sends JMSMessage to destinationName (useCSQ queues it when the provider is away); its header becomes the one sent. */
	public static final void send(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData message = message(c);
		IDataCursor m = message.getCursor();
		try {
			IDataUtil.put(m, "header", ProducerFacade.send(IDataUtil.getString(c, "connectionAliasName"),
					IDataUtil.getString(c, "destinationName"), IDataUtil.getInt(c, "destinationType", 0), IDataUtil.getIData(m, "header"),
					IDataUtil.getIData(m, "properties"), IDataUtil.getIData(m, "body"), IDataUtil.getBoolean(c, "useCSQ", false)));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			m.destroy();
			c.destroy();
		}
	}

	/**
	 * Sends JMSMessage as a request and waits waitTime milliseconds for its reply (destinationNameReplyTo,
	 * else the alias's own reply queue): returnedHeader and JMSReplyMessage. A waitTime of 0 waits
	 * later, through waitForReply.
	 */
	public static final void sendAndWait(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData message = message(c);
		IDataCursor m = message.getCursor();
		try {
			IDataUtil.merge(ProducerFacade.sendAndWait(IDataUtil.getString(c, "connectionAliasName"),
					IDataUtil.getString(c, "destinationName"), IDataUtil.getInt(c, "destinationType", 0),
					IDataUtil.getString(c, "destinationNameReplyTo"), IDataUtil.getInt(c, "destinationTypeReplyTo", 0),
					IDataUtil.getLong(c, "waitTime", 0), IDataUtil.getIData(m, "header"), IDataUtil.getIData(m, "properties"),
					IDataUtil.getIData(m, "body"), IDataUtil.getBoolean(c, "useCSQ", false)), pipeline);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			m.destroy();
			c.destroy();
		}
	}

	/** Waits waitTime milliseconds for the reply to the request of correlationID that sendAndWait sent without waiting: JMSReplyMessage. */
	public static final void waitForReply(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData reply = ProducerFacade.waitForReply(IDataUtil.getString(c, "correlationID"), IDataUtil.getLong(c, "waitTime", 0));
			if (reply != null) {
				IDataUtil.merge(reply, pipeline);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Replies with JMSMessage to the message that the JMS trigger running this service received; its header becomes the one sent. */
	public static final void reply(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData message = message(c);
		IDataCursor m = message.getCursor();
		try {
			IDataUtil.put(m, "header", ProducerFacade.sendReplyFromTrigger(IDataUtil.getIData(m, "header"), IDataUtil.getIData(m, "properties"),
					IDataUtil.getIData(m, "body")));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			m.destroy();
			c.destroy();
		}
	}

	/**
	 * Sends the messages of JMSMessages (each a header, properties and body) in one batch, with one
	 * deliveryMode, priority and timeToLive; each message's header becomes the one sent.
	 */
	public static final void sendBatch(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			ProducerFacade.sendBatch(IDataUtil.getString(c, "connectionAliasName"), IDataUtil.getString(c, "destinationName"),
					IDataUtil.getInt(c, "destinationType", 0), IDataUtil.getIDataArray(c, "JMSMessages"),
					IDataUtil.getInt(c, "deliveryMode", javax.jms.Message.DEFAULT_DELIVERY_MODE),
					IDataUtil.getInt(c, "priority", javax.jms.Message.DEFAULT_PRIORITY),
					IDataUtil.getLong(c, "timeToLive", javax.jms.Message.DEFAULT_TIME_TO_LIVE), IDataUtil.getBoolean(c, "useCSQ", false));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** The pipeline's JMSMessage, put there when it has none, so that the header sent goes back into it. */
	private static IData message(IDataCursor c) {
		IData message = IDataUtil.getIData(c, "JMSMessage");
		if (message == null) {
			message = IDataFactory.create();
			IDataUtil.put(c, "JMSMessage", message);
		}
		return message;
	}
}
