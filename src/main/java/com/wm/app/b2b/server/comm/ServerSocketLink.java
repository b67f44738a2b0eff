package com.wm.app.b2b.server.comm;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessage;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A message link over a plain socket (reverse invoke). Each message travels as a 4-byte length
 * and a coded pipeline holding msgID, command, sessionID and data.
 */
public class ServerSocketLink implements WmLink {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public ServerSocketLink(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public Socket getSocket() {
        return socket;
    }

    public IMessage receive(boolean block) throws IOException {
        if (!block && in.available() < 4) {
            return null;
        }
        int len;
        try {
            len = in.readInt();
        } catch (EOFException e) {
            return null;
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Bad message length " + len);
        }
        // Read as the bytes arrive, so a length that announces more than is sent takes no memory
        // ahead of the data.
        byte[] b = in.readNBytes(len);
        if (b.length < len) {
            throw new EOFException();
        }
        IData frame = new IDataBinCoder().decode(new ByteArrayInputStream(b));
        IDataCursor c = frame.getCursor();
        WmMessage m = WmMessage.createMessage(IDataUtil.getString(c, "msgID"), IDataUtil.getString(c, "command"),
                IDataUtil.getString(c, "sessionID"), IDataUtil.getIData(c, "data"), WmMessage.TYPE_VALUES, null);
        c.destroy();
        return m;
    }

    public synchronized void send(WmMessage message) throws IOException {
        IData frame = IDataFactory.create();
        IDataCursor c = frame.getCursor();
        IDataUtil.put(c, "msgID", message.getMsgID());
        IDataUtil.put(c, "command", message.getCommand());
        IDataUtil.put(c, "sessionID", message.getSessionID());
        IDataUtil.put(c, "data", message.getData());
        c.destroy();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new IDataBinCoder().encode(bos, frame);
        out.writeInt(bos.size());
        bos.writeTo(out);
        out.flush();
    }

    public void send(IMessage message) throws IOException {
        if (!(message instanceof WmMessage)) {
            throw new IOException("Only WmMessage can be sent on this link");
        }
        send((WmMessage) message);
    }

    public void close() throws IOException {
        socket.close();
    }
}
