package dvmail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The Java service that the test's e-mail listener runs: notes the content of each mail it is handed. */
public final class inbox {

    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    public static final void received(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        InputStream content = (InputStream) IDataUtil.get(c, "contentStream");
        c.destroy();
        RECEIVED.add(new String(content.readAllBytes(), StandardCharsets.UTF_8).trim());
    }
}
