package filepoll;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The processing service of the test's file polling listener: notes each file's name and content, fails on "fail". */
public final class files {

    public static final BlockingQueue<String> TAKEN = new LinkedBlockingQueue<String>();

    public static final void take(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String content = new String(((InputStream) IDataUtil.get(c, "contentStream")).readAllBytes(), StandardCharsets.UTF_8);
        TAKEN.add(IDataUtil.getString(c, "filename") + ": " + content);
        c.destroy();
        if (content.equals("fail")) {
            throw new ServiceException("the file says fail");
        }
    }
}
