package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.streamprocessing.operations.CalculateConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/*
	For each window event this Collector puts/updates the windowEvent's key in the result data map as key
	and applies all calculations of the windowEvent to this result map.
*/

public class CalcResultTableCollector implements Collector<IData,Map<String, IData>,Map<String, IData>> {


	/**
	 * Must be set before accumulating; the no-argument constructor leaves it null and the
	 * accumulator then throws on the first event.
	 */
	List<Calculate> _calculateOps = null;
	/**
	 * Nothing in the class sets this to false, so every event is also folded into the OVERALL_KEY
	 * row.
	 */
	boolean _includeOverallCalc = true;
	/**
	 * An event whose key is "Overall" lands in the same row as the overall totals.
	 */
	final String OVERALL_KEY = "Overall";
	String	_streamName=null;

	public static CalcResultTableCollector toCalcResultTableCollector(){
		return new CalcResultTableCollector();
	}

	public static CalcResultTableCollector toCalcResultTableCollector(List<Calculate> calculateOp, String streamName){
		return new CalcResultTableCollector(calculateOp,streamName);
	}

	public CalcResultTableCollector(){
	}


	public CalcResultTableCollector(List<Calculate> calculateOps, String streamName) {
		_calculateOps = calculateOps;
		_streamName = streamName;
	}

	@Override
	public Supplier<Map<String, IData>> supplier() {
		// Rows are mutable IData documents stored by reference, so updates through a row cursor
		// change the table in place.
		return HashMap<String, IData>::new;
	}

