/*
 * Builds flow service objects in memory: a flow service shell with its root and signature, and
 * single flow steps (sequence, invoke, map, branch, retry, exit) plus the set, delete and copy
 * operations that go inside a map. Callers assemble a tree by adding steps to a parent with
 * addNode, as getSSLFlowBranch does: a branch holds an invoke whose input map holds two copy
 * links, beside an empty labelled map. It also derives a specification from an existing flow
 * service's signature and makes interfaces, records and record references tied to a package. No
 * state is shared between calls, and every factory returns a new object except getFlowSvcImpl when
 * reuse is requested.
 */
package com.wm.app.b2b.ws.codegen;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

/**
 * Utility class to create a flow structure for a Flow Service
 */
public class FlowGenUtil {
	
	public static final String FAILURE = "FAILURE";
	public static final String SUCCESS = "SUCCESS";
	public static final String DONE = "DONE";
	
	/**
	 * Passes updateIfAlreadyPresent as false, so a new FlowSvcImpl is built even when a node
	 * already exists under name.
	 */
	public static FlowSvcImpl getFlowSvcImpl(Package pkg, NSName name, NSSignature sigName, String flowSubType) throws Exception
	{	
		return getFlowSvcImpl(pkg, name, sigName, flowSubType, false);
	}
	
	public static FlowSvcImpl getFlowSvcImpl(com.wm.app.b2b.server.Package pkg, NSName name, NSSignature sigName, 
			String flowSubType, boolean updateIfAlreadyPresent) throws Exception
	{
		FlowSvcImpl fsi = null;
		// An existing node is reused only if it is a FlowSvcImpl and the caller asked for an
		// update; a node of any other type, or no node, leads to a new object, and nothing here
		// adds that object to the namespace.
		NSNode node = Namespace.current().getNode(name);
		if(node != null && (node instanceof FlowSvcImpl) && updateIfAlreadyPresent)
		{
			fsi = (FlowSvcImpl) node;
		}
		else
		{
			// A new service starts with the empty root from getFlowRoot and the given subtype,
			// while a reused one keeps its own root and subtype.
			fsi = new FlowSvcImpl(pkg, name, (Values)null);
			fsi.setServiceSigtype(4);
			fsi.setFlowRoot(FlowGenUtil.getFlowRoot());
			fsi.getServiceType().setSubtype(flowSubType);
		}
		
		// The signature is replaced on both paths, so passing a null sigName gives even a reused
		// service an empty input and output record.
		if(sigName != null) fsi.setSignature(sigName);
		else
		{
			NSSignature sig = new NSSignature(new NSRecord(Namespace.current()), new NSRecord(Namespace.current()));
			fsi.setSignature(sig);
		}
		
		return fsi;
	}
	
	public static FlowRoot getFlowRoot() throws Exception
	{
		Values vals = new Values();
		FlowRoot fr = new FlowRoot(vals);
		return fr;
	}
	
	/**
	 * The exiton value is stored under the "exit-on" key, and the step's comment is set to an
	 * empty string, as in the other step factories.
	 */
	public static FlowSequence getFlowSequence(String exiton) throws Exception
	{
		Values vals = new Values();
		vals.put("exit-on", exiton);		
		FlowSequence fs = new FlowSequence(vals);	
		fs.setComment("");
		return fs;
	}
	
	/**
	 * svcName is parsed with NSName.create, for example "pub.security:setKeyAndChain" in
	 * getSSLFlowBranch.
	 */
	public static FlowInvoke getFlowInvoke(String svcName) throws Exception
	{
		Values vals = new Values();
		FlowInvoke fi = new FlowInvoke(vals);		
		fi.setService(NSName.create(svcName));
		fi.setComment("");
		return fi;
	}
	
	public static FlowMap getFlowMap() throws Exception
	{
		Values vals = new Values();
		FlowMap fm = new FlowMap(vals);		
		fm.setComment("");
		return fm;
	}
	
	/**
	 * The value stored under "switch" is a pipeline path such as
	 * "/auth/message/serverCerts/privateKey"; the names given to child steps select the case each
	 * one handles.
	 */
	public static FlowBranch getFlowBranch(String switchVar) throws Exception
	{
		Values vals = new Values();
		vals.put("switch", switchVar);
		FlowBranch fb = new FlowBranch(vals);		
		fb.setComment("");
		return fb;
	}
	
