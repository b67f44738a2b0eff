package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.streamprocessing.operations.CollectConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/*
 	This Collector is used in order to add some IData Document to a List<IData> result type.
*/
public class ProcessedResultCollector implements Collector<IData, List<IData>, List<IData>> {

	String _sortKey = null;
	boolean _distinctEnabled = false;
	String _distinctKey = null;
    Collect _collectOp = null;
    String _streamName = null;

	public static ProcessedResultCollector toProcessedResultCollector() {
		return new ProcessedResultCollector();
	}
	
	public static ProcessedResultCollector toProcessedResultCollector(Collect collectOp, String streamName) {
		return new ProcessedResultCollector(collectOp, streamName);
	}
	
	public ProcessedResultCollector() {
	}
	
	public ProcessedResultCollector(Collect collectOp, String streamName) {
		_collectOp = collectOp;
		_streamName = streamName;
	}

	@Override
	public Supplier<List<IData>> supplier() {
		return ArrayList<IData> :: new;
	}

	@Override
	public BiConsumer<List<IData>, IData> accumulator() {
		
        // Retain FIRST and LAST rely on the list holding earlier results, so order matters; a
        // parallel stream combines partial lists by applying the same retain policy.
        return (resultList, event) -> {
        	if (event == null) {
        		return;
        	}
        	
        	String key = getFieldStringValue(_streamName+"/key", event);
        	// resultList : holds list of the IData
        	
        	// check if constant retainPolicy ALL is set
        	CollectConfig.Retain retainPolicy = _collectOp.getRetainPolicy();
            if(retainPolicy != CollectConfig.Retain.ALL) {
                // Linear search per event, so collecting n events costs O(n²) when the retain
                // policy is not ALL.
                int dupIndex = findKeyIndex(resultList, key);
                switch (retainPolicy) {
                    case FIRST:
                        // check if first entry of this key already was collected   
                        if (dupIndex > -1) // -1 means not found
                            return;
                        break;
                    // Removing, then appending below, moves the latest document for the key to the
                    // end of the list.
                    case LAST:
                        // check if there is already a document in the result list for the key
                        if (dupIndex > -1) {
                        	// and if so replace this current/old IData document with the new incoming document of this series
                        	resultList.remove(dupIndex);
                        }
                    break;
                }
            }// if retainPolicy all -> do nothing just collect all
        	
        	// todo: handle missing document case from the collectOp (unlikely to happen) > fallback with whole event or skip completely?

            // get the collect documentToInclude root node/path string out of the Collect operation
            String docToIncludeName = _collectOp.getDocumentToInclude();
            // This wrapper is never null, so the null check below never skips an event, even one
            // whose path is missing.
            IData docToInclude = getFieldIDataWrappedValue(docToIncludeName, event);
            if(null != docToInclude) resultList.add(docToInclude);
		};
		
	}

    private int findKeyIndex(List<IData> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            IData item = list.get(i);
            // TODO: fix _out
            String itemKey = getFieldStringValue(_streamName+"_out/key", item);
            // A missing incoming key becomes the string "null", not a null reference.
            if (key != null && key.equals(itemKey)) {
                return i;
            }
        }
        return -1;
    }


	@Override
	public BinaryOperator<List<IData>> combiner() {
		return (list1, list2) -> {
            // Appends list2 to list1, applying the retain policy to keys found in both parts.
            CollectConfig.Retain retainPolicy = _collectOp.getRetainPolicy();
            if (retainPolicy == CollectConfig.Retain.ALL) {
                list1.addAll(list2);
                return list1;
            }
            for (IData item : list2) {
                int dupIndex = findKeyIndex(list1, getFieldStringValue(_streamName+"_out/key", item));
                if (dupIndex > -1) {
                    if (retainPolicy == CollectConfig.Retain.FIRST) {
                        continue;
                    } else if (retainPolicy == CollectConfig.Retain.LAST) {
                        list1.remove(dupIndex);
                    }
                }
                list1.add(item);
            }
            return list1;
        };
	}


	@Override
	public Function<List<IData>, List<IData>> finisher() {
		return ArrayList<IData> :: new;
	}

	@Override
	public Set<Characteristics> characteristics() {
		return Collections.emptySet();
	}

    private String getFieldStringValue(String field, IData data) {
        field = field.replace("%", "");
        Object result = new Object();
        MapWmPathInfo pathInfo = MapWmPathInfo.create(field);

        if (data != null && pathInfo != null) {
            result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
        }

        return String.valueOf(result);
    }
 	
	private IData getFieldIDataWrappedValue(String field, IData data) {
 	    field = field.replace("%", "");
         Object result = new Object();
         MapWmPathInfo pathInfo = MapWmPathInfo.create(field);

         if (data != null && pathInfo != null) {
             result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
         }
	    // this IData document will contain whatever is in the path of the documentToInclude from the Collect operation
	    IData wrappedResult = IDataFactory.create();
	    IDataCursor ic = wrappedResult.getCursor();
	    // Stored under the path without '%' as a literal key, e.g. "%a/b%" becomes key "a/b", not
	    // a nested document.
	    IDataUtil.put(ic, field, result);
	    ic.destroy();

	    return wrappedResult;
 	}
 	
}
