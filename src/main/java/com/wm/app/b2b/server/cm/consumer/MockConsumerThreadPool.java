package com.wm.app.b2b.server.cm.consumer;

public class MockConsumerThreadPool extends ConsumerThreadPool
{
    MockConsumerThreadPool( int maxLimit )
    {
        super( maxLimit );
    }

    /**
     * maxPercent is ignored, and the first call fixes the limit at 10. The method is synchronized,
     * so only one instance is ever created.
     */
    public static synchronized ConsumerThreadPool create( int maxPercent )
    {
        // create the singleton thread pool on first use
        if( _singleton == null ) {
            int maxLimit = 10;
            _singleton = new MockConsumerThreadPool( maxLimit );
        }

        return _singleton;
    }

    /**
     * Every task gets a new, unpooled thread, so the limit given to the constructor does not
     * restrict how many run at once.
     */
    public String runTarget( Runnable task )
    {
        // schedule the task to run in its own thread.
        Thread t = new Thread( task );
        t.start();
        return t.getName();
    }

    private static MockConsumerThreadPool _singleton;
}
