/*
 * Runs two cloud-account services as the admin user with access checks turned off, each inside its
 * own temporary session, and does nothing when ILiveUtil reports iLive or Origin. Both public
 * methods follow the same order: save the caller's session, user and access-check flag, swap in
 * the temporary identity, invoke, then restore the saved values in finally and kill the temporary
 * session. The status check passes service failures to its caller, while the status sender logs
 * them.
 */
package com.wm.app.b2b.server.ilive;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;

public class ILiveOnPremUtil {

    /**
     * Only static methods are offered, so instances are not needed.
     */
    private ILiveOnPremUtil() {

    }

	/**
	 * Checks the edge server connectivity with integration cloud 
	 * 
	 * @return True if edge server connected with cloud else false
	 * @throws Exception if the status service invocation fails
	 *
	 */
	public static boolean isEdgeServerConnected() throws Exception {

		//Return false for iLive and Origin
		if (ILiveUtil.inILive() || ILiveUtil.inOrigin())
			return false;
		
		// Starting these at null lets the finally block tell which save steps ran before any
		// failure.
		Session currSession = null;
		User currUser = null;
		Boolean currCheckAccess = null;
		Session session = null;
		try {
			InvokeState state = InvokeState.getCurrentState();
			// A thread with no invoke state gets one registered here, so later getCurrentState
			// calls, including those in finally, find a state.
			if (state == null) {
				state = new InvokeState();
				InvokeState.setCurrentState(state);
			}
			currSession = state.getSession();
			currUser = InvokeState.getCurrentUser();
			// The finally block restores the user and this flag only once this value has been
			// captured.
			currCheckAccess = state.needAccessCheck();
			session = new Session("Edge Server status check");
			InvokeState.setCurrentSession(session);
			InvokeState.setCurrentUser(UserManager.getAdminUser());
			InvokeState.getCurrentState().setCheckAccess(false);
			InvokeState.setCurrentSession(session);
			// The service gets an empty input and runs as admin with checks off; an exception here
			// reaches the caller only after finally has restored state.
			IDataMap outputmap = new IDataMap(Service.doInvoke("wm.client.integrationlive.account", "isEdgeServerConnected", IDataFactory.create()));
			return outputmap.getAsBoolean("isConnected");
		} finally {
			if (currSession != null)
				InvokeState.setCurrentSession(currSession);
			if (currCheckAccess != null) {
				InvokeState.setCurrentUser(currUser);
				InvokeState.getCurrentState().setCheckAccess(currCheckAccess);
			}
			if (session != null) {
				try {
					// A failure to kill the temporary session is logged, not thrown, so it cannot
					// hide the result or the original exception.
					SessionManager.create().killContext(session);
				} catch (Exception e) {
					JournalLogger.logDebugPlus(5, 9999, 21, "Error while removing the session, stacktrace : " +
							Server.getErrorText(e));
				}
			}
		}
	}

	/**
	 * Sends the edge server status to cloud
	 */
	public static void sendStatusToCloud(String status) {
		//Return for iLive and Origin
		if (ILiveUtil.inILive() || ILiveUtil.inOrigin())
			return;
		
		Session currSession = null;
		Session session = null;
		User currUser = null;
		Boolean currCheckAccess = null;
		try {
			InvokeState state = InvokeState.getCurrentState();
			if (state == null) {
				state = new InvokeState();
				InvokeState.setCurrentState(state);
			}
			currSession = state.getSession();
			currUser = InvokeState.getCurrentUser();
			currCheckAccess = state.needAccessCheck();
			session = new Session("Edge Server status updater");
			InvokeState.setCurrentSession(session);
			InvokeState.setCurrentUser(UserManager.getAdminUser());
			InvokeState.getCurrentState().setCheckAccess(false);
			InvokeState.setCurrentSession(session);
            JournalLogger.logDebugPlus(9999, 21, "Sending (status=" + status + ") to Cloud.");
			Service.doInvoke("wm.client.integrationlive.account", "sendEdgeStatusToCloud", IDataFactory.create(new Object[][]{
					{"status", status }
				}));
		} catch (Exception e) {
			logException(e, status);
		} finally {
			if (currSession != null)
				InvokeState.setCurrentSession(currSession);
			if (currCheckAccess != null) {
				InvokeState.setCurrentUser(currUser);
				InvokeState.getCurrentState().setCheckAccess(currCheckAccess);
			}
			if (session != null) {
				try {
					SessionManager.create().killContext(session);
				} catch (Exception e) {
					logException(e, status);
				}
			}
		}
	}

    /**
     * The message always goes to the info log; the full stack trace is added only when
     * isLogEnabled(21, 8) holds.
     */
    private static void logException(Exception e, String status) {
        JournalLogger.logInfo(9999, 21, "Error sending (status=" + status + ") to Cloud." +
                " The exception is : " + e.getMessage());
        if (JournalLogger.isLogEnabled(21, 8)) {
            JournalLogger.logDebugPlus(5, 9999, 21, "Stacktrace is : " + Server.getErrorText(e));
        }
    }

}
