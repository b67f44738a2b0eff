/*
 * Coordinates hot deployment of one package at a time. enqueuePackageForHotDeployment gathers the
 * namespace nodes of the package and its predecessor packages, minus startup and shutdown
 * services, and marks a deployment as in progress. waitForInFlightTasks then polls service
 * statistics until none of those nodes is running, moving the state from WAIT to INSTALL, or to
 * CANCELLED on cancel or timeout. Meanwhile blockIfHotDeploy makes other threads that call those
 * nodes wait on the shared lock until the state leaves WAIT or INSTALL.
 * dequeuePackageAfterHotDeployment or cancelHotDeployment clears the package data and wakes
 * waiters, and registered listeners are told of each START, END and CANCEL.
 */
package com.wm.app.b2b.server.invoke;

import com.zallador.client.HotDeploymentProxy;
import com.zallador.client.IHotDeployment;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A singleton class to handle all hot deployment tasks.
 */
public class HotDeploymentManager implements IHotDeployment {
	/**
	 * Monitor guarding pkgName, nodeList, ftpPaths, state and isCancel, and also the wait/notify
	 * channel shared by blocked callers, the cancelling thread and the polling loop.
	 */
	private Object lock = new Object();
	/**
	 * Set by enqueue and cleared by dequeue or cancel; blockForHotDeploy reads it without the lock
	 * as a quick first check.
	 */
	private AtomicBoolean isInProgess = new AtomicBoolean(false);
	private String pkgName;
	/**
	 * Full names of the nodes being deployed; only calls to names in this set are ever blocked.
	 */
	private Set<String> nodeList;
	/**
	 * nodeList rewritten by rewritePath, consulted by containsPath.
	 */
	private Set<String> ftpPaths;
	/**
	 * Null until the first enqueue sets IDLE.
	 */
	private HotDeploymentState state;
	/**
	 * Set by cancelHotDeployment, polled by waitForInFlightTasks, reset by markDone.
	 */
	private boolean isCancel = false;
	/**
	 * Created on the first registration; null means no listeners.
	 */
	private List<Subscription> subscriptions = null;
	/**
	 * True on the thread that enqueued the package, so blockForHotDeploy never blocks the
	 * deploying thread itself; dequeue sets it back to false.
	 */
	private ThreadLocal inProgressState = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/**
	 * In seconds; waitForInFlightTasks multiplies it by 1000.
	 */
	public static final int HOTDEPLOYMENT_DEFAULT_TIMEOUT = 60;
	/**
	 * Milliseconds between in-flight checks.
	 */
	private static final int HOTDEPLOYMENT_POLL_INTERVAL = 1000;

	private static class Subscription {
		private Set<String> nodeNames;
		private HotDeploymentLifecycleHandler handler;

		public Subscription(final Set<String> nodeNames,
				final HotDeploymentLifecycleHandler handler) {
			this.nodeNames = nodeNames;
			this.handler = handler;
		}

		public Set<String> getNodeNames() {
			return nodeNames;
		}

		public HotDeploymentLifecycleHandler getHandler() {
			return handler;
		}
	}

	/**
	 * Declaration order matters: cancelHotDeployment refuses once the state compares at or after
	 * INSTALL, i.e. INSTALL, DONE or CANCELLED.
	 */
	private enum HotDeploymentState {
		IDLE, WAIT, INSTALL, DONE, CANCELLED
	};

	private enum HotDeploymentEvent {
		START, END, CANCEL
	}

	private HotDeploymentManager() {
	}

	/**
	 * The instance is built on the first getInstance call; class initialisation by the JVM makes
	 * that creation happen once.
	 */
	private static class HotDeploymentManagerHolder {
		private static final HotDeploymentManager instance = new HotDeploymentManager();
	}

	public static HotDeploymentManager getInstance() {
		return HotDeploymentManagerHolder.instance;
	}

	@SuppressWarnings("restriction")
	public static void init() {
		HotDeploymentProxy.getInstance().setHotDeploymentManager(getInstance());
	}

	/**
	 * Read once from Config when the singleton is built; the setter writes both Config and this
	 * field.
	 */
	private boolean isEnabled = Config.getBooleanProperty(false,
			"watt.server.enableHotDeployment");

	private int timeout = Config.getIntProperty(HOTDEPLOYMENT_DEFAULT_TIMEOUT,
			"watt.server.hotDeploymentTimeout");

	private boolean isAutoRecover = Config.getBooleanProperty(false,
			"watt.server.hotDeploymentAutoRecover");

	public boolean isEnableHotDeployment() {
		return isEnabled;
	}

