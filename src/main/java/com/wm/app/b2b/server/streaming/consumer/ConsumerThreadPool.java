/*
 * A process-wide pool that runs consumer tasks; it is created once and sized as a share of the
 * server's thread pool.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

public class ConsumerThreadPool extends ControlledThreadPool {
	private static ConsumerThreadPool _singleton;
	  
	  private static final int MAX_PERCENTAGE_OF_SERVER_THREAD_POOL = 80;
	  private static final String NAME = "STREAMING_DISPATCH_POOL";
	  
	  /**
	   * Package-private, so other classes obtain the pool through create.
	   */
	  ConsumerThreadPool(int maxLimit)
	  {
	    super(NAME, maxLimit, maxLimit - 1, ThreadManager.getThreadPool().getMaxSize());
	  }
	  
	  
	  public  static synchronized ConsumerThreadPool create(int maxPercent)
	  {
	    if (_singleton == null)
	    {
	      // maxLimit = round(maxPercent / 80 × server max), e.g. 40 with a server max of 100 gives
	      // 50; later calls return the existing pool and ignore their argument.
	      int maxLimit = Math.round((float)maxPercent / MAX_PERCENTAGE_OF_SERVER_THREAD_POOL * ThreadManager.getThreadPool().getMaxSize());
	
	      _singleton = new ConsumerThreadPool(maxLimit);
	    }
	    return _singleton;
	  }

	  @Override
	  public String runTarget(Runnable task) {
		  return super.runTarget(task);
	  }
	  
	  public void interrupt(String id) {
		  ThreadManager.interrupt(id);
	  }

}
