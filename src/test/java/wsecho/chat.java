/*
 * Handles the test endpoint's WebSocket events. Connect and text handlers read the session id from
 * their pipeline, look up that server session in the runtime and send text over it, while each
 * close is queued for the test to read.
 */
package wsecho;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.common.WmWebSocketRuntime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The Java services of the test package's WebSocket endpoint: greet on connect, echo text, note the close. */
public final class chat {

    /**
     * Each close adds "statusCode reason", e.g. "1000 bye". The queue is unbounded and blocking,
     * so a test can wait on it with a timeout.
     */
    public static final BlockingQueue<String> CLOSED = new LinkedBlockingQueue<String>();

    public static final void onConnect(IData pipeline) throws ServiceException {
        send(pipeline, "welcome");
    }

    public static final void onText(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String message = IDataUtil.getString(c, "message");
        c.destroy();
        send(pipeline, "echo: " + message);
    }

    public static final void onClose(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        // statusCode is read as any object and printed with its toString; a missing value or
        // reason prints as null.
        CLOSED.add(IDataUtil.get(c, "statusCode") + " " + IDataUtil.getString(c, "reason"));
        c.destroy();
    }

    private static void send(IData pipeline, String text) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        WmWebSocketSession s = WmWebSocketRuntime.getInstance().getServerSession(IDataUtil.getString(c, "sessionId"));
        c.destroy();
        // Send failures, including an unknown session id leaving s null, are rethrown as
        // ServiceException.
        try {
            s.sendText(text);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