	public void setEnableHotDeployment(boolean enableHotDeployment) {
		Config.setProperty("watt.server.enableHotDeployment",
				Boolean.toString(enableHotDeployment));
		isEnabled = enableHotDeployment;
	}

	public int getHotDeploymentTimeout() {
		return timeout;
	}

	public void setHotDeploymentTimeout(int hotDeploymentTimeout) {
		Config.setProperty("watt.server.hotDeploymentTimeout",
				Integer.toString(hotDeploymentTimeout));
		timeout = hotDeploymentTimeout;
	}

	public boolean isHotDeploymentAutoRecover() {
		return isAutoRecover;
	}

	public void setHotDeploymentAutoRecover(boolean hotDeploymentAutoRecover) {
		Config.setProperty("watt.server.hotDeploymentAutoRecover",
				Boolean.toString(hotDeploymentAutoRecover));
		isAutoRecover = hotDeploymentAutoRecover;
	}

	public boolean isHotDeploymentInProgress() {
		return isInProgess.get();
	}

	public String getHotDeploymentPackageName() {
		synchronized (lock) {
			return pkgName;
		}
	}

	/**
	 * No duplicate check, so the same handler can be registered more than once.
	 */
	public void registerHotDeploymentListener(final Set<String> nodeNames,
			final HotDeploymentLifecycleHandler handler) {
		Subscription subscription = new Subscription(nodeNames, handler);
		if (subscriptions == null) {
			subscriptions = new ArrayList<Subscription>();
		}
		subscriptions.add(subscription);
	}

	public void unRegisterHotDeploymentListener(
			final HotDeploymentLifecycleHandler handler) {
		if (subscriptions == null || subscriptions.isEmpty() || handler == null) {
			return;
		}

		Subscription subscription = null;
		boolean found = false;
		Iterator<Subscription> iter = subscriptions.iterator();
		while (iter.hasNext()) {
			subscription = iter.next();
			if (subscription == null) {
				continue;
			}

			HotDeploymentLifecycleHandler sHandler = subscription.getHandler();
			// Matches by reference; only the first subscription with this handler is removed.
			if (handler == sHandler) {
				found = true;
				break;
			}
		}
		if (found) {
			if (subscription != null) {
				subscriptions.remove(subscription);
			}
		}
	}

	public boolean enqueuePackageForHotDeployment(String pkgName)
			throws HotDeploymentException {
		// A null or unknown package returns false without touching any state.
		if (pkgName == null) {
			return false;
		}
		Package pkg;
		pkg = PackageManager.getPackage(pkgName);
		if (pkg == null) {
			return false;
		}
		boolean isSystemPkg = false;
		if (pkg.getManifest() != null) {
			isSystemPkg = pkg.getManifest().isSystemPkg();
		}
		if (isSystemPkg) {
			Object[] args = new Object[] { pkgName };
			JournalLogger.logError(5, 155, args);
			throw new HotDeploymentException(
					getFormattedErrorMessage("155.5", args));
		}
		String nodeListAsStr = null;
		// All deployment fields change together under the lock so containsPath and blockers see
		// one consistent package; IDLE lets blocked callers pass until waitForInFlightTasks moves
		// to WAIT.
		synchronized (lock) {
			nodeList = getHotDeployableNodes(pkgName);
			ftpPaths = getFTPPaths(nodeList);
			this.pkgName = pkgName;
			isCancel = false;
			nodeListAsStr = nodeList.toString();
			state = HotDeploymentState.IDLE;
			isInProgess.set(true);
		}
		// Listener failures are swallowed so they cannot stop the enqueue.
		try {
			processSubscriptions(HotDeploymentEvent.START);
		} catch (Throwable t) {
		}
		JournalLogger.logDebugPlus(1, 155, new Object[] { nodeListAsStr });
		// Mark the particular execution thread
		Boolean inProgressStateFlag = (Boolean) inProgressState.get();
		// Either branch leaves true in the thread-local.
		if (inProgressStateFlag != null && inProgressStateFlag) {
			// leave as is
		} else {
			inProgressStateFlag = new Boolean(true);
		}
		inProgressState.set(inProgressStateFlag);
		return true;
	}

