/*
 * Hands quiesce and resume of the messaging connection aliases to the runtime configuration got
 * from the dispatch facade, which builds the report itself. When there is no runtime
 * configuration, each call instead returns a fresh report that shows success with an empty
 * description.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * Delegates quiesce and resume of the messaging connection aliases to the messaging runtime
 * configuration, which builds the report itself.
 */
public class MessagingQuiesceHandler implements QuiesceAssetHandler {

    @Override
    public AssetType interestedAssetType() {
        return AssetType.WM_MESSAGING_ALIAS;
    }

    @Override
    public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {
        // The server status argument is not used, so quiesce goes the same way at start-up and
        // when the server is active.
        RuntimeConfiguration rc = DispatchFacade.getRuntimeConfiguration();
        if (rc == null) {
            return new QuiesceAssetHandlerReport(interestedAssetType());
        }
        return rc.quiesceConnectionAliases();
    }

    @Override
    public QuiesceAssetHandlerReport resumeAssets() {
        RuntimeConfiguration rc = DispatchFacade.getRuntimeConfiguration();
        if (rc == null) {
            return new QuiesceAssetHandlerReport(interestedAssetType());
        }
        return rc.resumeConnectionAliases();
    }
}
