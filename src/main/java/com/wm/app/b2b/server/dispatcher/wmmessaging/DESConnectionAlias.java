/*
 * Connection alias of type DES that creates DESListener instances bound to itself and stops
 * without waiting.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.des.trigger.DESListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.data.IData;

public class DESConnectionAlias extends ConnectionAliasBase {

	public DESConnectionAlias() throws MessagingSubsystemException {
		super();
	}

	public DESConnectionAlias(IData data) throws Exception {
		super(data);
	}

	@Override
	protected synchronized void stopConnectionWithDelay(int delay) {
		stopConnection();
	}

	@Override
	public AbstractListener createListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool)
			throws CommException {
		return new DESListener(this, trigger, threadPool);
	}

	@Override
	public TYPE getType() {
		return TYPE.DES;
	}
}