	public void dequeuePackageAfterHotDeployment(String pkgName) {
		// Only the currently enqueued package can be dequeued; any other name is ignored.
		if (pkgName == null || (!pkgName.equals(this.pkgName))) {
			return;
		}

		try {
			// END is sent before markDone because processSubscriptions skips every subscription
			// once nodeList is null.
			processSubscriptions(HotDeploymentEvent.END);
		} catch (Throwable t) {
		}

		synchronized (lock) {
			markDone();
			state = HotDeploymentState.DONE;
			// Wakes threads in blockForHotDeploy; they see DONE and return.
			lock.notifyAll();
			isInProgess.set(false);
		}

		Boolean inProgressStateFlag = (Boolean) inProgressState.get();
		// Either branch resets the thread-local to false.
		if (inProgressStateFlag == null || inProgressStateFlag) {
			inProgressStateFlag = new Boolean(false);
		} else {
			// leave as is
		}
		inProgressState.set(inProgressStateFlag);
	}

	public void cancelHotDeployment(String pkgName)
			throws HotDeploymentException {
		synchronized (lock) {
			// Once installing has started or the run has finished, cancel is refused with message
			// 155.10.
			if (state.compareTo(HotDeploymentState.INSTALL) >= 0) {
				throw new HotDeploymentException(
						getFormattedErrorMessage("155.10", (Object[]) null));
			}

			// Only waitForInFlightTasks sets CANCELLED, so this returns once that loop sees the
			// flag; interrupts are logged and the wait resumes.
			isCancel = true; // signal hot deploy cancellation
			// Check if hot deployment was actually cancelled
			while (!state.equals(HotDeploymentState.CANCELLED)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					JournalLogger.logDebugPlus(9998, 155,
							new Object[] { e.getLocalizedMessage() });
				}
			}

			JournalLogger.logDebugPlus(9, 155, new Object[] { pkgName });
			// Sent before markDone for the same reason as END: the listener filter needs nodeList.
			processSubscriptions(HotDeploymentEvent.CANCEL);

			markDone();
			// State stays CANCELLED, so later blockers return at once.
			isInProgess.set(false);
		}
	}

	/**
	 * Clears package data only; callers set state and isInProgess themselves.
	 */
	private void markDone() {
		ftpPaths = null;
		pkgName = null;
		nodeList = null;
		isCancel = false;
	}

	/**
	 * Only requests that have an invoke state and are not privileged are held.
	 */
	public void blockIfHotDeploy(String nodeName) {
		final InvokeState currentState = InvokeState.getCurrentState();
		if (currentState != null && !currentState.isPrivileged()) {
			blockIfHotDeploy(nodeName, Long.MAX_VALUE);
		}
	}

	public void blockIfHotDeploy(String nodeName, final long timeout) {
		blockForHotDeploy(nodeName, timeout);
	}

	public boolean isHotDeploymentInProgress(String packageName) {
		synchronized (lock) {
			return isHotDeploymentInProgress() && null != packageName
					&& packageName.equals(pkgName);
		}
	}

	/**
	 * Cheap checks come first: feature off, no deployment, or a node outside the deployed set all
	 * return without locking.
	 */
	private void blockForHotDeploy(String nodeName, final long timeout) {
		// Check if block is required..
		if (!isEnableHotDeployment()) {
			return;
		}
		if (!isHotDeploymentInProgress()) {
			return;
		}
		// Local copy because markDone can null the field concurrently; it is read without the
		// lock.
		Set<String> nodes = nodeList;
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		if (!nodes.contains(nodeName)) {
			// Do not block user requests that do not impact the node that is
			// undergoing hot deployment
			return;
		}
		// Check if current thread is doing HD
		Boolean inProgressStateFlag = (Boolean) inProgressState.get();
		if (inProgressStateFlag != null && inProgressStateFlag) {
			return;
		}

		HotDeploymentState localState = HotDeploymentState.IDLE;
		synchronized (lock) {
			localState = state;
		}

		// During WAIT, a nested call made by a request that is already in flight is let through,
		// since waitForInFlightTasks is waiting for such requests to finish.
		if (localState.equals(HotDeploymentState.WAIT)) {
			// Lets try getting call stack before blocking

			InvokeState is = InvokeState.getCurrentState();
			// Cloned so the walk is not affected by calls pushed or popped meanwhile.
			Stack callStack = (Stack) is.getCallStack().clone();
			final int size = callStack.size();
			if (size > 0) {
				// Walks from the top of the stack down; the first in-flight service ends the
				// check.
				for (int i = size - 1; i >= 0; i--) {
					final NSService serviceName = (NSService) callStack
							.elementAt(i);

					if (serviceName != null
							&& Statistics.isServiceInFlight(serviceName
									.getNSName())) {
						return;
					}

				}
			}
		}
		JournalLogger.logInfo(4, 155, new Object[] { nodeName, pkgName });
		// Leaves only when the state is IDLE, DONE or CANCELLED.
		while (true) {
			synchronized (lock) {
				if (state.equals(HotDeploymentState.IDLE)) {
					return;
				} else if (state.equals(HotDeploymentState.DONE)) {
					return;
				} else if (state.equals(HotDeploymentState.CANCELLED)) {
					return;
				} else if (state.equals(HotDeploymentState.WAIT)
						|| state.equals(HotDeploymentState.INSTALL)) {
					try {
						// After a timed-out wait the loop rechecks the state and waits again, so
						// the timeout bounds each wait, not the whole block.
						lock.wait(timeout);
					} catch (InterruptedException e) {
						JournalLogger.logDebugPlus(9998, 155,
								new Object[] { e.getLocalizedMessage() });
					}
				}
			}
		}
	}

	/**
	 * Includes nodes of every package returned by getAllPredecessors, each filtered as in
	 * getHotDeployableNodesInPkg.
	 */
	private Set<String> getHotDeployableNodes(String pkgName) {
		Set<String> allNodes = new HashSet<String>();
		Package svcPackage = PackageManager.getPackage(pkgName);
		Set<String> allNodesInPkg = getHotDeployableNodesInPkg(svcPackage);
		allNodes.addAll(allNodesInPkg);
		Vector<String> dependentPkgs = new Vector<String>();
		PackageManager.getAllPredecessors(pkgName, dependentPkgs);
		Iterator<String> iter = dependentPkgs.iterator();
		while (iter.hasNext()) {
			String dependentPkgName = iter.next();
			Package dependentAsPkg = PackageManager
					.getPackage(dependentPkgName);
			allNodesInPkg = getHotDeployableNodesInPkg(dependentAsPkg);
			allNodes.addAll(allNodesInPkg);
		}
		return allNodes;
	}

	/**
	 * Wait for all in flight requests to be completed before package can be
	 * hotdeployed.
	 */
	public void waitForInFlightTasks() throws HotDeploymentException {
		Set<String> inFlightTasksList = null;
		boolean done = false;
		// Seconds to milliseconds: the default 60 gives 60000.
		final int timeout = getHotDeploymentTimeout() * 1000;
		final Object o = new Object();
		final long start = System.currentTimeMillis();
		boolean isTimeOut = false;
		boolean cancelled = false;

		synchronized (lock) {
			// WAIT makes blockForHotDeploy start holding new calls to the deployed nodes.
			state = HotDeploymentState.WAIT;
		}

		do {
			synchronized (lock) {
				// isTimeOut is set in the previous pass; continue jumps to the while test, which
				// ends the loop. CANCELLED wakes cancelHotDeployment and blocked callers.
				if (isCancel || isTimeOut) {
					cancelled = isCancel;
					state = HotDeploymentState.CANCELLED;
					lock.notifyAll();
					done = true;
					continue;
				}
			}
			inFlightTasksList = getInFlightTasks(nodeList);
			// An empty set means none of the nodes is running; INSTALL keeps new callers blocked
			// while the package installs.
			if (inFlightTasksList != null && inFlightTasksList.isEmpty()) {
				synchronized (lock) {
					state = HotDeploymentState.INSTALL;
					lock.notifyAll();
					done = true;
				}
			} else {
				JournalLogger.logInfo(2, 155,
						new Object[] { inFlightTasksList.toString() });
				synchronized (o) {
					try {
						// o is local and never notified, so this is a plain sleep of one poll
						// interval.
						o.wait(HOTDEPLOYMENT_POLL_INTERVAL);
					} catch (Exception e) {
						JournalLogger.logDebugPlus(9998, 155,
								new Object[] { e.getLocalizedMessage() });
					}
				}

				final long now = System.currentTimeMillis();
				// With the default 60 s, after about 60 one-second polls isTimeOut is set and the
				// next pass marks CANCELLED.
				if ((now - start) >= (timeout)) {
					JournalLogger.logError(3, 155);
					isTimeOut = true;
				}
			}
		} while (!done);

		// When both flags are set, cancel wins and 155.9 is thrown instead of 155.3.
		if (cancelled) {
			Object[] args = new Object[] { pkgName };
			throw new HotDeploymentException(
					getFormattedErrorMessage("155.9", args));
		}

		if (isTimeOut) {
			throw new HotDeploymentException(
					getFormattedErrorMessage("155.3", (Object[]) null));
		}
	}

	private Set<String> getInFlightTasks(Set<String> nodeSet) {
		List<NSName> inFlightServices = Statistics.getInFlightServices();
		Set<String> inFlightOut = new HashSet<String>();
		// A null set yields an empty result, which waitForInFlightTasks treats as nothing in
		// flight.
		if (nodeSet == null) {
			return inFlightOut;
		}
		for (NSName nsName : inFlightServices) {
			if (nodeSet.contains(nsName.toString())) {
				inFlightOut.add(nsName.toString());
			}
		}
		return inFlightOut;
	}

	private static Set<String> getHotDeployableNodesInPkg(
			final Package svcPackage) {
		HashSet<String> nodes = new HashSet<String>(16);
		// The walk starts from the root interface, fetched with a null name.
		NSNode[] nodesArray = Namespace.getInterface(null).getNodes();
		getNodes(svcPackage, nodes, nodesArray);
		// Startup and shutdown services are excluded, so they are neither waited on nor blocked.
		final Vector startupServices = svcPackage.getStartupServices();
		if (startupServices != null) {
			nodes.removeAll(startupServices);
		}
		final Vector shutdownServices = svcPackage.getShutdownServices();
		if (shutdownServices != null) {
			nodes.removeAll(shutdownServices);
		}
		return (nodes);
	}

	/**
	 * Each subscription is judged by the first name its set iterates to; its handler runs only if
	 * that name is in nodeList.
	 */
	private void processSubscriptions(HotDeploymentEvent event) {
		if (subscriptions == null || subscriptions.isEmpty()) {
			return;
		}
		Iterator<Subscription> iter = subscriptions.iterator();
		while (iter.hasNext()) {
			Subscription subscription = iter.next();
			Set<String> nodeNames = subscription.getNodeNames();
			HotDeploymentLifecycleHandler handler = subscription.getHandler();

			Iterator<String> nodeNameIter = nodeNames.iterator();
			if (nodeNameIter.hasNext()) {
				String nodeName = nodeNameIter.next();
				if (nodeList == null || !nodeList.contains(nodeName)) {
					continue;
				}
				if (HotDeploymentEvent.START.equals(event)) {
					handler.hotDeploymentStarted();
				} else if (HotDeploymentEvent.END.equals(event)) {
					handler.hotDeploymentEnded();
				} else if (HotDeploymentEvent.CANCEL.equals(event)) {
					handler.hotDeploymentCancelled();
				}
			}
		}
	}

	private static Set<String> getFTPPaths(Set<String> nodes) {
		HashSet<String> paths = new HashSet<String>(16);
		Iterator<String> iter = nodes.iterator();
		while (iter.hasNext()) {
			String node = iter.next();
			paths.add(rewritePath(node));
		}
		return paths;
	}

	/**
	 * Recursive walk: folders are entered only when this package's store has a description path
	 * for them; other nodes are kept when they belong to this very package object.
	 */
	private static void getNodes(Package svcPackage, HashSet<String> nodes,
			NSNode[] nodesArray) {
		for (int i = 0; i < nodesArray.length; i++) {
			if (nodesArray[i].getNodeTypeObj().equals(NSInterface.TYPE)) {
				// Don't descend into a folder unless it has a description path
				if (svcPackage.getStore().descriptionPathExists(nodesArray[i].getNSName())) {
					getNodes(svcPackage, nodes,(Namespace.getInterface(nodesArray[i].getNSName()))
							.getNodes());
				}
			} else if (svcPackage == (Package) nodesArray[i].getPackage()) {
				nodes.add(nodesArray[i].getNSName().getFullName());
			}
		}
	}

	/*
	 * Converts a namespace name into its FTP path by replacing every '.' and
	 * ':' with '/' and prefixing "/ns/".
	 * 
	 * Example: folder1.subfolder:node ==> /ns/folder1/subfolder/node
	 */
	private static String rewritePath(String nsName) {
		nsName = nsName.replace(".", "/");
		nsName = nsName.replace(":", "/");
		return ("/ns/" + nsName);
	}

	/**
	 * Compares against paths built at enqueue, e.g. node a.b:c is matched as /ns/a/b/c.
	 */
	public boolean containsPath(String nsPath) {
		synchronized (lock) {
			return ftpPaths.contains(nsPath);
		}
	}

	/**
	 * Looks up the text for key in the message bundle, then fills its {0}-style placeholders from
	 * args.
	 */
	private static String getFormattedErrorMessage(String key, Object... args) {
		ResourceBundle bundle = BundleUtil
				.getBundle("com.wm.resources.B2BServMsgBundle");
		String message = BundleUtil.getString(bundle, key);
		message = MessageFormat.format(message, args);
		return message;
	}
}
