/*
 * Computes a package load order from the manifests' requirement graph, then loads packages on a
 * fixed-size thread pool so that each package starts only after its prerequisites have loaded.
 * getLoadOrder runs a Kahn-style topological sort and disables packages whose requirements stay
 * unmet. It then splits the result into system packages, with root and public first, and user
 * packages, kept in fields that loadPackagesList later drains. loadPackages creates a
 * CountDownLatch for each enabled package that has prerequisites in the startup graph, and each
 * finished load counts down the latches of the packages requiring it. Root and public load on the
 * calling thread, then the system list and then the user list go through the pool.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.pool.ThreadPool;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ParallelPackageLoader extends AbstractPackageLoader {

	/**
	 * Keyed by package name. A latch starts at the number of that package's prerequisites in
	 * pkgGraphStartup and reaches zero once all of them have loaded or were left out of the load
	 * order. It is filled in loadPackages and emptied by clearPackageGraphs.
	 */
	protected ConcurrentHashMap<String, CountDownLatch> packageLoadedStatusMap = new ConcurrentHashMap<String, CountDownLatch>();
	/**
	 * Built only when null, so it keeps every edge, while the sorting graph loses resolved ones.
	 * Here successors are a package's prerequisites and predecessors are the packages that require
	 * it.
	 */
	protected Hashtable<String, GraphNode> pkgGraphStartup;

	protected ThreadPool tp;
	// system packages, loaded before the user packages.
	protected LinkedList<String> systemPackages;
	// user packages, loaded after the system packages.
	protected LinkedList<String> userPackages;

	/**
	 * The thread count comes from a system property. A value that is not an integer, such as
	 * "four", falls back to the default, and the pool's minimum and maximum are both set to that
	 * count.
	 */
	public ParallelPackageLoader() {
		int tPoolSize = 1;
		try {
			tPoolSize = Integer
					.parseInt(System.getProperty(PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS));
		} catch (Exception e) {
			tPoolSize = Integer.parseInt(PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS);
		}

		tp = new ThreadPool(tPoolSize, tPoolSize, "Thread Pool for loading packages.");

	}

	@Override
	@SuppressWarnings("rawtypes")
	public String[] getLoadOrder(Hashtable<String, Manifest> gManifests) {
		// A fresh graph is built for sorting on every call because sortTopologically removes edges
		// from it. pkgGraphStartup is only built when it is null.
		List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
		Values gLoadable = new Values(gManifests.size());

		if (pkgGraphStartup == null) {
			pkgGraphStartup = makeGraph(gManifests, gNodesWithNoDeps);
			printLogDebugPlus("Package startup graph " + (pkgGraphStartup != null ? pkgGraphStartup.toString() : "empty"));
		}

		Hashtable<String, GraphNode> gHasPrereqs = makeGraph(gManifests, gNodesWithNoDeps);

		sortTopologically(gHasPrereqs, gManifests, gLoadable, gNodesWithNoDeps);

		// packages still waiting on prerequisites (cycles or unmet
		// requirements) are reported and disabled.
		Enumeration e = gHasPrereqs.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Manifest man = (Manifest) gManifests.get(key);
			
			GraphNode n = (GraphNode) gHasPrereqs.get(key);
			// The sort removes the successors of each resolved node, so only nodes still waiting
			// on a prerequisite go on. Nodes for required packages without a manifest have no
			// successors and are skipped too.
			String[] successors = PackageManager.getSuccessors(gHasPrereqs,n.getName());
			if(successors==null || successors.length==0)
				continue;
			 
			if (man != null) {
				if (man.isEnabled()) {
					JournalLogger.logCritical(6,
							28, key);

					Vector v = man.getRequires();
					PackageManager.getPackage(key);
					if (v != null) {
						for (int i = 0; i < v.size(); i++) {
							Manifest.Requires mr = (Manifest.Requires) v
									.elementAt(i);
							String reqPackageName = mr.getPackage();

							Manifest reqPkgManifest = (Manifest) gManifests
									.get(reqPackageName);

							// Each requirement whose manifest is missing or fails
							// properRequiredManifest records an error naming the package and its
							// trimmed version, or an empty version when none is given.
							if (!properRequiredManifest(mr, reqPkgManifest)) {
								String reqVersion = (mr.getVersion() == null) ? "" : mr.getVersion().trim();
								JournalLogger.logInfo(7,
										28, reqPackageName, reqVersion);
								man.setError("Entire package is not loaded",
										"Requires "
												+ reqPackageName
												+ " (Version "
												+ reqVersion
												+ ") "
												+ "which is not loaded or enabled");
							}
						}
					}
				}

				// if there is a cycle among the packages, disable all
				// packages
				// involved in the cycle
				man.setEnabled(false);
				// A blocked package still goes into gLoadable with its version, so it appears in
				// the load order, but disabled.
				gLoadable.put(key, man.getVersion());
				gManifests.put(key, man);
			}
		}

		// The keys of gLoadable, sorted packages and then disabled ones, are the base order that
		// is split below.
		String[] packagesInOrder = (String[]) gLoadable.getValueKeys();
		gLoadable = null;
		gHasPrereqs = null;
		gNodesWithNoDeps = null;

		LinkedList<String> s = new LinkedList<String>();
		LinkedList<String> u = new LinkedList<String>();
		boolean isValid = true;
		Manifest manifest = null;
		String[] rqdPkgNames = null;
		String rqdPkgName = null;
		int count = 0;

		for (String pkgName : packagesInOrder) {
			manifest = (Manifest) gManifests.get(pkgName);
			if (manifest.isSystemPkg()) {
				// check required packages. if any of the package isn't system
				// containered then skip pkgName and don't add to systemPackages
				isValid = true;

				rqdPkgNames = manifest.getRequiredPackageNames();

				if (rqdPkgNames != null && rqdPkgNames.length > 0) {
					count = rqdPkgNames.length;
					for (int index = 0; index < count && isValid; index++) {
						rqdPkgName = rqdPkgNames[index];
						// manifest is reused for the required package. A required package without
						// a manifest also fails, and the loop stops at the first failure. A
						// failing system package is logged and left out of both lists, so it is
						// missing from the returned order.
						manifest = (Manifest) gManifests.get(rqdPkgName);
						isValid = manifest != null && manifest.isSystemPkg();
					}

				}
				if (isValid) {
					s.add(pkgName);
				} else {
					JournalLogger.logError(61, 28, pkgName);
				}
			} else {
				u.add(pkgName);
			}
		}

		// Root and public move to the front in that order, e.g. [a, public, b, root] becomes
		// [root, public, a, b]. They are added even when the sorted list lacks them.
		s.remove(PackageManager.ROOT_PKGNAME);
		s.remove(PackageManager.PUBLIC_PKGNAME);
		s.addFirst(PackageManager.PUBLIC_PKGNAME);
		s.addFirst(PackageManager.ROOT_PKGNAME);

		// The fields are filled only when null. loadPackagesList empties them and loadPackages
		// nulls empty lists, so each load gets fresh lists.
		if (systemPackages == null) {
			systemPackages = new LinkedList<String>();
			systemPackages.addAll(s);
		}
		if (userPackages == null) {
			userPackages = new LinkedList<String>();
			userPackages.addAll(u);
		}

		// The returned order is all system packages followed by all user packages.
		s.addAll(u);
		String[] loadOrder = s.toArray(new String[0]);
		return loadOrder;
	}

	// given gManifests and a List gNodesWithNoDeps, fill the List with nodes
	// that have no dependencies and return the dependency graph of all nodes
	@Override
	public Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> gManifests,
			List<GraphNode> gNodesWithNoDeps) {

		// The required package's node records the requiring package as a predecessor, and the
		// requiring node records the required package as a successor, so successors are
		// prerequisites. A required package absent from gManifests gets a node with version "1.0".
		// It is never added to gNodesWithNoDeps because it is not a key there.
		Hashtable<String, GraphNode> hasPrereqs = new Hashtable<String, GraphNode>(gManifests.size());
		Enumeration<String> en = gManifests.keys();

		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Manifest manifest = gManifests.get(key);
			Vector pr = manifest.getRequires();
			int noOfSucessors = (pr == null) ? 0 : pr.size();

			GraphNode n;
			GraphNode current = hasPrereqs.get(key);
			String version;

			// The node may already exist, created earlier as a requirement of another key.
			if (current == null) {
				current = new GraphNode(key, manifest.getVersion());
				hasPrereqs.put(key, current);
			}

			// Only packages whose manifest lists no requirements seed the sort. This appends to
			// the caller's list, so entries from earlier calls with the same list stay in it.
			if (noOfSucessors == 0) {
				gNodesWithNoDeps.add(current);
			}

			if (pr != null) { // manifest with prereq's
				for (int j = 0; j < noOfSucessors; j++) {
					Manifest.Requires mr = (Manifest.Requires) pr.elementAt(j);
					String pkg = mr.getPackage();
					version = "1.0"; // default for packages not in the list
					if (gManifests.containsKey(pkg)) { // required pkg is in
														// current list
						version = gManifests.get(pkg).getVersion();
					}
					n = hasPrereqs.get(pkg);
					if (n == null) {
						n = new GraphNode(pkg, version);
						hasPrereqs.put(pkg, n);
					}
					n.addPreDecessor(current.getName());
					current.addSuccessor(n.getName());
				}
			}
		}
		return hasPrereqs;
	}

	/**
	 * S holds names whose prerequisites are all resolved. For a name taken from S, each
	 * dependent's edge to it is removed only when its manifest exists, is enabled and its version
	 * satisfies the dependent's required version. Otherwise the dependent keeps that successor and
	 * is never queued. Sorted nodes stay in gHasPrereqs with no successors, which is how
	 * getLoadOrder tells them from blocked ones.
	 */
	@SuppressWarnings({ "rawtypes" })
	private void sortTopologically(Hashtable<String, GraphNode> gHasPrereqs, Hashtable<String, Manifest> gManifests,
			Values gLoadable, List<GraphNode> gNodesWithNoDeps) {

		LinkedList<String> sorted = new LinkedList<String>();
		Vector<String> S = new Vector<String>();
		String[] pre = null;
		String nodeName = null;

		for (int i = 0; i < gNodesWithNoDeps.size(); i++) {
			GraphNode graphNode = gNodesWithNoDeps.get(i);
			S.addElement(graphNode.getName());
		}

		while (!S.isEmpty()) {
			nodeName = S.remove(0);
			sorted.addLast(nodeName);
			pre = PackageManager.getPredecessors(gHasPrereqs, nodeName);
			if (pre == null)
				continue;
			for (String pr : pre) {
				GraphNode n = gHasPrereqs.get(pr);

				Manifest manifest = gManifests.get(pr);
				Vector requires = manifest.getRequires();

				int noOfSucessors = (requires == null) ? 0 : requires.size();

				Manifest.Requires mr = null;
				String reqVersion = null;
				if (requires != null) {
					for (int j = 0; j < noOfSucessors; j++) {
						mr = (Manifest.Requires) requires.elementAt(j);
						// reqVersion stays null when the dependent's requirements do not name
						// nodeName.
						if (nodeName.equals(mr.getPackage())) {
							reqVersion = mr.getVersion();
							break;
						}
					}
				}

				if ((gManifests.get(nodeName) != null && gManifests.get(nodeName).isEnabled())
						&& (PackageManager.checkDependencyVersion(reqVersion, gManifests.get(nodeName).getVersion())))
				{
					n.removeSuccessor(nodeName);
					n = gHasPrereqs.get(nodeName);
					n.removePredecessor(pr);
				}

				String[] succ = PackageManager.getSuccessors(gHasPrereqs, pr);
				// A dependent with no prerequisites left is queued; S.contains only stops
				// duplicates that are still waiting in S.
				if (succ == null || succ.length == 0) {
					if (!S.contains(pr)) {
						S.addElement(pr);
					}
				}
			}
		}

		Iterator<String> iter = sorted.iterator();
		while (iter.hasNext()) {
			nodeName = iter.next();
			GraphNode node = gHasPrereqs.get(nodeName);
			// Versions come from the graph nodes, which carry each manifest's version.
			gLoadable.put(nodeName, node.getVersion());
		}
	}

	@Override
	public void loadPackages(Hashtable<String, Manifest> gManifests, boolean isSafeBoot, boolean offline) {

		@SuppressWarnings("unused")
		long startTime = System.currentTimeMillis();

		// Lists emptied by a previous load are set to null so getLoadOrder refills them.
		if (systemPackages != null && systemPackages.isEmpty()) {
			systemPackages = null;
		}
		if (userPackages != null && userPackages.isEmpty()) {
			userPackages = null;
		}

		// resetting graph and latch maps
		clearPackageGraphs();

		printLogDebugPlus("Clearing package loaded status map and package startup graph before loading packages.");		

		// Because the graphs were just cleared, this call also rebuilds pkgGraphStartup before the
		// latches are created from it.
		String[] loadOrder = getLoadOrder(gManifests);

		printLogDebugPlus("package load order " + Arrays.toString(loadOrder));

		// one latch per enabled package with prerequisites, counted down as each prerequisite loads
		for (String pkg : loadOrder) {
			// Counts come from the startup graph, which keeps every listed requirement, including
			// ones without a manifest. For example, a package requiring a and b gets a latch of 2.
			String[] successors = PackageManager.getSuccessors(pkgGraphStartup, pkg);
			if (gManifests.get(pkg) != null && gManifests.get(pkg).isEnabled() && successors != null
					&& successors.length > 0) {
				if (packageLoadedStatusMap.get(pkg) == null) {
					packageLoadedStatusMap.put(pkg, new CountDownLatch(successors.length));
				}
			}
		}
		// packages left out of the load order never load, so release the latches waiting on them
		List<String> loadOrderList = Arrays.asList(loadOrder);
		for (String pkg : pkgGraphStartup.keySet()) {
			// This also covers required packages with no manifest, which are graph nodes but never
			// in the order. Without it, their dependents would wait forever.
			if (!loadOrderList.contains(pkg)) {
				countDown(pkg);
			}
		}
		printLogDebugPlus("printing packageLoadedStatusMap---");
		packageLoadedStatusMap.forEach((key,value)->printLogDebugPlus("packageName "+ key + " latchCount "+ (value != null ? value.getCount() : "empty")));		

		// Safe boot loads only root and admin on this thread, so the latches are never awaited.
		if (isSafeBoot) {
			PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);
			PackageManager.loadPackage(PackageManager.ADMIN_PKGNAME, false, false);
		} else {
			loadPackagesParallely();
		}

		long endTime = System.currentTimeMillis();
		// Startup and admin services run only when not offline, after the loading step returns.
		if (!offline) {
			PackageManager.runStartupServices();
			PackageManager.runAdminServices(loadOrder);
		}

		// Resetting graph and latch maps
		clearPackageGraphs();
	}

	private void clearPackageGraphs() {
		// Nulling the graph makes the next getLoadOrder rebuild it.
		pkgGraphStartup = null;
		packageLoadedStatusMap.clear();
	}

	private void loadPackagesParallely() {

		// the root and public packages are loaded first, outside the pool.
		systemPackages.remove(PackageManager.ROOT_PKGNAME);
		PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);
		countDown(PackageManager.ROOT_PKGNAME);

		systemPackages.remove(PackageManager.PUBLIC_PKGNAME);
		PackageManager.loadPackage(PackageManager.PUBLIC_PKGNAME, false, false);
		countDown(PackageManager.PUBLIC_PKGNAME);

		// The system list is dispatched and the pool waited on before the user list is started.
		loadPackagesList(systemPackages);
		tp.waitIdle();

		loadPackagesList(userPackages);
		tp.waitIdle();
		tp.releaseAll();
	}

	private void countDown(String pkgName) {

		CountDownLatch latch = null;

		// Lowers by one the latch of each package that requires pkgName in the startup graph, e.g.
		// if b and c both require a, countDown(a) lowers both latches. Packages without a latch,
		// such as disabled ones or those without prerequisites, are skipped.
		String preds[] = PackageManager.getPredecessors(pkgGraphStartup, pkgName);

		if (preds != null && preds.length > 0) {
			for (String pred : preds) {
				latch = packageLoadedStatusMap.get(pred);
				if (latch != null) {
					latch.countDown();
				}
			}
		}
	}

	/**
	 * Consumes the list from the front, leaving it empty. Dispatch is sequential: the calling
	 * thread blocks on a package's latch before dispatching it, so a package still waiting holds
	 * back every package after it. Packages with no prerequisites or no latch go straight to the
	 * pool.
	 */
	private void loadPackagesList(LinkedList<String> pkgsToLoad) {
		Runnable task = null;
		CountDownLatch latch = null;

		while (!pkgsToLoad.isEmpty()) {
			String pkg = pkgsToLoad.removeFirst();

			String[] successors = PackageManager.getSuccessors(pkgGraphStartup, pkg);
			if (successors == null || successors.length == 0) {
				task = createTask(pkg);
				tp.getThread().runTarget(task);
				continue;
			}

			// wait until all prerequisites of pkg are loaded
			latch = packageLoadedStatusMap.get(pkg);
			if (latch != null) {
				while (true) {
					try {
						// An interrupt is ignored and the wait restarts, so the package is
						// dispatched only once the latch reaches zero.
						latch.await();
						break;
					} catch (InterruptedException e) {
					}
				}
			}
			task = createTask(pkg);
			tp.getThread().runTarget(task);
		}

	}

	private Runnable createTask(String packageName) {
		return new Runnable() {

			@Override
			public void run() {
				PackageManager.loadPackage(packageName, false, false);
				// Counting down after the load, on the pool thread, is what frees dependents
				// blocked in loadPackagesList.
				countDown(packageName);
			}
		};
	}
	
	/**
	 * Method to print the log message only if the log level is above the DEBUG(PLUS) level.
	 * @param msg the message to log
	 */
	private static void printLogDebugPlus (String msg) {
		JournalLogger.logDebugPlus (9999, 28, "Parallel Package Loader: " + msg);
	}
}
