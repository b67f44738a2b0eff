package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDecider;

public class ServerTrustDecider extends TxJobMgrTrustDecider {

    @Override
    protected void getKeyAndChain()
    {
        // Take the credentials from the current invoke state, if there is one
        InvokeState is = InvokeState.getCurrentState();
        // Takes the credentials from the current invoke state when there is one.
        if ( is != null )
        {
            _credentials = is.getKeyAndChain();
        }
        
        // Otherwise fall back to the default lookup
        if ( _credentials == null )
        {
            super.getKeyAndChain();
        }
    }

}
