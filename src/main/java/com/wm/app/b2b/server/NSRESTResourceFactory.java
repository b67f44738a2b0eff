package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.util.RESTV2ResourceHelper;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.util.Values;

public class NSRESTResourceFactory implements NodeFactory {

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {

		// A null definition yields no node at all, so callers must handle a null return.
		if (nodeDef == null) {
			return null;
		}

		Namespace ns = Namespace.current();

		NSRESTResource nsNode = NSRESTResource.create(ns, nodeDef);

		nsNode.setPackage(pkg);
		nsNode.setNSName(name);

        // Any originUri value, even an empty string, marks the resource as swagger-first and skips
        // doc type generation.
        boolean isSwaggerFirst = IDataUtil.getString(nodeDef.getCursor(), "originUri") != null;

        // An existing assocdoctypename is left unchanged.
        //
        // When a REST V2 resource has no assocdoctypename parameter value
        // defined for it, set the assocdoctypename parameter to a new docType
        // name, for the associated IS doctype that can be used to track
        // information about the REST V2 resource in filestore.

        // create folder structure and doc type for resources that are not swagger-first
        if ((IDataUtil.getString( nodeDef.getCursor(), "assocdoctypename" ) == null) && !isSwaggerFirst){


			String assocDocTypeName;
			try {
				// The doc type name is the resource's doc type folder plus its node name, joined
				// by a colon.
				assocDocTypeName = nsNode.getDocTypeFolderName() + ":" + nsNode.getNSName().getNodeName().toString();
				IDataUtil.put( nodeDef.getCursor(), "assocdoctypename", assocDocTypeName );

				// create the folder structure if necessary
				RESTV2ResourceHelper.createFolderStructure(ns, nsNode, (Package) nsNode.getPackage());

				// create document type with fields
				RESTV2ResourceHelper.createAssociateDocType(ns, nsNode, pkg, assocDocTypeName, false);

				// The updated definition is written back so the new assocdoctypename survives the
				// next load and this branch is not taken again.
				pkg.getStore().addToNode(nsNode.getNSName(), "node.ndf", nodeDef);
			} catch (Exception e) {
				// Any failure is only logged; the node is still returned, possibly with
				// assocdoctypename already set in memory but not saved.
				Server.logError(e);
			}
        }

		return nsNode;
	}

}