	/**
	 * Branches on the server private key: by default invokes pub.security:setKeyAndChain
	 * with the key and certificate chain, and does nothing when the key is null.
	 */
	public static FlowBranch getSSLFlowBranch() throws Exception 
	{
		// The input map holds two links from four-segment paths to single-name targets: privateKey
		// to privKeyFile, and certChain to certFiles, where the second link differs only in the
		// last from-dimension and the target dimension.
		FlowBranch fb = FlowGenUtil.getFlowBranch("/auth/message/serverCerts/privateKey");
		
		FlowInvoke fi= FlowGenUtil.getFlowInvoke("pub.security:setKeyAndChain");
		// Naming the invoke "$default" makes it the case taken for any non-null key.
		fi.setName("$default");
		FlowMap fm=FlowGenUtil.getFlowMap();
		FlowMapCopy fmc =FlowGenUtil.getFlowMapCopy(	
				new String[]{"auth","message","serverCerts","privateKey"},
				new int[]{2,2,2,1},
				new int[]{0,0,0,0},
				new String[]{"privKeyFile"},
				new int[]{1},
				new int[]{0});
		fm.addNode(fmc);		
		fmc =FlowGenUtil.getFlowMapCopy(
				new String[]{"auth","message","serverCerts","certChain"},
				new int[]{2,2,2,1},
				new int[]{0,0,0,1},
				new String[]{"certFiles"},
				new int[]{1},
				new int[]{1});					
		fm.addNode(fmc);				
		
		fi.setInputMap(fm);		
		
		fb.addNode(fi);
		
		// fm now points to a new, empty map; the first map is already held by the invoke as its
		// input map.
		fm=FlowGenUtil.getFlowMap();
		fm.setName("$null");
		
		fb.addNode(fm);		
		
		return fb;
	}
	
	/**
	 * Both values are kept as strings, under "count" and "repeat-on".
	 */
	public static FlowRetry getFlowRetry(String count, String loopon) throws Exception
	{
		Values vals = new Values();
		vals.put("count", count);		
		vals.put("repeat-on", loopon);		
		FlowRetry fr = new FlowRetry(vals);
		fr.setComment("");
		return fr;
	}
	
	public static FlowExit getFlowExit(String exitFrom, String signal) throws Exception
	{
		Values vals = new Values();
		vals.put("from", exitFrom);		
		vals.put("signal", signal);		
		FlowExit fe = new FlowExit(vals);
		fe.setComment("");
		return fe;
	}
	
	/**
	 * Overwrite is on and variables are off, so inputData is set as a literal value on the named
	 * field.
	 */
	public static FlowMapSet getFlowMapSet(String name, int type, int dim, Object inputData) throws Exception
	{
		FlowMapSet ms = new FlowMapSet(new Values());
		ms.setOverwrite(true);
		ms.setVariables(false);
		ms.setName("Setter");
		ms.setField(name, type, dim);
		ms.setInput(inputData);
		return ms;
	}
	
	/**
	 * The three arrays run in parallel and describe one field path.
	 */
	public static FlowMapSet getFlowMapSet(String [] names, int[] types, int[] dims, Object inputData) throws Exception
	{
		FlowMapSet ms = new FlowMapSet(new Values());
		ms.setOverwrite(true);
		ms.setVariables(false);
		ms.setName("Setter");
		ms.setField(names, types, dims);
		ms.setInput(inputData);
		return ms;
	}
	
	/**
	 * Both delete overloads name the step "Dropper"; the array form takes parallel path arrays.
	 */
	public static FlowMapDelete getFlowMapDelete(String name, int type, int dim) throws Exception
	{
		FlowMapDelete md = new FlowMapDelete(new Values());
		md.setField(name, type, dim);
		md.setName("Dropper");
		return md;
	}
	
	public static FlowMapDelete getFlowMapDelete(String[] name, int[] type, int[] dim) throws Exception
	{
		FlowMapDelete md = new FlowMapDelete(new Values());
		md.setField(name, type, dim);
		md.setName("Dropper");
		return md;
	}
	
