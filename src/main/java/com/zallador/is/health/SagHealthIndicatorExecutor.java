/*
 * Runs one health indicator's check on a pool thread inside an Integration Server invoke state
 * whose current user and session belong to the Administrator account. It then returns the same
 * Health builder it was given, so the caller collects the result from the Future.
 */
package com.zallador.is.health;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.concurrent.Callable;

import org.springframework.boot.actuate.health.Health.Builder;

public class SagHealthIndicatorExecutor implements Callable<Builder> {
	
	private SagHealthIndicator indicator;
	private Builder builder;
	
	public SagHealthIndicatorExecutor(SagHealthIndicator indicator, Builder builder) {
		this.builder = builder;
		this.indicator = indicator;
	}
	
	public Builder getBuilder() {
		return builder;
	}
	
	@Override
	public Builder call() {
		
		try {
			// The invoke state is created before anything else because the user and session are
			// attached to it in the steps that follow.
			InvokeState.create();
			User admin = UserManager.getUser("Administrator");
			Session ssn = SessionManager.create().createContext("healthCheck", admin);
			InvokeState.setCurrentUser(admin);
			InvokeState.setCurrentSession(ssn);
			indicator.doHealthCheck(builder);
			SessionManager.create().deleteContext(ssn.getSessionID());
		}
		catch(Exception ex) {
			// a failed check leaves the builder in whatever state it reached
		}

		return builder;
	}
}
