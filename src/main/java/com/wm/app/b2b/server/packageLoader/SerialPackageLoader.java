/*
 * Computes a load order with a recursive, count-based topological sort, then loads the packages
 * one after another on the calling thread. makeGraph gives each node a count of its listed
 * requirements. It links a node as a predecessor only of required packages that are present,
 * enabled and version-compatible. sortTopologically places a node once its count is zero and
 * lowers the counts of the packages requiring it. Nodes whose counts never reach zero stay in the
 * graph and are disabled, and the final order puts system packages before user packages.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SerialPackageLoader extends AbstractPackageLoader {
	
	@Override
	@SuppressWarnings("rawtypes")
	public String[] getLoadOrder(Hashtable<String, Manifest> gManifests) {
		List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
		Values gLoadable = new Values(gManifests.size());

		Hashtable<String, GraphNode> gHasPrereqs = makeGraph(gManifests, gNodesWithNoDeps);

		// Sorting starts at the root package, so it and the packages it unblocks are placed in
		// gLoadable before any others.
		GraphNode wmRootNode = gHasPrereqs.get(PackageManager.ROOT_PKGNAME);
		if (wmRootNode != null) {
		sortTopologically(gHasPrereqs, wmRootNode, gLoadable);
		gNodesWithNoDeps.remove(wmRootNode);				
		}

		// sort topologically
		Iterator<GraphNode> iter = gNodesWithNoDeps.iterator();

		while (iter.hasNext()) {
			GraphNode node = (GraphNode) iter.next();

			sortTopologically(gHasPrereqs, node, gLoadable);
		}

		// Every node still in the graph is tried. Those with a zero count are placed and removed,
		// and the rest stay.
		Enumeration<GraphNode> en = gHasPrereqs.elements();

		while (en.hasMoreElements()) {
			GraphNode node = (GraphNode) en.nextElement();
			if (node != null) {
				sortTopologically(gHasPrereqs, node, gLoadable);
			}
		}

		// packages left in the graph could not be sorted; they are
		// reported and disabled.
		Enumeration e = gHasPrereqs.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// A node left here has a nonzero count, so its manifest lists requirements and v is
			// not null. Every graph key is also a gManifests key, so man is found.
			Manifest man = (Manifest) gManifests.get(key);

			if (man.isEnabled()) {
				JournalLogger.logCritical(6, 28, key);

				Vector v = man.getRequires();
				PackageManager.getPackage(key);
					for (int i = 0; i < v.size(); i++) {
						Manifest.Requires mr = (Manifest.Requires) v.elementAt(i);
						
						String reqPackageName = mr.getPackage();
						
						Manifest reqPkgManifest = (Manifest) gManifests.get(reqPackageName);
						
						
						// The required version is trimmed, or empty when none is given.
						if((!properRequiredManifest(mr, reqPkgManifest))){
							String reqVersion = (mr.getVersion() == null) ? "" : mr.getVersion().trim();
							JournalLogger.logInfo(7, 28, reqPackageName,reqVersion);
							man.setError("Entire package is not loaded", "Requires "+reqPackageName+" (Version "+reqVersion+") " +
									"which is not loaded or enabled");
						}
					}
			}

			// if there is a cycle among the packages, disable all packages
			// involved in the cycle
			man.setEnabled(false);
			// Disabled packages still go into gLoadable, so they appear in the returned order.
			gLoadable.put(key, man.getVersion());
			gManifests.put(key, man);
		}		
		String[] packagesInOrder = (String[])gLoadable.getValueKeys();
		gLoadable = null;
		gHasPrereqs = null;
		gNodesWithNoDeps = null;

		Vector<String> s = new Vector<String>();
    	Vector<String> u = new Vector<String>();		
		Manifest m = null;
		// Unlike the parallel loader, nothing here reorders root and public or checks system
		// requirements. System packages only stay ahead of user packages.
		for (String pkgName : packagesInOrder) {
			m = (Manifest) gManifests.get(pkgName);
			if (m.isSystemPkg()) {
				s.add(pkgName);
			} else {
				u.add(pkgName);
			}
		}
		s.addAll(u);	
		
		String[] loadOrder = s.toArray(new String[0]);
		return loadOrder;
	}	
	
	//builds the dependency graph from gManifests; nodes without dependencies are collected in a new local list, not in the given one
	@Override
	public Hashtable<String,GraphNode> makeGraph(Hashtable<String, Manifest> gManifests, List<GraphNode> gNodesWithNoDeps) {

		gNodesWithNoDeps = new LinkedList<GraphNode>();

		Hashtable<String,GraphNode> hasPrereqs = new Hashtable<String,GraphNode>(gManifests.size());
		Enumeration<String> en = gManifests.keys();

		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			Manifest manifest = (Manifest) gManifests.get(key);
			Vector pr = manifest.getRequires();		
			
			int noOfSucessors = (pr == null) ? 0 : pr.size();
			
			GraphNode n;
			GraphNode current = (GraphNode) hasPrereqs.get(key);
			
			if (current == null) {
				// The count includes every listed requirement, even ones without a manifest,
				// disabled or with a version mismatch. Only matched edges can lower it, so such
				// packages stay blocked.
				current = new GraphNode(key, manifest.getVersion(), noOfSucessors);
				hasPrereqs.put(key, current);
			} else {
				// A node created earlier as another package's requirement gets its real count
				// here.
				current.setCount(noOfSucessors);
			}
			
			if (noOfSucessors == 0) {
				gNodesWithNoDeps.add(current);
			}
			
			if (pr != null) { // manifest with prereq's
				for (int j = 0; j < noOfSucessors; j++) {
					Manifest.Requires mr = (Manifest.Requires) pr.elementAt(j);
					String pkg = mr.getPackage();
					
					if (gManifests.containsKey(pkg)) { // required pkg is in
														// current list
						n = (GraphNode) hasPrereqs.get(pkg);
						if (n == null) {
							n = new GraphNode(pkg, ((Manifest) gManifests.get(pkg)).getVersion());
							hasPrereqs.put(pkg, n);
						}
						
                        String req = mr.getVersion();
                        if (req != null) {
                        	req = req.trim();
                        }                        
                        
                        boolean match ;
                        // A missing or blank required version matches any version.
                        if (req != null && req.length() > 0) {    
                            match = PackageManager.checkDependencyVersion(req, n.getVersion());
                        } else {
                        	match = true;
                        }  
                        
                        if (match) {
							Manifest m = gManifests.get(mr.getPackage());
							if (m != null && m.isEnabled()) { //required package must be enabled.
								n.addPreDecessor(current.getName());
							}
						}
					}
				}
			}
		}
		return hasPrereqs;
	}	
	
	/**
	 * A node with a count above zero is left alone. For example, if b requires only a, b starts at
	 * 1; placing a lowers b to 0, and the recursive call places b right after a.
	 */
	private void sortTopologically(Hashtable<String, GraphNode>gHasPrereqs, GraphNode node, Values gLoadable) {

		if (node.getCount() == 0) {
			gHasPrereqs.remove(node.getName());
			// load pkg
			gLoadable.put(node.getName(), node.getVersion()); // have all the pre
														// requisite packages
														// in the
														// loadedPackages list
														// as the pre requisite
														// list is empty

			List<String> preDecessorList = node.getPredecessorList();
			if (preDecessorList != null) {
				Iterator<String> iter = preDecessorList.iterator();
				while (iter.hasNext()) {
					GraphNode n = (GraphNode) gHasPrereqs.get((String) iter.next());
					if (n != null) {
						n.decreaseCount();
						this.sortTopologically(gHasPrereqs, n, gLoadable);
					}
				}
			}
			// Clearing the list stops a later call on the same node object from lowering counts a
			// second time.
			node.setPredecessorList(null);

			node = null;
		}

	}
	
	@Override
	public void loadPackages(Hashtable<String, Manifest> gManifests,
			boolean isSafeBoot, boolean offline) {
		
		long startTime = System.currentTimeMillis();
		String[] packages = getLoadOrder(gManifests);
		if (isSafeBoot) {
				// Safe boot loads only the first package of the order and the admin package.
				// Otherwise every package in the order, disabled ones included, is passed to
				// loadPackage in turn.
				PackageManager.loadPackage(packages[0], false,false);
				PackageManager.loadPackage(PackageManager.ADMIN_PKGNAME, false,false);
			
		} else {
			for (int i = 0; i < packages.length; i++) {
				PackageManager.loadPackage(packages[i],false,false);
			}
		}

		long endTime = System.currentTimeMillis();
		// Startup and admin services run only when not offline.
		if (!offline) {
			PackageManager.runStartupServices();
			PackageManager.runAdminServices(packages);
		}
	}
}
