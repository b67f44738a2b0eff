package pub;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * Java services of the system package WmPublic (interface pub.publish): a package's services
 * publish a "document" of a publishable document type ("documentTypeName") through the dispatcher,
 * deliver it to one client ("destId"), wait for the reply of type replyDocumentTypeName
 * ("receivedDocument") and reply to a document that a trigger received.
 */
public final class publish {

	/** Publishes the document; isLocalPublish keeps it on this server. */
	public static final void publish(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DispatchFacade.publish(name(c, "documentTypeName"), IDataUtil.getIData(c, "document"), IDataUtil.getBoolean(c, "isLocalPublish", false));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * Publishes the document and waits waitTime milliseconds (0: without limit) for the reply:
	 * receivedDocument, none when the time ran out. With async, the request's "tag" instead, for waitForReply.
	 */
	public static final void publishAndWait(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			NSName type = name(c, "documentTypeName");
			IData document = IDataUtil.getIData(c, "document");
			NSName reply = name(c, "replyDocumentTypeName");
			long wait = IDataUtil.getLong(c, "waitTime", 0);
			boolean local = IDataUtil.getBoolean(c, "isLocalPublish", false);
			if (IDataUtil.getBoolean(c, "async", false)) {
				IDataUtil.put(c, "tag", DispatchFacade.publishReq(type, document, reply, wait, local));
			} else {
				received(c, DispatchFacade.publishAndWait(type, document, reply, wait, local));
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Delivers the document to the client destId. */
	public static final void deliver(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DispatchFacade.deliver(name(c, "documentTypeName"), IDataUtil.getIData(c, "document"), IDataUtil.getString(c, "destId"));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Delivers the document to the client destId and waits for the reply as publishAndWait does. */
	public static final void deliverAndWait(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			NSName type = name(c, "documentTypeName");
			IData document = IDataUtil.getIData(c, "document");
			String destId = IDataUtil.getString(c, "destId");
			NSName reply = name(c, "replyDocumentTypeName");
			long wait = IDataUtil.getLong(c, "waitTime", 0);
			if (IDataUtil.getBoolean(c, "async", false)) {
				IDataUtil.put(c, "tag", DispatchFacade.deliverReq(type, document, destId, reply, wait));
			} else {
				received(c, DispatchFacade.deliverAndWait(type, document, destId, reply, wait));
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Replies with the document to the received document whose envelope is "envelope" (else the one this invoke is running for). */
	public static final void reply(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			DispatchFacade.reply(IDataUtil.getIData(c, "envelope"), name(c, "documentTypeName"), IDataUtil.getIData(c, "document"));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Waits for the reply to the request of "tag" that publishAndWait or deliverAndWait made with async: receivedDocument. */
	public static final void waitForReply(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			received(c, DispatchFacade.waitForReply(IDataUtil.getString(c, "tag")));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * Synchronizes the document types nsNames with the broker (overwrite: their dependencies too);
	 * the result names the successful and unsuccessful ones and the errors.
	 */
	public static final void syncToBroker(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData result = BrokerUtil.syncManyToBroker(IDataUtil.getStringArray(c, "nsNames"), BrokerSynchronizer.current().getAdminClient(),
				Namespace.current(), false, IDataUtil.getBoolean(c, "overwrite", false));
		c.destroy();
		IDataUtil.merge(result, pipeline);
	}

	private static NSName name(IDataCursor c, String key) {
		String name = IDataUtil.getString(c, key);
		return name == null ? null : NSName.create(name);
	}

	private static void received(IDataCursor c, IData reply) {
		if (reply != null) {
			IDataUtil.put(c, "receivedDocument", reply);
		}
	}
}