	/**
	 * All copy overloads build a link named "Link" from a null Values object, and differ only in
	 * whether they also take path arrays, array indices or record reference names.
	 */
	public static FlowMapCopy getFlowMapCopy(String fromName, int fromType, int fromDim, String toName, int toType, int toDim) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromName, fromType, fromDim);
		fmc.setMapTo(toName, toType, toDim);
		return fmc;
	}
	
	public static FlowMapCopy getFlowMapCopy(String fromName, int fromType, int fromDim, NSName fromReferenceName, String toName, int toType, int toDim, NSName toReferenceName) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromName, fromType, fromDim, fromReferenceName);
		fmc.setMapTo(toName, toType, toDim, toReferenceName);
		return fmc;
	}
	
	/**
	 * Arrays run in parallel, one entry per path segment; in getSSLFlowBranch the source has four
	 * segments and the target has one.
	 */
	public static FlowMapCopy getFlowMapCopy(String[] fromNames, 
			 								 int[] fromTypes, 
			 								 int[] fromDims,
			 								 String[] toNames,
			 								 int[] toTypes, 
			 								 int[] toDims ) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromNames, fromTypes, fromDims);
		fmc.setMapTo(toNames, toTypes, toDims);
		return fmc;
	}
	
	public static FlowMapCopy getFlowMapCopy(String[] fromNames, 
			 								 int[] fromTypes, 
			 								 int[] fromDims,
			 								 NSName[] fromReferenceNames,
			 								 String[] toNames,
			 								 int[] toTypes, 
			 								 int[] toDims,
			 								 NSName[] toReferenceNames ) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromNames, fromTypes, fromDims, fromReferenceNames);
		fmc.setMapTo(toNames, toTypes, toDims, toReferenceNames);
		return fmc;
	}
	
	/**
	 * The index arrays pick an element at each segment, next to the type and dimension of that
	 * segment.
	 */
	public static FlowMapCopy getFlowMapCopy(String[] fromNames,
			 								 int[] fromArrayIndices,
			 								 int[] fromTypes, 
			 								 int[] fromDims,
			 								 String[] toNames,
			 								 int[] toArrayIndices,
			 								 int[] toTypes, 
			 								 int[] toDims ) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromNames, fromArrayIndices, fromTypes, fromDims);
		fmc.setMapTo(toNames, toArrayIndices, toTypes, toDims);
		return fmc;
	}
	
	public static FlowMapCopy getFlowMapCopy(String[] fromNames,
			 								 int[] fromArrayIndices,
			 								 int[] fromTypes, 
			 								 int[] fromDims,
			 								 NSName[] fromReferenceNames,
			 								 String[] toNames,
			 								 int[] toArrayIndices,
			 								 int[] toTypes, 
			 								 int[] toDims,
			 								 NSName[] toReferenceNames ) throws Exception
	{
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("Link");
		fmc.setMapFrom(fromNames, fromArrayIndices, fromTypes, fromDims, fromReferenceNames);
		fmc.setMapTo(toNames, toArrayIndices, toTypes, toDims, toReferenceNames);
		return fmc;
	}
	
	
	/**
	 * Looks up the source node with wm.server.ns:getNode, reading the "node" result back from the
	 * same Values; the source must be a flow service, since any other node type fails the cast,
	 * and a missing node fails at getSignature.
	 */
	public static SpecService genSvcSpcFrmSvc(NSName sourceSrvcName, Package pkg, NSName specName) throws Exception
	{
		Values val = new Values();
		val.put("name",sourceSrvcName);		
		Service.doInvoke(NSName.create("wm.server.ns:getNode"), val);
		Object nodeObj = val.get("node");
		FlowSvcImpl fsi = (FlowSvcImpl) nodeObj;
		NSSignature nssig = fsi.getSignature();
		// The new specification gets the source's signature and the same sigtype that
		// getFlowSvcImpl gives new flow services.
		SpecService svcSpec = SpecService.create(pkg,specName,new Values());
		svcSpec.setServiceSigtype(4);
		svcSpec.setSignature(nssig);
		return svcSpec;
	}
	
	public static Interface getInterface(NSName name, Package pkg) throws Exception
	{
		// The cast makes this call pick the NSPackage overload instead of calling itself again.
		return getInterface(name,(NSPackage)pkg);
	}
	
	public static Interface getInterface(NSName name, NSPackage pkg) throws Exception
	{
		Interface ifc =  new Interface(name);
		ifc.setPackage(pkg);
		return ifc;
	}
	
	public static NSRecord getNSRecord(String name,NSPackage pkg) throws Exception
	{
		// The record is built empty, then given its package and a name parsed from the string.
		NSRecord nsr = new NSRecord(Namespace.current(),null,0);
		nsr.setPackage(pkg);
		nsr.setNSName(NSName.create(name));
		return nsr;
	}
	
	public static NSRecordRef getNSRecordRef(NSRecord nsr) throws Exception
	{
		NSRecordRef nsrr = new NSRecordRef(Namespace.current(), null, nsr, 0);
		return nsrr;
	}
}
