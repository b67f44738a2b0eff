/*
 * Finds and renames the document references in a service's signature, building on RecordRef.
 * getReferencedRecords returns either one reference to the service's specification or the
 * references of the input and output records, with each path rebuilt as a signature path through
 * ServicePathInfo. changeSigReferences takes such paths, resolves each against the service, builds
 * a search Item whose body depends on the path's first segment, rewrites matching names and nulls
 * every path it changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Input;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.Output;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Collection;

public class ServiceRef {

    public static NSReference[] getReferencedRecords(NSService svc) {

		// A specification stands for the whole signature, so only its reference is returned and
		// neither record is scanned; the path carries index -1 and no inner path.
		if (svc.getSpecification() != null) {
			NSReference[] refs = new NSReference[1];
			refs[0] = new NSReference(svc.getSpecification(), ServicePathInfo.current().createPath("signature", -1, null));

			return refs;
		}

		NSSignature sig = svc.getSignature();

		if (sig == null) {
			return NSReference.REFERENCE_NONE;
		} 

		// Both sides start as the shared empty constant, so a missing input or output contributes
		// nothing.
		NSReference[] in = NSReference.REFERENCE_NONE;
		NSReference[] out= NSReference.REFERENCE_NONE;

		if (sig.getInput() != null) {
			in = RecordRef.getReferencedRecords(sig.getInput());
		}

		if (sig.getOutput() != null) {
			out = RecordRef.getReferencedRecords(sig.getOutput());
		}

		// Input references come first, then output references; for example, 2 inputs and 1 output
		// give 3 entries, with the output at index 2.
		NSReference[] refs = new NSReference[in.length + out.length];

		for (int i = 0; i < in.length; i++) {
			// Index 1 marks the input side and 2 the output side; changeSigReferences reads this
			// index back from the parsed path to choose Input or Output.
			String path = ServicePathInfo.current().createPath("signature", 1, in[i].getPath());
			refs[i] = new NSReference(in[i].getReference(), path);
		}
		for (int i = 0; i < out.length; i++) {
			String path = ServicePathInfo.current().createPath("signature", 2, out[i].getPath());
			refs[in.length + i] = new NSReference(out[i].getReference(), path);
		}

		return refs;
	}

	/*
	 * contract: any entry in path that has been modified, will be changed to null.
	 * * so that we avoid changing the actual referenced node more than once
	 */
	static boolean changeSigReferences(NSService svc,
									   String[] paths,
									   NSName oldRef,
									   NSName newRef,
									   Collection<Item> items,
									   boolean isRefactor) {
        boolean changed = false;

		for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
			Object node = ServicePathInfo.current().get(svc, path);

            Item item = null;
            
            // The Item body follows the first path segment: signature with index 1 gives Input,
            // any other signature index gives Output, and invoke gives FlowBody. A parse failure
            // returns false at once, and changes made for earlier paths stay in place.
            if (node != null) {
                try {
                    ServicePathInfo.ServicePathItem[] servicePathItems = 
                        ServicePathInfo.current().parsePath(path);

                    String type = servicePathItems[0].getType();
                    int index = servicePathItems[0].getIndex();

                    if ("signature".equals(type)) {
                        if (1 == index) {
                            item = new Item(new Input(), path);
                        } else {
                            item = new Item(new Output(), path);
                        }
                    } else if ("invoke".equals(type)) {
                        item = new Item(new FlowBody(), path);
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            
			if (node instanceof NSRecordRef) {
                NSRecordRef recordref = (NSRecordRef) node;
                
                // In refactor mode a record reference is matched by its own name and reported
                // either way; otherwise it is matched by target name, and a mismatch is skipped
                // with no Item.
                if (isRefactor) {
                    if (oldRef.getFullName().equals(recordref.getName())) {
                        recordref.setName(newRef.getFullName());
                        changed = true;
                        item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                        items.add(item);
                        paths[i] = null;
                    } else {
                        item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                        JournalLogger.logError(8,
                                               160,
                                               svc.getNSName().getFullName(),
                                               paths[i]);
                        items.add(item);
                    }
                } else {
                    if (oldRef.equals(recordref.getTargetName())){
                        recordref.setTargetName(newRef);
                        changed = true;
                        item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK ));
                        items.add(item);
                        paths[i] = null;
                    }
                }
			} else if (node instanceof NSRecord) {
				NSRecord record = (NSRecord) node;
                if (oldRef.getFullName().equals(record.getName())) {
                    record.setName(newRef.getFullName());
                    changed = true;
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);
                    paths[i] = null;
                } else {
                    item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                    items.add(item);
                    JournalLogger.logError(8,
                                           160,
                                           svc.getNSName().getFullName(),
                                           paths[i]);
                }

                // JSON properties are checked whether or not the name matched, and they can set
                // changed on their own.
                if (RecordRef.changeJSONRefs(oldRef, newRef, record)) {
                    changed = true;
                }
            } else if (node instanceof NSField) {
				NSField field = (NSField) node;
                if (oldRef.getFullName().equals(field.getName())) {
                    field.setName(newRef.getFullName());
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);
                    paths[i] = null;
                    changed = true;
                } else {
                    item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED));
                    items.add(item);
                    JournalLogger.logError(8,
                                           160,
                                           svc.getNSName().getFullName(),
                                           paths[i]);
                }
                    
                if (RecordRef.changeJSONRefs(oldRef, newRef, field)) {
                    changed = true;
                }
                
                // As in RecordRef, a proxy simple type with no namespace has its owner renamed
                // when it equals the old reference.
                ContentType cType = field.getContentType();
                if (cType == null) {
                    continue;
                } else if (cType.getType() != 1) {
                    continue;
                }
                SimpleType sType = (SimpleType) cType;
                if (!sType.isProxy()) {
                    continue;
                }
                QName qname = field.getSchemaTypeName();
                if (qname == null) {
                    continue;
                }
                Name name = qname.getNamespaceName();
                if (name == null && oldRef.equals(sType.getTargetOwnerName())) {
                    // With no namespace, a proxy owner equal to the old name is set to the new
                    // name, and the path is not nulled.
                    sType.setTargetOwnerName(newRef);
                    changed = true;
                }
            } else if (node instanceof NSName) {
				svc.setSpecification(newRef);
                changed = true;
                paths[i] = null;
			}
		}
        return changed;
	}
}
