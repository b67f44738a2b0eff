/*
 * Installs itself as the global trust manager through init and ties key and certificate storage to
 * the current invoke state: when the calling thread has one, the key and chain live there,
 * otherwise the superclass handles them.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDeciderManager;
import com.wm.security.ISKeyAndCert;
import com.wm.security.TrustManager;

public class ServerTrustDeciderManager extends TxJobMgrTrustDeciderManager
{
	public static void init()
	{
		TrustManager.setManager( new ServerTrustDeciderManager() );
	}

    public Object createTrustDecider()
    {
        // Each call gives a new decider that also reads the current invoke state's key and chain
        // first.
        return new ServerTrustDecider();
    }

    @Override
    public void setKeyAndCert( ISKeyAndCert kac )
    {
        InvokeState is = InvokeState.getCurrentState();
        if ( is != null )
            is.setKeyAndChain( kac );
        else
            super.setKeyAndCert( kac );
    }

    @Override
    public ISKeyAndCert getKeyAndCert()
    {
        InvokeState is = InvokeState.getCurrentState();
        if ( is != null )
            return is.getKeyAndChain();
        else
            return super.getKeyAndCert();
    }
}
