package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.data.IData;

/**
 * Told when a service completes: once the web service invocation of the thread is done, the
 * MTOM files it cached are handed to the deleter.
 */
public class MTOMCachedFilesListener implements ServiceCompletionImpl.InvokeListener
{
    public void serviceCompleted(BaseService service, IData pipeline, com.wm.app.b2b.server.invoke.ServiceStatus status)
    {
        MTOMCachedFilesManager.current().deleteCachedFiles(false);
    }
}
