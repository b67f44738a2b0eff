package com.wm.app.b2b.server.dispatcher.des.producer;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.DESConnectionAlias;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;

/**
 * Publishes documents of one publishable document type as events through the digital event
 * services of a DES connection alias.
 */
public class DESProducer {

    private final DESConnectionAlias _alias;
    private final NSName _pdt;
    private final EventDescription _ed;
    private boolean _closed;

    public DESProducer(DESConnectionAlias alias, NSName pdt, EventDescription ed) {
        _alias = alias;
        _pdt = pdt;
        _ed = ed;
    }

    /**
     * Emits the document as an event. On success of the publishing service only, when
     * publishOnSuccess is set and a service is running: then it is emitted when the service ends.
     */
    public void publishMessage(IData msg, boolean publishOnSuccess) throws CommException {
        if (_closed) {
            throw new CommException(new IllegalStateException("producer closed"));
        }
        if (msg == null) {
            throw new CommException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "message");
        }
        if (_pdt == null || _ed == null) {
            throw new InvalidDocumentException(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "",
                    _pdt == null ? "" : _pdt.getFullName());
        }
        if (!_alias.isEnabled()) {
            throw new ResourceUnavailableException(MessagingBundle.CONNECTION_ALIAS_DISABLED, _alias.getName());
        }
        if (publishOnSuccess && InvokeState.getCurrentState() != null) {
            InvokeState.getCurrentState().addDocument(new PendingEvent(_pdt.getFullName(), msg));
            return;
        }
        emit(_pdt.getFullName(), msg);
    }

    static void emit(String documentTypeName, IData msg) throws CommException {
        try {
            DigitalEventManager.emitEvent(documentTypeName, msg, true);
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    public void close() {
        _closed = true;
    }

    /** An event to emit once the publishing service has succeeded. */
    public static class PendingEvent {
        private final String _documentTypeName;
        private final IData _data;

        PendingEvent(String documentTypeName, IData data) {
            _documentTypeName = documentTypeName;
            _data = data;
        }

        public void emit() throws CommException {
            DESProducer.emit(_documentTypeName, _data);
        }
    }
}
