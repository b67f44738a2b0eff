package com.wm.app.b2b.server.streamprocessing;

import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.TopicPartition;
import com.zallador.eventstreaming.mock.EventIdImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.util.TimeBasedWindowUtil;
import com.wm.app.b2b.server.streamprocessing.util.WindowBlock;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.windowing.CountWindowConfig;
import com.wm.streamprocessing.windowing.TimeWindowConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ProcessingEngine {
	
	private final ProcessingRules _rules;
	
	InvokeState _sharedState;
	ProcessingResultHandler _handler;
	
	// For polling windowing
	private long _eventCapacity = 0L;
	private long _waitTimeMillis = 0L;
	private long _lastFlush;
	private List<IData> _resultBuffer;
	private List<IData> _collectListBuffer;
	private Map<String, IData> _calcTableBuffer;
	
	
	// For time-based windowing
	private long _eventWindowSpanMillis = 0L;
	private Map<WindowBlock, List<IData>> _timeWindowBuffers;
	private Map<WindowBlock, List<IData>> _timeWindowCollectListBuffers;
	private Map<WindowBlock, Map<String, IData>> _timeWindowCalcTableBuffers;
	private long _gracePeriodMillis = 0L;
	private long _latestDriverTimestamp;
	private long _previousInstanceLastProcessedEventTimestamp = 0L;
	private boolean _isFirstBatch;

	private TopicPartition _topicPartition;
	
	// For test purposes/tracing state.
	private int _countBasedWindowBufferSize;
	private Map<String, Integer> _timeBasedWindowBufferSizes;
	private int _lastFlushCount;
	private int _lastDroppedCount;
	private int _lastFilteredCount;
	private int _lastDuplicateDroppedCount;
	private List<IData> _lastSentCalcTable;
	

	public ProcessingEngine(ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedEventTimestamp, TopicPartition topicPartition)
			throws Exception {
		if (rules == null) {
			throw new Exception("No Processing Rules configured.");
		}

		_rules = rules;
		_handler = handler;
		_topicPartition = topicPartition;

		// Validate topic partition info
		if (_topicPartition == null)
			throw new Exception("No topicPartition configured.");
		
		// A missing window type falls back to single-event handling.
		WindowConfig.WindowType winType = _rules.getWindow().getType();
		if (winType == null)
			winType = WindowConfig.WindowType.SINGLE_EVENT;
		switch (winType) {

		case SINGLE_EVENT:
			// Capacity 0 makes every non-empty buffer reach capacity, so each batch is flushed at
			// once.
			_eventCapacity = 0;
			_resultBuffer = new ArrayList<IData>();
			break;
			
		case COUNT_BASED:
			CountWindowConfig countWindow = (com.wm.streamprocessing.windowing.CountWindowConfig) rules.getWindow();
			_eventCapacity = countWindow.getCount();
			_waitTimeMillis = countWindow.getTimeoutMillis();
			// The count window timeout is measured from construction until the first flush.
			_lastFlush = System.currentTimeMillis();
			_resultBuffer = new ArrayList<IData>();
			_calcTableBuffer = new HashMap<String, IData>();
			break;
			
		case TIME_BASED:
			TimeWindowConfig timeWindow = (com.wm.streamprocessing.windowing.TimeWindowConfig) rules.getWindow();
			_eventWindowSpanMillis = timeWindow.getWindowSizeMillis();
			_gracePeriodMillis = timeWindow.getGracePeriodMillis();
			// Kept so the first time-based batch can skip windows that the previous instance
			// already finished.
			_previousInstanceLastProcessedEventTimestamp = lastProcessedEventTimestamp;
			_isFirstBatch = true;
			_timeWindowBuffers = new HashMap<WindowBlock, List<IData>>();
			_timeWindowCollectListBuffers = new HashMap<WindowBlock, List<IData>>();
			_timeWindowCalcTableBuffers = new HashMap<WindowBlock, Map<String, IData>>();
			break;

		default:
			throw new Exception("Unsupported window type: " + winType);
		}
	}

	// Resets the per-batch counters and rebuilds the invoke state before dispatching on the window
	// type. The single and count types buffer decoded events, and the time type buffers them per
	// window block.
	public void processEvents(List<StreamingEvent<byte[], byte[]>> eventBatch) throws Exception {
		
		_lastFilteredCount = 0;
		_lastDroppedCount = 0;
		_lastFlushCount = 0;
		_lastDuplicateDroppedCount = 0;
		EventId lastEventId = null;

		prepareInvokeState();

		WindowConfig.WindowType type = _rules.getWindow().getType();
		
		logDebug("Processing events for window type " + type);
		
			switch (type) {
			
			case SINGLE_EVENT:
				// If the incoming batch is empty, just check whether we
				// should flush any buffered events.
				if (eventBatch == null || eventBatch.size() == 0) {
					if (_resultBuffer != null && _resultBuffer.size() > 0) {
						// Also need to check here whether we have timed out
						if (hasReachedCapacity() || hasTimedOut()) {
							lastEventId = flush();
						}
					}
					break;
				}
				else {
					lastEventId = processCountBasedEventStream(eventBatch.stream(), eventBatch.size());
					break;
				}
			
			case COUNT_BASED:
				// If the incoming batch is empty, just check whether we
				// should flush any buffered events.

				
				String trace = "COUNT-based windowing: batch count=" + (eventBatch==null?0:eventBatch.size()) + ", buffer size=" + (_resultBuffer==null?0:_resultBuffer.size());
				logDebug(trace);
				
				if (eventBatch == null || eventBatch.size() == 0) {
					if (_resultBuffer != null && _resultBuffer.size() > 0) {
						// Also need to check here whether we have timed out
						if (hasReachedCapacity() || hasTimedOut()) {
							lastEventId = flush();
						}
					}
					break;
				}
				else {
					// How much room is left in the buffer?
                    long limit = _eventCapacity - (_resultBuffer==null?0:_resultBuffer.size());
                    if (eventBatch.size() > limit) {
                    	// Note that processCountBasedEventStream already triggers a flush if the buffer has been filled.
                        logDebug("Buffer near capacity, only processing " + limit + " event(s) from the batch.");
                        long remainingEvents = eventBatch.size() - limit;

                        Stream<StreamingEvent<byte[], byte[]>> eventList = eventBatch.stream().limit(limit);
                        // This first call fills the buffer exactly to capacity, so it ends in a
                        // flush before the remainder is processed.
                        lastEventId = processCountBasedEventStream(eventList, limit);

                        logDebug("The remaining " + remainingEvents + " event(s) are transferred to new buffer.");
                        // The remainder goes into the fresh buffer left by the flush, at most one
                        // window's worth per call. An event id wins only if its call triggered a flush.
                        long chunkSize = _eventCapacity > 0 ? _eventCapacity : remainingEvents;
                        for (long offset = limit; offset < eventBatch.size(); offset += chunkSize) {
                            eventList = eventBatch.stream().skip(offset).limit(chunkSize);
                            EventId tmpEventId = processCountBasedEventStream(eventList, Math.min(chunkSize, eventBatch.size() - offset));
                            if (tmpEventId != null) {
                            	lastEventId = tmpEventId;
                            }
                        }
                    }
                    else {
                        logDebug("Buffer has enough room, processing all " + eventBatch.size() + " event(s) from the batch.");
                        Stream<StreamingEvent<byte[], byte[]>> eventList = eventBatch.stream();
                        EventId tmpEventId = processCountBasedEventStream(eventList, eventBatch.size());
                        if (tmpEventId != null) {
                        	lastEventId = tmpEventId;
                        }
                    }
					break;
				}
				
				
			case TIME_BASED:
				String tracemsg = "TIME-based windowing: batch count=" + (eventBatch==null?0:eventBatch.size());
				logDebug(tracemsg);

				// If the incoming batch is empty, flush any complete windows and then
				// return to caller.
				if (eventBatch == null || eventBatch.isEmpty()) {
					// An empty batch still moves the driver time forward to the wall clock. This
					// lets idle partitions close windows whose grace period has passed.
					if (System.currentTimeMillis() > _latestDriverTimestamp){
						_latestDriverTimestamp = System.currentTimeMillis();
					}
					
					EventId tmpEventId = flushTimeBasedWindowEvents(false, _latestDriverTimestamp);
					if (tmpEventId != null) {
						lastEventId = tmpEventId;
					}
					if (_handler != null) {
						_handler.onSuccess(lastEventId);
					}
					return;
				}
				
				// On the first batch, exclude all events falling in or before the last window block
				// processed by the previous instance, since that instance already handled them.
				WindowBlock excludedWindowBlock;
				// The previous instance's last processed timestamp is applied only to the first
				// batch after construction. Later batches exclude nothing.
				if (_isFirstBatch) {
					excludedWindowBlock = TimeBasedWindowUtil.getWindowBlock(_previousInstanceLastProcessedEventTimestamp, _eventWindowSpanMillis);
				}
				else {
					excludedWindowBlock = null;
				}
				_isFirstBatch = false;
				
				Map<String, List<StreamingEvent>> rawEventBlocks = new HashMap<String, List<StreamingEvent>>();
				List<StreamingEvent> droppedEvents = new ArrayList<StreamingEvent>();

				eventBatch.forEach(e->assignEventToWindowBlock(e, rawEventBlocks, droppedEvents, excludedWindowBlock));
				
				_lastDroppedCount = droppedEvents.size();
				logDebug("Number of events dropped due to age: " + _lastDroppedCount);
				
				for (Map.Entry<String, List<StreamingEvent>> entry : rawEventBlocks.entrySet()) {
					List<StreamingEvent> rawEvents = entry.getValue();
					
					// Get a WindowBlock for the current set of events
					WindowBlock thisWindowBlock = TimeBasedWindowUtil.getWindowBlock(rawEvents.get(0).getTimestamp(), _eventWindowSpanMillis);
					List<IData> currentWindowBlockBuffer = new ArrayList<IData>();
					if (_timeWindowBuffers.containsKey(thisWindowBlock)) {
						currentWindowBlockBuffer = _timeWindowBuffers.get(thisWindowBlock);
					}

					logDebug("Performing aggregation for window block '" + thisWindowBlock + "' with " + rawEvents.size() + " raw events.");

					List<IData> decodedCurrentList = rawEvents.stream().map(s -> {
											try {
												return decode(s);
											} catch (Exception e) {
												// If an error occurred decoding the event, we should fail fast and not process any more events in this list.
												throw new RuntimeException(e);
											}
										}).collect(Collectors.toList());

					Stream<IData> decodedCurrentListStream = null;
					// If we can use parallel streams...
					if (_rules.useParallelStreams()) {
						decodedCurrentListStream = decodedCurrentList.parallelStream();
					} else {
						decodedCurrentListStream = decodedCurrentList.stream();
					}

					// So for time windowing, we have to store each pre-processed event in the window
					// buffer and then do collect and calc afterwards.
					List<IData> preProcessedCurrentList = decodedCurrentListStream.map(s -> {
										try {
											return preProcess(s);
										} catch (Exception e) {
											// If an error occurred pre-processing the event, we should fail fast and not process any more events in this list.
											throw new RuntimeException(e);
										}
									})
									.filter(Objects::nonNull)
									.collect(Collectors.toList());
					
					// The filtered count covers only the last block processed in this batch,
					// because each block overwrites it.
					_lastFilteredCount = decodedCurrentList.size()  - preProcessedCurrentList.size();
					logDebug("Number of events dropped due to filtering/processing: " + _lastFilteredCount);
					
					// Events of a block can arrive over several batches. Pre-processed events are
					// appended to any existing buffer for that block rather than replacing it.
					currentWindowBlockBuffer.addAll(preProcessedCurrentList);
					_timeWindowBuffers.put(thisWindowBlock, currentWindowBlockBuffer);
	
					if (_rules.collectRequested()) {
						Collect collectOp = _rules.getCollectOperation();

						// We would like to process this list of data using the parallel streams interface. But if we're
						// doing a FIRST/LAST retain policy, we have to preserve existing behavior.
						Stream<IData> preProcessedCurrentListStream = null;
						// If we can use parallel streams (and we're not doing a FIRST/LAST retain policy)...
						if (_rules.useParallelStreams() && collectOp.getRetainPolicy() == CollectConfig.Retain.ALL) {
							preProcessedCurrentListStream = preProcessedCurrentList.parallelStream();
						} else {
							// We cannot be sure that interleaved events preserve ordering, so we need to stay sequential here.
							preProcessedCurrentListStream = preProcessedCurrentList.stream();
						}							
	
						List<IData> newPartialCollectList = preProcessedCurrentListStream.collect(
								ProcessedResultCollector.toProcessedResultCollector(_rules.getCollectOperation(), _rules.getStreamName()));
							
						List<IData> currentWindowBlockPartialCollectList = _timeWindowCollectListBuffers.get(thisWindowBlock);
	
						if (currentWindowBlockPartialCollectList == null) {
							currentWindowBlockPartialCollectList = newPartialCollectList;
						}
						else {
							// Partial results from earlier batches for this block are merged under
							// the same retain policy as a single pass would use.
							currentWindowBlockPartialCollectList = mergePartialCollectLists(currentWindowBlockPartialCollectList, newPartialCollectList);
						}
	
						// Empty partial results are not stored, so a later lookup returns null and
						// takes the "first partial" path.
						if (currentWindowBlockPartialCollectList.size() > 0) {
							_timeWindowCollectListBuffers.put(thisWindowBlock, currentWindowBlockPartialCollectList);
						}
					}
	
					if (_rules.calcRequested()) {
	
						List<Calculate> calcOps = _rules.getCalculateOperations();
						// The calc table is always built from a sequential stream, whatever the
						// parallel setting is.
						Map<String, IData> newPartialCalcTable = preProcessedCurrentList.stream().collect(
								CalcResultTableCollector.toCalcResultTableCollector(calcOps, _rules.getStreamName()));
							
	
						Map<String, IData> currentWindowBlockPartialCalcTable = _timeWindowCalcTableBuffers.get(thisWindowBlock);
	
						if (currentWindowBlockPartialCalcTable == null) {
							currentWindowBlockPartialCalcTable = newPartialCalcTable;
						}
						else {
							currentWindowBlockPartialCalcTable = mergePartialCalcTables(currentWindowBlockPartialCalcTable, newPartialCalcTable, calcOps);
						}
	
						if (currentWindowBlockPartialCalcTable.size() > 0) {
							_timeWindowCalcTableBuffers.put(thisWindowBlock, currentWindowBlockPartialCalcTable);
						}
	
					}
				}

				for (StreamingEvent<byte[], byte[]> e : eventBatch) {
					if (e.getTimestamp() > _latestDriverTimestamp) {
						_latestDriverTimestamp = e.getTimestamp();
					}
				}

				// Now send all complete windows to the final processing step in pipeline.
				EventId tmpEventId = flushTimeBasedWindowEvents(false, _latestDriverTimestamp);
				if (tmpEventId != null) {
					lastEventId = tmpEventId;
				}
				if (_handler != null) {
					_handler.onSuccess(lastEventId);
				}
				break;
			default:
				logDebug("Nothing is done since we got an invalid window type: " + type);
		}
			
		if (_handler != null) {
			_handler.onSuccess(lastEventId);
		}
	}

	public static <T> Predicate<T> distinctByKey(
		    Function<? super T, ?> keyExtractor) {
		    
		    Set<Object> seen = ConcurrentHashMap.newKeySet();
		    return t -> seen.add(keyExtractor.apply(t));
		}

	
	// Groups an event under its window block's string key, or records it as dropped when its block
	// was already handled before the first batch.
	private void assignEventToWindowBlock(StreamingEvent event, Map<String, List<StreamingEvent>> rawEventBlocks, List<StreamingEvent> droppedEvents, WindowBlock excludeWindowBlock) {

		// Get a WindowBlock for the current event
		WindowBlock thisEventWindowBlock = TimeBasedWindowUtil.getWindowBlock(event.getTimestamp(), _eventWindowSpanMillis);
		String key = thisEventWindowBlock.toString();
		
		if (excludeWindowBlock != null) {
			// An event is dropped when its block is the excluded block or starts no later than
			// that block's end. This covers every block at or before the one the previous instance
			// already handled.
			if (thisEventWindowBlock.equals(excludeWindowBlock) || !thisEventWindowBlock.getStartTime().isAfter(excludeWindowBlock.getEndTime())){
				if (droppedEvents == null) {
					droppedEvents = new ArrayList<StreamingEvent>();
				}
				droppedEvents.add(event);
				logDebug("Dropping events from window " + excludeWindowBlock + " since its window was already processed by another instance.");
				return;
			}
		}
		
		if (rawEventBlocks.containsKey(key)) {
            rawEventBlocks.get(key).add(event);
        }
        else {
            List<StreamingEvent> events = new ArrayList<StreamingEvent>();
            events.add(event);
            rawEventBlocks.put(key, events);
        }
	}

	// The time-based size map is rebuilt on every call, keyed by each block's string form.
	public ProcessingEngineState getEngineState() {
		ProcessingEngineState engineState = null;
		_countBasedWindowBufferSize = _resultBuffer==null?0:_resultBuffer.size();
		
		_timeBasedWindowBufferSizes = new HashMap<String, Integer>();
		if (_timeWindowBuffers != null) {
			for (Map.Entry<WindowBlock, List<IData>> wbuffer : _timeWindowBuffers.entrySet()) {
				_timeBasedWindowBufferSizes.put(wbuffer.getKey().toString(), wbuffer.getValue().size());
			}
		}
		
		engineState = new ProcessingEngineState(_countBasedWindowBufferSize, _lastFlushCount, _lastDroppedCount,
												_lastFilteredCount, 
												_lastDuplicateDroppedCount, _timeBasedWindowBufferSizes, _lastSentCalcTable);
		
		return engineState;
	}

	// Decodes, pre-processes and buffers events for the single and count windows. It flushes when
	// capacity or the timeout is reached, and returns the id from that flush, or null when nothing
	// was sent.
	private EventId processCountBasedEventStream(Stream<StreamingEvent<byte[], byte[]>> eventStream, long batchSize) throws Exception {
		EventId lastEventId = null;

		// Holds the processed events that don't fit into the remaining capacity of the result buffer.
		List<IData> overflow = null;

		
		if (eventStream != null) {
			List<IData> decodedList = eventStream.map(
							s -> {
								try {
									return decode(s);
								} catch (Exception e) {
									// If an error occurred decoding the event, we should fail fast and not process any more events in this list.
									throw new RuntimeException(e);
								}
							}).collect(Collectors.toList());

			
			Stream<IData> decodedListStream = null;
			// If we can use parallel streams...
			if (_rules.useParallelStreams()) {
				decodedListStream = decodedList.parallelStream();
			} else {
				decodedListStream = decodedList.stream();
			}
			
			// Pre-process each event
			List<IData> processedList = decodedListStream.map(
							s -> {
								try {
									return preProcess(s);
								} catch (Exception e) {
									// If an error occurred pre-processing the event, we should fail fast and not process any more events in this list.
									throw new RuntimeException(e);
								}
							})
							.filter(Objects::nonNull)
							.collect(Collectors.toList());

			_lastFilteredCount = decodedList.size() - processedList.size();
			logDebug("Number of events dropped due to filtering/processing: " + _lastFilteredCount);
			
			// Now how much room is left in result buffer?
			List<IData> addedDataList = null;
			if (_resultBuffer == null) {
				addedDataList = processedList;
			}
			else if (_eventCapacity == 0L) {
				addedDataList = processedList;
			}
			else {
				long remainingCapacity = _eventCapacity - _resultBuffer.size();
				// Filtering happens before this check, so the split is on processed events, not
				// raw ones. For example, capacity 10 with 8 buffered and 5 survivors puts 2 in
				// this window and 3 in overflow.
				if (remainingCapacity < processedList.size()){
					// This is bad: there is more stuff in pre-processed events than we can fit
					// in our buffer.  First, fill up the buffer, flush it, and then handle
					// the later chunk. Set addedDataList to contain part of the remaining data that
					// can fit in the buffer and copy the rest, using the remainingCapacity as an index,
					// into a new list called overflow.
					addedDataList = processedList.stream().limit(remainingCapacity).collect(Collectors.toList());
					// Overflow is kept aside until after the capacity flush below. It is then
					// added to the new buffer and to the collect and calc buffers, so it counts
					// toward the next window only.
					overflow = processedList.stream().skip(remainingCapacity).collect(Collectors.toList());
				}
				else {
					addedDataList = processedList;
				}
			}
			
			if (_resultBuffer == null) {
				_resultBuffer = addedDataList;
			}
			else {
				_resultBuffer.addAll(addedDataList);
			}

			if (_rules.collectRequested()) {
				Collect collectOp = _rules.getCollectOperation();
				List<Calculate> calcOps = _rules.getCalculateOperations();

				// We would like to process this list of data using the parallel streams interface. But if we're
				// doing a FIRST/LAST retain policy, we have to preserve existing behavior.
				Stream<IData> addedDataListStream = null;
				// If we can use parallel streams (and we're not doing a FIRST/LAST retain policy)...
				if (_rules.useParallelStreams() && collectOp.getRetainPolicy() == CollectConfig.Retain.ALL) {
					addedDataListStream = addedDataList.parallelStream();
				} else {
					// We cannot be sure that interleaved events preserve ordering, so we need to stay sequential here.
					addedDataListStream = addedDataList.stream();
				}							

				List<IData> newPartialCollectList = addedDataListStream.collect(
						ProcessedResultCollector.toProcessedResultCollector(collectOp, _rules.getStreamName()));
					
				if (_collectListBuffer == null || _collectListBuffer.size() == 0) {
					_collectListBuffer = newPartialCollectList;
				}
				else {
					_collectListBuffer =  mergePartialCollectLists(_collectListBuffer, newPartialCollectList);
				}
			}
		
			if (_rules.calcRequested()) {

				List<Calculate> calcOps = _rules.getCalculateOperations();
				Map<String, IData> newPartialCalcTable = addedDataList.stream().collect(
						CalcResultTableCollector.toCalcResultTableCollector(calcOps, _rules.getStreamName()));

				if (_calcTableBuffer == null || _calcTableBuffer.size() == 0) {
					_calcTableBuffer = newPartialCalcTable;
				}
				else {
					_calcTableBuffer =  mergePartialCalcTables(_calcTableBuffer, newPartialCalcTable, calcOps);
				}
			}

			eventStream.close();
		}
		
		// Checked even when no stream was given, so a buffer that was already full or expired is
		// still sent.
		if (hasReachedCapacity() || hasTimedOut()) {
			
			String reason = "";
			if (hasReachedCapacity())
				reason = "the event buffer has reached capacity ";
			if (hasTimedOut()) {
				if (reason.length() > 0)
					reason += ", and ";
				reason += "event buffering has timed out.";
			}
			logDebug("Sending all buffered events to target operation because " + reason);
			lastEventId = flush();

		}

		
		// Overflow is added after the flush so that it starts the next window instead of being
		// sent with the current one.
		if (overflow != null) {
			// If we had overflow data...
			
			// We have to add it and if it is still after `flush()`, then we leave it be.
			if (_resultBuffer == null) {
				_resultBuffer = overflow;
			}
			else {
				_resultBuffer.addAll(overflow);
			}
			
			if (_rules.collectRequested()) {
				Collect collectOp = _rules.getCollectOperation();
				List<Calculate> calcOps = _rules.getCalculateOperations();

				// We would like to process this list of data using the parallel streams interface. But if we're
				// doing a FIRST/LAST retain policy, we have to preserve existing behavior.
				Stream<IData> addedDataListStream = null;
				// If we can use parallel streams (and we're not doing a FIRST/LAST retain policy)...
				if (_rules.useParallelStreams() && collectOp.getRetainPolicy() == CollectConfig.Retain.ALL) {
					addedDataListStream = overflow.parallelStream();
				} else {
					// We cannot be sure that interleaved events preserve ordering, so we need to stay sequential here.
					addedDataListStream = overflow.stream();
				}							

				List<IData> newPartialCollectList = addedDataListStream.collect(
						ProcessedResultCollector.toProcessedResultCollector(collectOp, _rules.getStreamName()));
					
				if (_collectListBuffer == null || _collectListBuffer.size() == 0) {
					_collectListBuffer = newPartialCollectList;
				}
				else {
					_collectListBuffer =  mergePartialCollectLists(_collectListBuffer, newPartialCollectList);
				}
			}
		
			if (_rules.calcRequested()) {

				List<Calculate> calcOps = _rules.getCalculateOperations();
				Map<String, IData> newPartialCalcTable = overflow.stream().collect(
						CalcResultTableCollector.toCalcResultTableCollector(calcOps, _rules.getStreamName()));

				if (_calcTableBuffer == null || _calcTableBuffer.size() == 0) {
					_calcTableBuffer = newPartialCalcTable;
				}
				else {
					_calcTableBuffer =  mergePartialCalcTables(_calcTableBuffer, newPartialCalcTable, calcOps);
				}
			}
		}
		
		return lastEventId;
	}




	// Sends the buffered window to the target and resets the count-based buffers. The flush time
	// is reset here, and that restarts the timeout.
	public EventId flush() throws Exception {
		EventId lastEventId = null;
		
		WindowConfig.WindowType type = _rules.getWindow().getType();
		logDebug("Performing a flush for window type " + type);
		
		IData windowInfo = null;
		
		switch (type) {
			case SINGLE_EVENT: {
				Target targetOp = _rules.getTarget();
				windowInfo = IDataFactory.create();
				IDataCursor ic = windowInfo.getCursor();
				IDataUtil.put(ic, "windowType", "POLLING");
				IDataUtil.put(ic, "windowCapacity", _eventCapacity);
				IDataUtil.put(ic, "windowCount", _resultBuffer.size());
				ic.destroy();
				// Usually there will only be one event in the _resultList
				lastEventId = targetOp.performOperation(null, _resultBuffer, null, windowInfo, _topicPartition, _rules);
		
				_lastFlushCount = _resultBuffer==null?0:_resultBuffer.size();
				
				// Release this list and start fresh
				_resultBuffer = null;
				_lastFlush = System.currentTimeMillis();
				
				break;
			}
				
			case COUNT_BASED:
				
				List<IData> eventsToSend = new ArrayList<IData>();
				
				// Send result collection, if Collect operation was requested
				if (_rules.collectRequested()) {
					if (_collectListBuffer != null && _collectListBuffer.size() > 0) {
						// When Collect is requested, only the collected result is sent, not the
						// raw pre-processed events.
						eventsToSend = _collectListBuffer;
					}
					else {
						logTrace("Empty Collect result occurred.");
					}
					
					logTrace("At flush time, Collect result has " + _collectListBuffer.size() + " items while main buffer has " + _resultBuffer.size() + " items.");

				}
				else {
					// Send all pre-processed data
					eventsToSend = _resultBuffer;
				}

				if (eventsToSend != null && eventsToSend.size() > 0) {
					windowInfo = IDataFactory.create();
					IDataCursor ic = windowInfo.getCursor();
					IDataUtil.put(ic, "windowType", "COUNT_BASED");
					IDataUtil.put(ic, "windowCapacity", _eventCapacity);
					IDataUtil.put(ic, "windowCount", eventsToSend.size());
					ic.destroy();
				}

				List<IData> calcTable = null;
				
				// If we have calc data at this time, then convert buffered map
				// into a list of IDatas and send to final target
				if (_calcTableBuffer != null && _calcTableBuffer.size() > 0){
					try {
						calcTable = new ArrayList<IData>();
						for (Map.Entry<String, IData> row : _calcTableBuffer.entrySet()) {
							if (row != null) {
								IData newrow = IDataUtil.deepClone(row.getValue());
								IDataCursor cursor = newrow.getCursor();
								// A deep clone keeps the buffered row unchanged. The row key is
								// inserted as "key" in front of the computed fields.
								cursor.insertBefore("key", row.getKey());
								cursor.destroy();
								calcTable.add(newrow);
							}
						}

						_lastSentCalcTable = calcTable;
						
						if (windowInfo == null) {
							windowInfo = IDataFactory.create();
							IDataCursor ic = windowInfo.getCursor();
							IDataUtil.put(ic, "windowType", "COUNT_BASED");
							IDataUtil.put(ic, "windowCapacity", _eventCapacity);
							IDataUtil.put(ic, "windowCount", _calcTableBuffer.size());
							ic.destroy();
						}
							

					} catch (Exception e) {
						logError("Exception occurred converting table map to iData list to send to final processing of count-based window: ", e);
						throw e;
					}
				}
				
				Target targetOp = _rules.getTarget();
				lastEventId = targetOp.performOperation(null, eventsToSend, calcTable, windowInfo, _topicPartition, _rules);
		

				_lastFlushCount = eventsToSend.size();
				
				// Reset all of our count-based buffers now
				_resultBuffer = null;
				_collectListBuffer = null;
				_calcTableBuffer = null;
				_lastFlush = System.currentTimeMillis();
				break;

			case TIME_BASED:
				flushTimeBasedWindowEvents();
				
			default:
				break;
		}
		
		return lastEventId;
	}
	
	
	private void flushTimeBasedWindowEvents() throws Exception {
		flushTimeBasedWindowEvents(true, -1L);
	}
	
	// Sends every buffered time window that has closed, or all of them when flushAll is set. It
	// returns the event id from the last target call.
	private EventId flushTimeBasedWindowEvents(boolean flushAll, long latestBatchTimestamp) throws Exception {
		EventId lastEventId = null;
		
		// If true, flushAll flag indicates that it is time to flush all window blocks, regardless
		// of the window block's end time.  Otherwise, we skip any block whose end time is not
		// before the latest batch timestamp less the grace period time.
		Target targetOp = _rules.getTarget();
		
		Instant instant = Instant.ofEpochMilli(latestBatchTimestamp);
		LocalTime latestBatchTimestampTime = LocalTime.from(instant.atZone(ZoneId.of("UTC")));
		// The cutoff is the latest driver time less the grace period, compared as a UTC time of
		// day. For example, a latest time of 12:00:10 with a 5000 ms grace gives 12:00:05, so a
		// block ending at 12:00:04 is sent and one ending at 12:00:06 waits. Times of day wrap at
		// midnight, so a block waits only while its end lies no more than a window and the grace
		// period after the cutoff: with a latest time of 00:00:02 and a 5000 ms grace, a block
		// ending at 23:59:50 is sent and one ending at 00:00:01 waits.
		LocalTime cutOffTime = latestBatchTimestampTime.minusNanos(_gracePeriodMillis * 1000000);
		
		IData windowInfo = null;
		List<IData> calcTable = null;
		
		Iterator<Map.Entry<WindowBlock,List<IData>>> it = _timeWindowBuffers.entrySet().iterator();
		
		while(it.hasNext()) {
			
			Map.Entry<WindowBlock,List<IData>> entry = (Map.Entry<WindowBlock,List<IData>>) it.next();

			// Check if we want to process this window block
			WindowBlock thisWindowBlock = (WindowBlock) entry.getKey();
			boolean doSendThisWindowBlock = false;

			if (flushAll) {
				doSendThisWindowBlock = true;
			}
			else {
				// Determine if this window block is too new or not
				long endAfterCutOff = Math.floorMod(cutOffTime.until(thisWindowBlock.getEndTime(), ChronoUnit.MILLIS), TimeUnit.DAYS.toMillis(1));
				if (endAfterCutOff > _eventWindowSpanMillis + _gracePeriodMillis) {
					doSendThisWindowBlock = true;
				}
			}
			
			if (doSendThisWindowBlock) {
				
				// Send result collection, if Collect operation was requested
				List<IData> eventsToSend;
				
				if (_rules.collectRequested()) {
					eventsToSend = _timeWindowCollectListBuffers.remove(thisWindowBlock);
					if (eventsToSend == null || eventsToSend.size() == 0) {
						logTrace("Empty collect result for window " + thisWindowBlock);
						eventsToSend = new ArrayList<IData>();
					}
				}
				else {
					eventsToSend = entry.getValue();
				}
				
				if (eventsToSend.size() > 0) {
					logDebug("Sending pre-processed events for windowBlock " + entry.getKey());
					windowInfo = IDataFactory.create();
					IDataCursor ic = windowInfo.getCursor();
					IDataUtil.put(ic, "windowType", "TIME_BASED");
					IDataUtil.put(ic, "windowStart", entry.getKey().getStartTime());
					IDataUtil.put(ic, "windowEnd", entry.getKey().getEndTime());
					IDataUtil.put(ic, "windowName", entry.getKey().toString());
					ic.destroy();
				}
				// Removing through the iterator is the only way to drop the entry while the
				// buffers map is being iterated.
				it.remove(); // avoids a ConcurrentModificationException
				
				// Now check for a calc table for this block
				if (_timeWindowCalcTableBuffers.containsKey(thisWindowBlock)) { 
					// This block/bucket has a calc table, so we convert table map to a list of IData documents.
					// Build the list to pass to the target service's last mile pipeline
					try {
						
						Map<String, IData> thisWindowBlockCalcTable = _timeWindowCalcTableBuffers.get(thisWindowBlock);
						calcTable = new ArrayList<IData>();
						
						for (Map.Entry<String, IData> row : thisWindowBlockCalcTable.entrySet()) {
							if (row != null) {
								IData newrow = IDataUtil.deepClone(row.getValue());
								IDataCursor cursor = newrow.getCursor();
								cursor.insertBefore("key", row.getKey());
								cursor.destroy();								
								calcTable.add(newrow);
							}
						}

						logDebug("Sending calc table for windowblock " + entry.getKey().toString());
						if (windowInfo == null) {
							windowInfo = IDataFactory.create();
							IDataCursor ic = windowInfo.getCursor();
							IDataUtil.put(ic, "windowType", "TIME_BASED");
							IDataUtil.put(ic, "windowStart", entry.getKey().getStartTime());
							IDataUtil.put(ic, "windowEnd", entry.getKey().getEndTime());
							IDataUtil.put(ic, "windowName", entry.getKey().toString());
							ic.destroy();
						}
						
						// This table buffer is done, so remove it from its map
						_timeWindowCalcTableBuffers.remove(thisWindowBlock);
						
						_lastSentCalcTable = calcTable;
						
					} 
					catch (Exception e) {
						logError("Error converting table map to iData list to send to final processing of time-based window block " + entry.getKey(), e);
					}
				}
				
				lastEventId = targetOp.performOperation(null, eventsToSend, calcTable, windowInfo, _topicPartition, _rules);
		

				// This adds to the count rather than assigning it, because one call can send
				// several blocks.
				_lastFlushCount+=eventsToSend.size();
				eventsToSend = null;
				calcTable = null;
			}
		}
		
		return lastEventId;
	}
	

	private boolean hasReachedCapacity() {
		// Capacity 0, as used for single events, makes any buffer count as full.
		return (_resultBuffer.size() >= _eventCapacity);
	}

	private boolean hasTimedOut() {
		
		// Zero or negative time means immediate flush anyway, so we don't
		// care about any timestamps.
		if (_waitTimeMillis < 1){
			return true;
		}
		
		// The window expires only once strictly more than the wait time has passed since the last
		// flush.
		boolean result = _lastFlush + _waitTimeMillis < System.currentTimeMillis();
		
		return result;
	}

	
	// Returns null for events rejected by an intermediate step. Callers filter these out and count
	// them as filtered.
	private IData preProcess(IData data) throws Exception {

		if(preProcessSingleEvent(data)){
			return data;
		}
		
		return null;
	}

	// Wraps the key, value and header under the stream name. A key or value that fails to decode
	// is logged and left null rather than failing the event.
	private IData decode(StreamingEvent event) throws Exception {
		if (event == null) {
			return null;
		}
		
		Object keyObj = null;
		Object valueObj = null;
		try {
			keyObj = this._rules.getKeyCoder().decode((byte[]) event.getKey());
		}
		catch (Exception e) {
			// Since we could not decode the event key, we just leave it null.
			logTrace("*** Decoding of event key failed with exception " + e.getMessage() + "; xml=" + new String((byte[]) event.getKey(), "UTF-8"));
		}

		try {
			valueObj = this._rules.getValueCoder().decode((byte[]) event.getValue());
		}
		catch (Exception e) {
			// Since we could not decode the event value, we just leave it null.
			logTrace("*** Decoding of event value failed with exception " + e.getMessage() + "; xml=" + new String((byte[]) event.getValue(), "UTF-8"));
		}

		if (keyObj instanceof String) {
			String dbg = (String) keyObj;
			if (dbg.equalsIgnoreCase("test-exception")) {
				throw new Exception("Error processing event " + event.getEventId());
			}
		}

		IData eventHeader = IDataFactory.create();
		IDataCursor ic = eventHeader.getCursor();
		IDataUtil.put(ic, "timestamp", event.getTimestamp()); // Long
		EventId eid = event.getEventId();
		String id = "";
		// Time to do some downcasting
		if (eid instanceof EventIdImpl) {
			id = eid.getPartition() + "-" + ((EventIdImpl) eid).getOffset();
		}
		IDataUtil.put(ic, "id", id);
		IDataUtil.put(ic, "eventId", eid);

		IData data = IDataFactory.create();

		ic = data.getCursor();
		IDataUtil.put(ic, "header", eventHeader);
		IDataUtil.put(ic, "key", keyObj);
		IDataUtil.put(ic, "value", valueObj);
		
		// Make an encapsulating document
		IData finalObject = IDataFactory.create();
		ic = finalObject.getCursor();
		IDataUtil.put(ic, this._rules.getStreamName(), data);
		ic.destroy();
		
		return finalObject;
	}
	
	private String getEventKeyFromIData(IData eventIData) {
		IDataCursor cursor = eventIData.getCursor();
		String eventKey = "";
		if (cursor.first("key")) {
			eventKey = IDataUtil.getString(cursor);
		}
		return eventKey;
	}

	// Runs the intermediate operations on the event; returns false if any of them fails.
	private boolean preProcessSingleEvent(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String eventKey = "";
		if (cursor.first("key")) {
			eventKey = IDataUtil.getString(cursor);
		}
		final String finalEventKey = eventKey;

		List<Intermediate> intermediateOperations = this._rules.getIntermediateOperations();

		// Do processing steps
		boolean failureOccured = false;

		String lastStepPerformed = "";
		if (intermediateOperations != null) {
			for (Intermediate entry : intermediateOperations) {

				lastStepPerformed = entry.getType().name();
				boolean isSuccess = entry.performOperation(pipeline, _topicPartition, _rules, _sharedState);
				if (!isSuccess) {
					// Something failed already, so just break out of the loop and do not process any more
					// pipeline steps!
					failureOccured = true;
					break;
				}
			}
		}

		if (failureOccured) {
			logTrace("Processing result for event key " + finalEventKey + " failed at step " + lastStepPerformed);
		} else {
			logTrace("Processing result for event key " + finalEventKey + " succeeded.");
		}
		
		return (!failureOccured);
	}


	
	// Merge a new list into an existing list based on retain policy
	private List<IData> mergePartialCollectLists(List<IData> list1, List<IData> list2) throws StreamingSubsystemException {
		
		CollectConfig.Retain retainPolicy = _rules.getCollectOperation().getRetainPolicy();
		
		if (retainPolicy == CollectConfig.Retain.ALL) {
			
			// Under ALL, duplicates are kept, and list1 is mutated in place and returned.
			list1.addAll(list2);
			
		}
		else {
			
			int dupIndex = -1;
			String key = null;
			
			for(IData item : list2) {
				
				// The key is read from the collected item's "<streamName>_out/key" path, not from
				// the raw event key.
				key = getFieldStringValue(_rules.getStreamName() + "_out/key", item);
				
				switch (retainPolicy) {
					// FIRST keeps the earliest item for a key. A new item is added only when no
					// item with the same key exists yet.
					case FIRST:
						if (key != null) {
							dupIndex = findKeyIndex(list1, key);
							if (dupIndex == -1) {
								list1.add(item);
							}
						}
						else {
							// I suppose it is possible to have a null key.
							list1.add(item);
						}
						break;
						
					// LAST replaces any earlier item for the key. The new item moves to the end of
					// the list.
					case LAST:
						if (key != null) {
							dupIndex = findKeyIndex(list1, key);
							if (dupIndex > -1) {
								list1.remove(dupIndex);
							}
							list1.add(item);
						}
						else {
							// I suppose it is possible to have a null key.
							list1.add(item);
						}
						break;
						
					default:
						throw new StreamingSubsystemException("Invalid retain policy: " + retainPolicy);
				}
			}
		}
		
		return list1;
	}
	
	// Linear scan returning the first index whose output key matches, or -1.
	private int findKeyIndex(List<IData> list, String key) {
		for(int i=0; i<list.size(); i++) {
			IData item = list.get(i);
			String itemKey = getFieldStringValue(_rules.getStreamName() + "_out/key", item);
			if (key != null && key.equals(itemKey)) {
				return i;
			}
		}
		return -1;
	}
	
	private String getEventKey(IData eventData) {
		IDataCursor cursor = eventData.getCursor();
		String key = IDataUtil.getString(cursor, "key");
		cursor.destroy();
		return key;
	}
		
	private String getFieldStringValue(String field, IData data) {
		field = field.replace("%", "");
		Object result = new Object();
		MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
		if (data != null && pathInfo != null){
			result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
		}
		// A field that is not found, or has no value, comes back as the text "null" rather than a
		// null reference. Callers comparing keys therefore never see null from here.
		return String.valueOf(result);
	}


	    

	 // Returns a new map, so table1's map itself is not modified, although shared rows may be.
	 private static Map<String, IData> mergePartialCalcTables(Map<String, IData> table1, Map<String, IData> table2, List<Calculate> calcOps) {
	    	
		 // Rows present in only one table are carried over unchanged. Rows whose key is in both
		 // are combined by MergeCalcTableRows, which mutates and returns the table1 row itself.
		 Map<String, IData> mergedTable = new HashMap(table1);
		 table2.forEach(
				 (key, value) -> mergedTable.merge(key, value, (v1, v2) -> MergeCalcTableRows(v1, v2, calcOps)));
		 
		 return mergedTable;
	 }
	    
    // Combines two partial rows for the same key into row1, using the running counts for weighted
    // averages.
    private static IData MergeCalcTableRows(IData row1, IData row2, List<Calculate> calcOps) {

    	// Get running count from each row
    	String runningCountFieldName = "runningCount";
    	int row1RunningCount = 0;
    	int row2RunningCount = 0;

        IDataCursor row1Cursor = row1.getCursor();
        IDataCursor row2Cursor = row2.getCursor();
        
        row1RunningCount = 0;
        if (row1Cursor.first(runningCountFieldName)) {
        	row1RunningCount = IDataUtil.getInt(row1Cursor);
        }

        row2RunningCount = 0;
        if (row2Cursor.first(runningCountFieldName)) {
        	row2RunningCount = IDataUtil.getInt(row2Cursor);
        }

        // Set the new total count and save to row1 cursor
    	int newRunningCount = row1RunningCount + row2RunningCount;
    	IDataUtil.put(row1Cursor, runningCountFieldName, newRunningCount);        	
        
    	// Based on calc operations, we need to combine the calculated values.
    	for (Calculate op : calcOps) {
    		if (op != null) {
    			List<CalculateConfig.FieldAndFunctionPair> fieldFunctionPairs = op.getFieldFunctionPairs();
    			for (CalculateConfig.FieldAndFunctionPair fieldFunctionPair : fieldFunctionPairs) {
    				CalculateConfig.FunctionType function = fieldFunctionPair.getFunction();
    				String calcFieldName = fieldFunctionPair.getCalcFieldName(); // the "calc_" name
    				
    				// Get the row 1 field value for merging with row 2 field value
    				String row1FieldValueStr = null;
                    if (row1Cursor.first(calcFieldName)) {
                    	row1FieldValueStr = IDataUtil.getString(row1Cursor);
                    }
                    
                    double row1FieldValue = 0.0;
                    // A non-numeric stored value makes parseDouble throw, and the exception is
                    // passed on to the caller.
                    if (row1FieldValueStr != null && row1FieldValueStr.length() >= 0) {
                    	try {
							row1FieldValue = Double.parseDouble(row1FieldValueStr);
						}
						catch (NumberFormatException numberFormatException) {
							throw numberFormatException;
						}
                    }
                    
                    // Get the row 2 field value for merging with row 1 field value
					String row2FieldValueStr = null;
				    if (row2Cursor.first(calcFieldName)) {
				    	row2FieldValueStr = IDataUtil.getString(row2Cursor);
				    }
				    
				    double row2FieldValue = 0.0;
				    if (row2FieldValueStr != null && row2FieldValueStr.length() >= 0) {
				    	try {
							row2FieldValue = Double.parseDouble(row2FieldValueStr);
						}
						catch (NumberFormatException numberFormatException) {
							throw numberFormatException;
						}
				    }
    				
                    // Based on function, combine the two values appropriately
    				switch (function) {
    					case SUM:
    						IDataUtil.put(row1Cursor, calcFieldName, (row1FieldValue + row2FieldValue));
    						break;
    					
    					// The merged average weights each side by its own running count. For
    					// example, counts 2 and 3 with averages 4.0 and 9.0 give (4*2 + 9*3) / 5 =
    					// 7.0. This relies on row1 still holding its original count in
    					// row1RunningCount, even though the field was already overwritten above.
    					case AVERAGE:
    						double newAverage = 0.0;
    						// With both counts at zero there is nothing to weight by, so the
    						// average is stored as 0.0 and no division happens.
    						if (newRunningCount != 0) {
    							newAverage = ( ((row1FieldValue * row1RunningCount) + (row2FieldValue * row2RunningCount)) / newRunningCount);
    						}
    						IDataUtil.put(row1Cursor, calcFieldName, newAverage);
    						break;

    					case MIN:
    						IDataUtil.put(row1Cursor, calcFieldName, Math.min(row1FieldValue, row2FieldValue));
    						break;

    					case MAX:
    						IDataUtil.put(row1Cursor, calcFieldName, Math.max(row1FieldValue, row2FieldValue));
    						break;
    						
    					default:
    						// We should never get here, but just in case, don't do any processing.
    						break;
    				}
    				
    			}
    			
    		}
    	}
    	
        return row1;
    }

	private void logDebug(String trace) {
		JournalLogger.logDebugPlus(3, 998, 179, trace);
	}   
	
	private void logTrace(String trace) {
		JournalLogger.logDebugPlus(4, 998, 179, trace);
	}   
	
	private void logError(String error, Exception e) {
		
        String exceptionInfo = null;
        if (e != null) {
        	StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	e.printStackTrace(pw);
        	exceptionInfo = e.getMessage()+";"+"Stacktrace="+sw.toString();
        }

        JournalLogger.logError(998, 179, exceptionInfo);
	}    
	
	
	private void handleTransientError(EventId eventId, Throwable t) {
		if (_handler != null) {
			_handler.onTransientError(eventId, t);
		}
	}

	private void handleFatalError(EventId eventId, Throwable t) {
		if (_handler != null) {
			_handler.onFatalError(eventId, t);
		}
	}
	
	// Each batch clones the current invoke state and sets the topic, partition, user and session
	// from the rules. Intermediate steps then run under that context.
	private void prepareInvokeState() {
		_sharedState = (InvokeState) InvokeState.getCurrentState().clone(true);
		StreamProcessingProtocolInfoIf protocolInfo = new StreamProcessingProtocolInfoIf(
				_topicPartition.getTopic(), _topicPartition.getPartition(), null);
		_sharedState.setProtocolInfoIf(protocolInfo);
		_sharedState.setUser(new User(_rules.getExecuteUser()));
		_sharedState.setFromTrigger(true);
		_sharedState.setSession(_rules.getSession());
	}
	
	// A snapshot of buffer sizes and the last-batch counters, taken when getEngineState is called.
	public class ProcessingEngineState {
		
		private int _countBasedWindowBufferSize;
		private Map<String, Integer> _timeBasedWindowBufferSizes;
		private int _lastFlushCount;
		private int _lastDroppedCount;
		private int _lastFilteredCount;
		private int _lastDuplicateDroppedCount;
		private List<IData> _lastSentCalcTable;

		
		protected ProcessingEngineState(
				int countBasedWindowBufferSize, 
				int lastFlushCount,
				int lastDroppedCount,
				int lastFilteredCount,
				int lastDuplicateDroppedCount,
				Map<String, Integer> timeBasedWindowBufferSizes,
				List<IData> lastSentCalcTable) {
			
			this._countBasedWindowBufferSize = countBasedWindowBufferSize;
			this._lastFlushCount = lastFlushCount;
			this._lastDroppedCount = lastDroppedCount;
			this._lastFilteredCount = lastFilteredCount;
			this._timeBasedWindowBufferSizes = timeBasedWindowBufferSizes;
			this._lastSentCalcTable = lastSentCalcTable;
			this._lastDuplicateDroppedCount = lastDuplicateDroppedCount;
		}
		
		public int getCountWindowBufferSize() {
			return _countBasedWindowBufferSize;
		}
		
		public int getLastFlushCount() {
			return _lastFlushCount;
		}
		
		public int getLastDroppedCount() {
			return _lastDroppedCount;
		}
		
		public int getLastFilteredCount() {
			return _lastFilteredCount;
		}
		
		public int getLastDuplicateDroppedCount() {
			return _lastDuplicateDroppedCount;
		}
		
		public List<IData> getLastSentCalcTable() {
			return _lastSentCalcTable;
		}

		public Map<String, Integer> getTimeWindowBufferSizes() {
			return _timeBasedWindowBufferSizes;
		}
	}

}