	@Override
	public BiConsumer<Map<String, IData>, IData> accumulator() {

		final BiConsumer<Map<String, IData>, IData> accumulator =
			(Map<String, IData> resultTable, IData event) -> {

				// Null events are dropped before counting, so they never add to runningTotal.
				if(null == event) return;
				// first pass updates the row of the event's key, second pass the overall row
				for (int z = 0; z < 2; z++) {
					String tableKey = "";

					IDataCursor eventCursor = event.getCursor();
					// getFieldValue returns "null" for a missing key, so keyless events all share
					// one row named "null".
					String key = getFieldValue(_streamName+"/key", event);

					if (z == 0) {
						// use the windowEvent's key as key of the resultTable
						tableKey = key;
					} else {
						// if the user does not want overall calculations don't run the rest of the loop
						if (!_includeOverallCalc) {
							// Return, not continue: this ends the whole accumulation for this
							// event after the per-key pass.
							return;
						}
						// the z-index is one and we want to calculate overall values
						tableKey = OVERALL_KEY;
					}


					// try to retrieve current row of the resultTable for the tableKey
					IData currentRow = null;
					if(resultTable.containsKey(tableKey)) {
						currentRow = resultTable.get(tableKey);
					}

					// look into the current row of the result table and get the old value of runningTotal (if it exists)
					String runningCountFieldName = "runningTotal";
					// For an existing row the count is written here before any calculation, so
					// AVERAGE below sees the count including this event.
					int newRunningCount = 1;

					if (currentRow != null) {
						IDataCursor currentRowCursor = currentRow.getCursor();
						if (currentRowCursor.first(runningCountFieldName)) {
							// the running count/total existed
							newRunningCount = IDataUtil.getInt(currentRowCursor) + 1;
						}
						// Example: a row with runningTotal 2 gets 3 here, before the operations
						// run.
						IDataUtil.put(currentRowCursor, runningCountFieldName, newRunningCount);
					}

					// get all calculateOps to apply
					for (Calculate op : _calculateOps) {
						// is this check needed?
						if (op == null) {
							continue;
						}

						Calculate calcOp = op;
						// get the field name of all the fields to "do count,sum,min,max on"
						final String fieldName = calcOp.getFieldName();

						// Each operation reads one source field but may write several results,
						// each under its own calcFieldName.
						List<CalculateConfig.FieldAndFunctionPair> fieldFunctionPairs = calcOp.getFieldFunctionPairs();
						for (CalculateConfig.FieldAndFunctionPair fieldFunctionPair : fieldFunctionPairs) {

							CalculateConfig.FunctionType function = fieldFunctionPair.getFunction();
							String calcFieldName = fieldFunctionPair.getCalcFieldName();

							// get double value of current fieldName of that windowEvent
							IDataCursor wec = event.getCursor();
							String eventFieldValueStr = null;
							{
								// A missing field gives the string "null", which is treated as 0
								// below.
								eventFieldValueStr = getFieldValue(fieldName, event);
							}
							double eventFieldValue = 0d;
							// convert the value of windowEvent to a double (if that fails, the exception is rethrown)
							try {
								// An empty or "null" value is left at 0 and not parsed.
								if(null != eventFieldValueStr && eventFieldValueStr.length() > 0 && !"null".equals(eventFieldValueStr)) {
									eventFieldValue = Double.parseDouble(eventFieldValueStr);
								}
							} catch (NumberFormatException numberFormatException) {

								// what to do in that situation? rethrow execption and stop the execution?
								throw numberFormatException;
							}

							// apply the functionType logic to this tuple on this fieldName of the windowEvent
							switch (function) {
								// A new row is created by whichever function runs first; later
								// pairs in the same pass then find currentRow non-null and add
								// their fields to it.
								case SUM: {
									// running total is 2 after 2 windowEvents
									double runningSum = 0d;
									double newSum = 0d;

									// SUM - take the running sum value (if there is one) and add the eventValue to it
									if (currentRow != null) {
										// running sum exists from before - get its value
										IDataCursor currentRowCursor = currentRow.getCursor();
										if (currentRowCursor.first(calcFieldName)) {
											// Values are put as Double but read back as strings,
											// which relies on getString converting the stored
											// Double.
											String runningSumStr = IDataUtil.getString(currentRowCursor); // todo: change getting of the running sum

											try {
												runningSum = Double.parseDouble(runningSumStr);
											} catch (NumberFormatException numberFormatException) {

												// what or how to handle this?
												throw numberFormatException;
											}

											// calculate the new sum
											newSum = runningSum + eventFieldValue;

											// put the new sum into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, newSum);

										} else {
											// a running sum doesn't exist, put the new value into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										}
									} else {
										// there is no running sum in the currentRow>>new currentRow
										currentRow = IDataFactory.create();
										IDataCursor currentRowCursor = currentRow.getCursor();
										// A fresh row starts at the event value with runningTotal
										// 1 (newRunningCount was never incremented).
										IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										IDataUtil.put(currentRowCursor, runningCountFieldName, newRunningCount);

										resultTable.put(tableKey, currentRow);
									}
									break;
								}

								case AVERAGE: {
									double runningAverage = 0d;
									// Incremental mean: with average 4 over 2 events and a new
									// value 7, (4*2+7)/3 = 5.
									double newAverage = 0d;

									// take the old runningAverage value (if it exists)
									if (currentRow != null) {
										// running average exists from before - get its value
										IDataCursor currentRowCursor = currentRow.getCursor();
										if (currentRowCursor.first(calcFieldName)) {
											// todo: change getting of the running average
											String runningAverageStr = IDataUtil.getString(currentRowCursor);

											try {
												runningAverage = Double.parseDouble(runningAverageStr);
											} catch (NumberFormatException numberFormatException) {

												// what or how to handle this?
												throw numberFormatException;
											}

											// calculate the new average
											newAverage = (runningAverage * (newRunningCount - 1) + eventFieldValue) / newRunningCount;

											// put the new average into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, newAverage);
										} else {
											// a running average doesn't exist, put the new value into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										}
									} else {
										// there is no running average in the currentRow>>new currentRow
										currentRow = IDataFactory.create();
										IDataCursor currentRowCursor = currentRow.getCursor();
										IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										IDataUtil.put(currentRowCursor, runningCountFieldName, newRunningCount);

										resultTable.put(tableKey, currentRow);
									}

									break;
								}

								// if the current value is higher than the one in the resultTable, replace it there
								case MAX: {
									// todo: ugly duplicated code from above >replace with generic method/ helper class
									double runningMax = 0d;

									// take the old runningMax value (if it exists)
									if (currentRow != null) {
										// running max exists from before - get its value
										IDataCursor currentRowCursor = currentRow.getCursor();
										if (currentRowCursor.first(calcFieldName)) {
											// todo: change getting of the running max
											String runningMaxStr = IDataUtil.getString(currentRowCursor);

											try {
												runningMax = Double.parseDouble(runningMaxStr);
											} catch (NumberFormatException numberFormatException) {

												// what or how to handle this?
												throw numberFormatException;
											}

											// if current runningMax field value of windowEvent is greater than the one in resultTable replace it there
											if (eventFieldValue > runningMax) {
												// The stored value changes only when strictly
												// greater, so ties keep the earlier entry.
												IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
											}
										} else {
											// a max doesn't exist, put the new value into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										}
									} else {
										// there is no running max in the currentRow>>new currentRow
										currentRow = IDataFactory.create();
										IDataCursor currentRowCursor = currentRow.getCursor();
										IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										IDataUtil.put(currentRowCursor, runningCountFieldName, newRunningCount);

										resultTable.put(tableKey, currentRow);
									}

									break;
								}

								case MIN: {
									double runningMin = 0d;

									// todo: ugly duplicated code from above
									// take the old runningMin value (if it exists)
									if (currentRow != null) {
										// running min exists from before - get its value
										IDataCursor currentRowCursor = currentRow.getCursor();
										if (currentRowCursor.first(calcFieldName)) {
											// todo: change getting of the running min
											String runningMinStr = IDataUtil.getString(currentRowCursor);

											try {
												runningMin = Double.parseDouble(runningMinStr);
											} catch (NumberFormatException numberFormatException) {

												// what or how to handle this?
												throw numberFormatException;
											}

											// if current runninMin field value of windowEvent is less than the one in resultTable replace it there
											if (eventFieldValue < runningMin) {
												// The stored value changes only when strictly less,
												// so ties keep the earlier entry.
												IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
											}
										} else {
											// a min doesn't exist, put the new value into the cursor
											IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										}
									} else {
										// there is no running min in the currentRow>>new currentRow
										currentRow = IDataFactory.create();
										IDataCursor currentRowCursor = currentRow.getCursor();
										IDataUtil.put(currentRowCursor, calcFieldName, eventFieldValue);
										IDataUtil.put(currentRowCursor, runningCountFieldName, newRunningCount);

										resultTable.put(tableKey, currentRow);
									}

									break;
								}
								default:
									// TODO: wrong function/not implemented
									break;
							}
						}
					}
				}


			};

		return accumulator;
	}

	/**
	 * Strips every '%' so the wmPath syntax "%a/b%" and the plain "a/b" resolve alike; the result
	 * is stringified, giving "null" when the node is missing and the Object's toString when the
	 * path cannot be parsed.
	 */
	private String getFieldValue(String field, IData data) {
		field = field.replace("%", "");
		Object result = new Object();
		MapWmPathInfo pathInfo = MapWmPathInfo.create(field);

		if (data != null && pathInfo != null) {
			result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
		}

		return String.valueOf(result);
	}

	@Override
	public BinaryOperator<Map<String, IData>> combiner() {
		// multithreading/parallelism not supported just yet
		return null;
	}

	  
	@Override
	public Function<Map<String, IData>, Map<String, IData>> finisher() {
		// Returns a shallow copy of the table; the row IData documents are still shared with the
		// accumulation map.
		return HashMap<String, IData>::new;
	}
	      
	@Override
	public Set<Characteristics> characteristics() {
		// No IDENTITY_FINISH, so the stream always calls finisher().
		return Collections.emptySet();
	}



}
