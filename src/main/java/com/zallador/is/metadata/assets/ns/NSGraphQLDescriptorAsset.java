/*
 * Lists the services and document types that a GraphQL descriptor node refers to, as assets. Every
 * constructor simply forwards to NSNodeAsset. Both lists come back empty when the wrapped node is
 * not an NSGraphQLDescriptor, which includes an asset built from a name alone, since that has no
 * node.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.graphql.NSGraphQLDescriptor;
import com.zallador.is.graphql.NSGraphQLRef;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;

import java.util.ArrayList;
import java.util.List;

public class NSGraphQLDescriptorAsset extends NSNodeAsset {

	public NSGraphQLDescriptorAsset(NSName nodeName, Package pkg) {
		super(nodeName, pkg);
	}

	public NSGraphQLDescriptorAsset(NSNode node, NSName nsName, Package pkg, String name,
			String displayName) {
		super(node, nsName, pkg, name, displayName);
	}

	public NSGraphQLDescriptorAsset(NSNode node, Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
	}

	public NSGraphQLDescriptorAsset(NSNode node, Package pkg, String name) {
		super(node, pkg, name);
	}

	public NSGraphQLDescriptorAsset(NSNode node, Package pkg) {
		super(node, pkg);
	}

	/**
	 * Duplicates are dropped with contains, so this depends on how NSServiceAsset defines
	 * equality. Each service asset is built from the reference name alone, with no package.
	 */
	public List<NSServiceAsset> getServices() {
		List<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
		NSGraphQLDescriptor endpoint = null;
		NSNode node = getNode();
		if (node instanceof NSGraphQLDescriptor) {
			endpoint = ((NSGraphQLDescriptor) node);
		} else
			return svcAssets;

		NSReference[] svcs = NSGraphQLRef.getServices(endpoint);
		for (NSReference svc : svcs) {
			NSServiceAsset svcAsset = new NSServiceAsset(svc.getReference(), null);
			if (svcAsset != null && !svcAssets.contains(svcAsset)) {
				svcAssets.add(svcAsset);
			}
		}

		return svcAssets;
	}

	/**
	 * Each document type becomes a new NSRecord in the current namespace that carries only the
	 * referenced name, so the resulting record asset holds no loaded fields. Unlike getServices,
	 * duplicates are kept.
	 */
	public List<NSRecordAsset> getDocumentTypes() {
		List<NSRecordAsset> docAssets = new ArrayList<NSRecordAsset>();
		NSGraphQLDescriptor endpoint = null;
		NSNode node = getNode();
		if (node instanceof NSGraphQLDescriptor) {
			endpoint = ((NSGraphQLDescriptor) node);
		} else
			return docAssets;

		NSReference[] docs = NSGraphQLRef.getDocumentTypes(endpoint);
		for (NSReference doc : docs) {
			NSRecord nsrec = new NSRecord(Namespace.current());
			nsrec.setNSName(doc.getReference());
			NSRecordAsset doctypeAsset = new NSRecordAsset(nsrec, null);
			docAssets.add(doctypeAsset);
		}

		return docAssets;
	}

	@Override
	public AssetType getType() {
		return AssetType.GRAPHQL_ENDPOINT;
	}

}
