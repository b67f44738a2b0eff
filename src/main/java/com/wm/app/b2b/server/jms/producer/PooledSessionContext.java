package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Holds a pooled session and, if the pool has a destination, a MessageProducer for it.
 * Instances are ordered by their insert time and may time out.
 */
public class PooledSessionContext implements Comparable<PooledSessionContext>{

	volatile SessionContextPool _pool;

	volatile boolean _used;

	private Session _session;

    /**
     * The MessageProducer is only set if the pool has a destination, else it is null.
     */
    private MessageProducer _producer = null;

    private ConnectionAlias _alias;
    
    private volatile long _insertTime = 0;

    public static final String POOLED_SESSION_TIMEOUT_PROPERTY = "watt.server.jms.producer.pooledSession.timeout";

    public static final int POOLED_SESSION_TIMEOUT_DEFAULT = 60000;

    private static final long sessionTimeout;

    static {
    	int timeout = Config.getIntProperty(POOLED_SESSION_TIMEOUT_DEFAULT, POOLED_SESSION_TIMEOUT_PROPERTY);

    	// A zero or negative configured timeout falls back to 60000 ms. That means the global
    	// setting can never disable timeouts, although a zero argument to hasTimedOut can.
    	if (timeout < 1) {
    		timeout = POOLED_SESSION_TIMEOUT_DEFAULT;
    	}

    	sessionTimeout = timeout;	
    }

    public PooledSessionContext(){};
    /**
     * Sets the insert time for this instance to the current System.nanoTime().
     */
    public void resetInsertTime() {
    	_insertTime = System.nanoTime();
    }


    public PooledSessionContext(ConnectionAlias alias, SessionContextPool pool) throws JMSSubsystemException {
        _alias = alias;
        // CLIENT_ACKNOWLEDGE is passed to the alias. The producer is bound to the pool's
        // destination only when that destination exists.
        _session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);

        // only create a producer when the pool has a destination
        if (pool.getDestination() != null) {
	        try {
	            _producer = _session.createProducer(pool.getDestination());
	        } catch (JMSException e) {
	            destroy();
	            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "Unable to create pooled MessageProducer: " + JMSUtil.jmsExceptionToString(e));
	        }
        }

        _pool = pool;
        _used = false;
	}


	/**
	 * Return this to the pool.
	 */
    public void poolReturn() {
    	_pool.returnToPool(this);
    }

    public boolean hasTimedOut(int timeout) {
        // A negative argument means the configured default is used. An argument of 0 means the
        // session never times out.
        long t = timeout < 0 ? sessionTimeout : timeout;
        
        if(t == 0) {
            return false;
        }
        
		// The comparison uses nanoTime, so it is immune to wall-clock changes. For example, with t
		// = 60000 ms the session times out 6.0e10 ns after resetInsertTime.
		return System.nanoTime() > _insertTime +
            TimeUnit.NANOSECONDS.convert(t, TimeUnit.MILLISECONDS);
    }
    /**
     * Close previous session and producer if available and re-create both.
     *
     * @throws ResourceUnavailableException if the session cannot be created
     */
	public void refreshSession() throws ResourceUnavailableException, JMSSubsystemException {
        _pool.trace("refreshing producer session: "+this.hashCode());

        // close MessageProducer and Session if previously defined
        if (_producer != null) {
            try {
                _producer.close();
            } catch (JMSException e) {
                e.printStackTrace();
            }

            _producer = null;
        }

        if (_session != null) {
            try {
                _session.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            _session = null;
        }

        // create a new session and producer
        _session = _alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);

        if (_pool.getDestination() != null) {
            try {
                _producer = _session.createProducer(_pool.getDestination());
            } catch (JMSException e) {
                throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "Unable to create pooled MessageProducer: " + JMSUtil.jmsExceptionToString(e));
            }
        }
	}

    /**
     * Release all associated resources from this instance without refilling the pool.
     */
	public void poolRelease() {
        poolRelease(false);
	}

    /**
     * Release all associated resources from this instance and optionally refill the pool afterward.
     * This method does *not* refill the pool unless the given flag is true.  If refill is set
     * and the refill throws an internal exception, the problem will be logged and the refill will
     * be abandoned.
     *
     * @param refillPool True to attempt refill of the pool after releasing this item
     */
    public void poolRelease(boolean refillPool) {
        // Only an instance that is in use is destroyed and removed from the pool. Calling this
        // again, including from finalize, does nothing, because _used has been cleared.
        if (_used) {
            destroy();
            _pool.release(this);
            _used = false;
        }
        if (refillPool) {
            try {
                _pool.fillPool();
            } catch (JMSSubsystemException e) {
                // log error and continue
                String msg = "JMS Producer Cache unable to refill pool after release for alias " + this._alias.getName();
                JournalLogger.logError(998, 134, msg);
            }
        }
    }

    /**
     * Releases this instance if it is garbage collected without poolRelease having been called.
     *
     * @throws Throwable if an exception occurs
     */
    @Override
    protected void finalize() throws Throwable {
        // Exceptions are caught here so that release failures during finalization are logged
        // rather than lost.
        try {
            poolRelease();
        } catch(Exception e){
            //catch all exceptions and log so finalize can be called by runtime even if exceptions exist.
            JournalLogger.logError(998, 134, Server.getErrorText(e));
        }
    }

    @Override
    public int compareTo(PooledSessionContext compare) {
        if (_insertTime > compare._insertTime) {
            return 1;
        }
        if (_insertTime < compare._insertTime) {
            return -1;
        }
        return 0;
    }

    void destroy() {
        if (_producer != null) {
            try {
                _producer.close();
            } catch (JMSException e) {
                Server.logError(e);
            }
            _producer = null;
        }

        if (_session != null) {
            try {
                _session.close();
            } catch (Throwable t) {
                Server.logError(t);
            }

            _session = null;
        }
    }

    public Session getSession() {
        return _session;
    }

    MessageProducer getProducer() {
        return _producer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PooledSessionContext that = (PooledSessionContext) o;
        // Equality, hashCode and ordering all depend only on _insertTime. Two contexts inserted in
        // the same nanosecond count as equal, and resetInsertTime changes their identity in
        // hash-based collections.
        return _insertTime == that._insertTime;
    }

    @Override
    public int hashCode() {
        return (int) (_insertTime ^ (_insertTime >>> 32));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PooledSessionContext{");
        sb.append("_pool=").append(_pool.getName());
        sb.append(", _used=").append(_used);
        sb.append(", _session=").append(_session);
        sb.append(", _producer=").append(_producer);
        sb.append(", _alias=").append(_alias.getName());
        sb.append(", _insertTime=").append(_insertTime);
        sb.append('}');
        return sb.toString();
    }
}
