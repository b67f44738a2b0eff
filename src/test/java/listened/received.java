package listened;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The service that the test's e-mail and file polling listeners hand on to: notes the content of
 * each mail, and each file's behind its name, and fails on "fail".
 */
public final class received {

    public static final BlockingQueue<String> MAILS = new LinkedBlockingQueue<String>();

    public static final BlockingQueue<String> FILES = new LinkedBlockingQueue<String>();

    public static final void take(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String content = new String(((InputStream) IDataUtil.get(c, "contentStream")).readAllBytes(), StandardCharsets.UTF_8).trim();
        String filename = IDataUtil.getString(c, "filename");
        c.destroy();
        if (filename == null) {
            MAILS.add(content);
        } else {
            FILES.add(filename + ": " + content);
        }
        if (content.equals("fail")) {
            throw new ServiceException("the file says fail");
        }
    }
}
