/*
 * Serves REST requests through a descriptor node in the namespace, whose name is the path segment
 * after the directive. The rest of the path is matched by regex against the operations of that
 * descriptor's resource nodes, together with the HTTP method. massageInput turns the text of body,
 * query, header and path parameters into typed values (dates, numbers, booleans) from the
 * operation's parameter definitions. massageOutput reshapes the service output (generated response
 * record, status-code record, headers, root element) and turns dates back into text. The class
 * declares no instance fields, so each helper re-resolves the descriptor and operation from the
 * ProtocolState, and one request may run that matching several times.
 */
package com.wm.app.b2b.server;

import com.zallador.is.monitor.api.ApiCategory;
import com.zallador.is.rest.swagger.SwaggerFormat;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.CollectionFormat;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.xml.Document;
import com.wm.net.HTTPMethod;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * This class is responsible to process incoming request URLs and responses for
 * the generated service from Rest API descriptors.
 * 
 */
public class RADHandler extends RESTHandlerV2 {
	public static final String DEFAULT_RAD_DIRECTIVE = "rad";
	/**
	 * Name of the document service. getSwaggerServiceName returns it when the URL holds only the
	 * descriptor name plus a JSON or YAML query. massageInput then supplies only radName, and
	 * massageOutput hands its output back unchanged.
	 */
	public static final String SWAGGER_DOC_SERVICE = "wm.server.swagger:getSwaggerDoc";
	/**
	 * Pipeline key that massageOutput removes from the service output before any reshaping, so it
	 * never reaches the response body.
	 */
	private static final String HTTP_METHOD = "$httpMethod";

	// set watt.server.rest.honorLegacyStructure to true to honor legacy
	// structure of response
	public static final String HONOR_LEGACY_STRUCTURE = "watt.server.rest.honorLegacyStructure";

	/**
	 * Read by isXMLRequestType with a default of "true", so XML request bodies are converted
	 * unless the property is set to something other than "true".
	 */
	public static final String ENABLE_XML_HANDLING = "watt.server.rest.enableXMLHandling";

	/**
	 * Delegates to the superclass and rethrows AccessException and IOException unchanged, so the
	 * result and the exceptions are exactly those of super.process.
	 */
	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		try {
			return super.process(state);
		} catch (AccessException ae) {
			throw ae;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	/**
	 * Resolves the descriptor from the request URL. For "rad/ns:api/items/5",
	 * removeDirectiveFromUrl gives "/ns:api/items/5" and getRADName picks "ns:api". Returns null
	 * unless that node exists and is a V2 descriptor.
	 */
	@Override
	protected NSRESTV2Descriptor getRAD(ProtocolState state) {
		String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
		NSNode node = Namespace.current().getNode(getRADName(requestURLWithoutDirective));
		if (node != null && node instanceof NSRESTV2Descriptor) {
			return (NSRESTV2Descriptor) node;
		}
		return null;
	}

	/**
	 * Steps run in a fixed order. First the document short-circuit, then conversion of the body
	 * parameters on the raw input, then super.massageInput, then header values are copied in.
	 * Non-body parameters are converted last, on the pipeline the superclass returned.
	 */
	@Override
	public Values massageInput(Values input, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws NotFoundException, MethodNotAllowedException {
		// A null input is replaced by an empty Values so the puts and cursor walks below always
		// have a record to work on.
		if (input == null) {
			input = new Values();
		}

		// For the document service only radName is added. Body conversion, the superclass step and
		// the parameter conversion are all skipped.
		if (SWAGGER_DOC_SERVICE.equals(svcName.getFullName())) {
			String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
			String radName = getRADName(requestURLWithoutDirective);
			input.put("radName", radName);
			return input;
		}

		// Stays null when no operation or resource matches; it then falls back to the raw request
		// URL before being stored as the origin property.
		String origin = null;
		NSRESTV2Descriptor rad = getRAD(state);
		// When no descriptor resolves, getMatchingResources returns null, so the operation is null
		// and all body handling is skipped. A path that matches with the wrong method raises
		// MethodNotAllowedException here.
		RESTOperation operation = getRestOperationFromRAD(rad, state);
		if (operation != null) {
			// The matching is run again only to read the resource's URL template, which becomes
			// the origin.
			ResourceOperation opr = getResourceNameFromRAD(state);
			if (opr != null) {
				origin = opr.getUrlTemplate();
			}

			Map<String, RESTParam> parameters = operation.getParameters();
			for (Map.Entry<String, RESTParam> params : parameters.entrySet()) {
				if (params.getValue().getSource() == RESTParamSourceType.BODY) {
					RESTParam param = params.getValue();

					// For XML bodies the parsed document under "node" is converted against the
					// body parameter. Only a non-null result replaces "node" with
					// "_generatedInput"; otherwise the input is left as it was.
					if (isXMLRequestType(state)) {
						Document doc = (com.wm.lang.xml.Document) input.get("node");
						Object xmlData = RESTXMLHelper.convertXMLToIData(doc, param, rad);
						if (xmlData != null) {
							input.remove("node");
							input.put("_generatedInput", xmlData);
						}
					} else {
						IDataCursor idc = input.getCursor();

						// The lookup happens before the emptiness check, so when the reference is
						// empty its result is simply not used.
						RESTDefinition responseDef = rad.getRESTDefinitions().get(param.getReferenceDefinition());
						if (!Strings.isEmpty(param.getReferenceDefinition())) {
							Map<String, RESTParam> inParameters = responseDef.getParameters();
							// With payload matching off and a pipeline of exactly one IData entry
							// named after the body parameter, the definition is applied inside
							// that record. For example, a pipeline holding only {order: {...}}
							// with the parameter "order" formats the inner record; any other shape
							// is formatted at the root.
							if (!rad.isMatchRequestResponsePayloadWithRad() && input.size() == 1
									&& input.containsKey(param.getName())
									&& input.get(param.getName()) instanceof IData) {
								formatData((IData) input.get(param.getName()), inParameters, rad.getRESTDefinitions(),
										true);
							} else {
								// A top-level JSON array arrives under $rootArray. Each IData
								// element is formatted on its own, and a value of any other type
								// is left untouched.
								if (idc.first("$rootArray")) {
									Object values = idc.getValue();

									if (values instanceof IData[]) {
										for (IData data : (IData[]) values) {
											formatData(data, inParameters, rad.getRESTDefinitions(), true);
										}
									}
								} else {
									formatData(input, inParameters, rad.getRESTDefinitions(), true);
								}
							}
						} else if (param.getNestedProperties() != null) {
							if (idc.first("$rootArray")) {
								Object values = idc.getValue();

								if (values instanceof IData[]) {
									for (IData data : (IData[]) values) {
										formatData(data, param.getNestedProperties(), rad.getRESTDefinitions(), true);
									}
								}
							} else {
								formatData(input, param.getNestedProperties(), rad.getRESTDefinitions(), true);
							}
						} else {
							// A body of a primitive type is converted in place under $rootValue,
							// _generatedInput or $rootArray by formatRootData.
							formatRootData(input, param, true);
						}
					}
				}
			}

		}

		// Set for every request except the document service, which returned earlier.
		state.setProtocolProperty("apicat", ApiCategory.API_REST.name());

		if (origin == null) {
			origin = state.gReqUrl;
		}
		state.setProtocolProperty("origin", origin);
		input = super.massageInput(input, svcName, state, cHandler);

		// getRequestHeaderParams always returns a list, empty when no operation matches. Each
		// listed name is filled from the request header of the same name.
		List<String> params = getRequestHeaderParams(state);
		if (params != null) {
			for (String param : params) {
				String paramVal = state.getRequestFieldValue(param);
				input.put(param, paramVal);
			}
		}

		if (operation != null) {
			for (Map.Entry<String, RESTParam> paramEntry : operation.getParameters().entrySet()) {
				if (paramEntry.getValue().getSource() != RESTParamSourceType.BODY) {

					RESTParam param = paramEntry.getValue();
					// Check for non POJO query parameters.
					// Collection format multi should be supported.
					if (param.getSource() == RESTParamSourceType.QUERY && input.containsKey(param.getName() + "List")) {
						Object queryParamValue = IDataUtil.get(input.getCursor(), param.getName() + "List");
						if (queryParamValue instanceof String[] && param.getCollectionFormat() == CollectionFormat.multi) {
							// Replace the single value of the query parameter
							// with the collected list value
							IDataUtil.remove(input.getCursor(), param.getName());
							IDataUtil.remove(input.getCursor(), param.getName()+"List");
							IDataUtil.put(input.getCursor(), param.getName(), queryParamValue);
						}
					}

					// Conversion runs only when the map key is present in the pipeline;
					// formatParameterData itself reads the value under the parameter's name.
					IDataCursor idc = input.getCursor();
					if (idc.first(paramEntry.getKey())) {
						formatParameterData(input, param, true);
					}
				}

			}
		}

		return input;
	}

	/**
	 * Unwraps $rootValue or _generatedInput, else $rootArray, when given an IData, and converts by
	 * parameter type. Input turns text into typed values; output only turns Date values back into
	 * text, leaving the other types unchanged. The converted value is written back under the same
	 * key and also returned.
	 */
	public static Object formatRootData(Object value, RESTParam param, boolean isInput) {
		Object formattedValue = value;
		if (value instanceof IData) {
			IDataCursor idc = ((IData) value).getCursor();
			if (idc.first("$rootValue") || idc.first("_generatedInput")) {
				formattedValue = idc.getValue();
			} else if (idc.first("$rootArray")) {
				formattedValue = idc.getValue();
			}
		}

		if (param.getType() == RESTParamType.DATE) {
			if (isInput) {
				// A whole array is converted element by element; each element must be a String for
				// the date parse cast to succeed.
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> stringToDate((String) o, true))
							.toArray(Date[]::new);
				} else {
					formattedValue = stringToDate((String) formattedValue, true);
				}
			} else {
				// On output only a single Date is turned into text here; arrays of DATE values are
				// left unchanged.
				if (formattedValue instanceof Date) {
					formattedValue = dateToString((Date) formattedValue, true);
				}
			}
		} else if (param.getType() == RESTParamType.DATE_TIME) {
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> stringToDate((String) o, false))
							.toArray(Date[]::new);
				} else {
					formattedValue = stringToDate((String) formattedValue, false);
				}
			} else {
				// On output an array is cast to Date[], so every element must be a Date.
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Date[]) formattedValue).map(o -> dateToString(o, false))
							.toArray(String[]::new);
				} else if (formattedValue instanceof Date) {
					formattedValue = dateToString((Date) formattedValue, false);
				}
			}
		} else if (param.getType() == RESTParamType.DECIMAL) {
			// Numbers are trimmed before parsing, so " 12 " becomes 12. A non-numeric string
			// throws NumberFormatException, which this method does not catch.
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> (new BigDecimal(o.toString().trim())))
							.toArray(BigDecimal[]::new);
				} else {
					formattedValue = new BigDecimal(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.DOUBLE) {
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> Double.valueOf(o.toString().trim()))
							.toArray(Double[]::new);
				} else {
					formattedValue = Double.valueOf(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.FLOAT) {
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> Float.valueOf(o.toString().trim()))
							.toArray(Float[]::new);
				} else {
					formattedValue = Float.valueOf(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.INTEGER) {
			// INTEGER maps to Integer, while INT below maps to BigInteger, which has no range
			// limit.
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> Integer.valueOf(o.toString().trim()))
							.toArray(Integer[]::new);
				} else {
					formattedValue = Integer.valueOf(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.INT) {
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue)
							.map(o -> (new BigInteger(o.toString().trim())))
							.toArray(BigInteger[]::new);
				} else {
					formattedValue = new BigInteger(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.LONG) {
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> Long.valueOf(o.toString().trim()))
							.toArray(Long[]::new);
				} else {
					formattedValue = Long.valueOf(formattedValue.toString().trim());
				}
			}
		} else if (param.getType() == RESTParamType.BOOLEAN) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other text, such
			// as "yes", becomes false.
			if (isInput) {
				if (formattedValue.getClass().isArray()) {
					formattedValue = Stream.of((Object[]) formattedValue).map(o -> Boolean.valueOf(o.toString().trim()))
							.toArray(Boolean[]::new);
				} else {
					formattedValue = Boolean.valueOf(formattedValue.toString().trim());
				}
			}
		}

		// The cursor stops on the first key found in the order $rootValue, _generatedInput,
		// $rootArray, which is the same key the value was read from above.
		if (value instanceof IData) {
			IDataCursor idc = ((IData) value).getCursor();
			if (idc.first("$rootValue") || idc.first("_generatedInput") || idc.first("$rootArray")) {
				idc.setValue(formattedValue);
			}
		}

		return formattedValue;
	}

	/**
	 * Converts the single pipeline entry named after the parameter. Output is delegated to
	 * formatResponse. On input a null value is left alone. Without a customized string the value
	 * becomes typed values; with one, values stay text and numbers are only trimmed. Any failure
	 * is rethrown as InvalidDatatypeException carrying the value and the parameter name.
	 */
	static void formatParameterData(IData input, RESTParam param, boolean isInput) {
		
		if (input == null) {
			return;
		}
		
		if(!isInput) {
			formatResponse(input, param);
			return;
		}
		
		IDataCursor idc = input.getCursor();
		idc.first(param.getName());
		Object value = idc.getValue();

		try {
		if (value == null) {
			return;
		}

		if (param.getCustomizedString() == null) {
			if (param.getType() == RESTParamType.STRING) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						String[] arr = Stream.of((Object[]) value).map(o -> o.toString()).toArray(String[]::new);
						idc.setValue(arr);
					} else {
						// A single string for an array parameter is split on the collection
						// format's separator. String.split reads that separator as a regular
						// expression, and the STRING parts are not trimmed.
						idc.setValue(value.toString().split(param.getCollectionFormat().getValue()));
					}
				} else {
					idc.setValue(value.toString());
				}
			} else if (param.getType() == RESTParamType.BOOLEAN) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Boolean[] arr = Stream.of((Object[]) value).map(o -> Boolean.valueOf(o.toString().trim()))
								.toArray(Boolean[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						// The zero-length array only fixes the element type for toArray, which
						// allocates a result of the right size.
						Boolean[] boolArr = new Boolean[0];
						boolArr = Arrays.stream(arr).map(s -> Boolean.valueOf(s.trim()))
								.collect(Collectors.toList()).toArray(boolArr);
						idc.setValue(boolArr);
					}
				} else {
					idc.setValue(Boolean.valueOf(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.DATE_TIME) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Date[] dateArr = new Date[0];
						// Array elements go through toString before parsing; an empty string
						// yields a null Date rather than an error.
						dateArr = Arrays.stream((Object[])value).map(s -> stringToDate(s.toString(), false))
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					} else {
						// Split parts are not trimmed for dates, so a part with a leading space
						// fails the ISO parse and surfaces as the InvalidDatatypeException below.
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Date[] dateArr = new Date[0];
						dateArr = Arrays.stream(arr)
								.map(s -> stringToDate(s, false))
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else {
					idc.setValue(stringToDate(value.toString().trim(), false));
				}
			} else if (param.getType() == RESTParamType.DATE) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Date[] dateArr = new Date[0];
						// Like the date-time branch above, any Object[] is accepted.
						dateArr = Arrays.stream((Object[])value).map(s -> stringToDate(s.toString(), true))
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Date[] dateArr = new Date[0];
						dateArr = Arrays.stream(arr)
								.map(s -> stringToDate(s, true))
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else {
					idc.setValue(stringToDate(value.toString().trim(), true));
				}
			} else if (param.getType() == RESTParamType.DECIMAL) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						BigDecimal[] arr = Stream.of((Object[]) value)
								.map(o -> new BigDecimal(o.toString().trim()))
								.toArray(BigDecimal[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						BigDecimal[] decimalArr = new BigDecimal[0];
						decimalArr = Arrays.stream(arr)
								.map(s -> new BigDecimal(s.trim()))
								.collect(Collectors.toList()).toArray(decimalArr);
						idc.setValue(decimalArr);
					}
				} else {
					idc.setValue(new BigDecimal(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.DOUBLE) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Double[] arr = Stream.of((Object[]) value)
								.map(o -> Double.valueOf(o.toString().trim()))
								.toArray(Double[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Double[] doubleArr = new Double[0];
						doubleArr = Arrays.stream(arr).map(s -> Double.valueOf(s.trim()))
								.collect(Collectors.toList()).toArray(doubleArr);
						idc.setValue(doubleArr);
					}
				} else {
					idc.setValue(Double.valueOf(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.FLOAT) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Float[] arr = Stream.of((Object[]) value)
								.map(o -> Float.valueOf(o.toString().trim()))
								.toArray(Float[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Float[] typeArr = new Float[0];
						typeArr = Arrays.stream(arr).map(s -> Float.valueOf(s.trim()))
								.collect(Collectors.toList()).toArray(typeArr);
						idc.setValue(typeArr);
					}
				} else {
					idc.setValue(Float.valueOf(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.INT) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						BigInteger[] arr = Stream.of((Object[]) value).map(o -> new BigInteger(o.toString().trim()))
								.toArray(BigInteger[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						BigInteger[] intArr = new BigInteger[0];
						intArr = Arrays.stream(arr).map(s -> new BigInteger(s.trim()))
								.collect(Collectors.toList()).toArray(intArr);
						idc.setValue(intArr);
					}
				} else {
					idc.setValue(new BigInteger(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.INTEGER) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Integer[] intArr = Stream.of((Object[]) value)
								.map(o -> Integer.valueOf(o.toString().trim()))
								.toArray(Integer[]::new);
						idc.setValue(intArr);
					} else {
						// Numeric parts are trimmed, so "1, 2" split on a comma becomes ["1"," 2"]
						// and then the Integers 1 and 2.
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Integer[] intArr = new Integer[0];
						intArr = Arrays.stream(arr).map(s -> Integer.valueOf(s.trim()))
								.collect(Collectors.toList()).toArray(intArr);
						idc.setValue(intArr);
					}
				} else {
					idc.setValue(Integer.valueOf(value.toString().trim()));
				}
			} else if (param.getType() == RESTParamType.LONG) {
				if (param.isArray()) {
					if (value.getClass().isArray()) {
						Long[] arr = Stream.of((Object[]) value).map(o -> Long.valueOf(o.toString().trim()))
								.toArray(Long[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Long[] typeArr = new Long[0];
						typeArr = Arrays.stream(arr).map(s -> Long.valueOf(s.trim()))
								.collect(Collectors.toList()).toArray(typeArr);
						idc.setValue(typeArr);
					}
				} else {
					idc.setValue(Long.valueOf(value.toString().trim()));
				}
			}
		} else {
			// With a customized string the values are kept as text. Array elements only go through
			// toString.
			if (param.isArray()) {
				if (value.getClass().isArray()) {
					String[] strArr = Stream.of((Object[]) value).map(o -> o.toString()).toArray(String[]::new);
					idc.setValue(strArr);
				} else {
					String[] oriArr = value.toString().split(param.getCollectionFormat().getValue());
					// Only the numeric types are trimmed in this array branch; boolean and other
					// parts keep their spaces.
					if (param.getType() == RESTParamType.LONG || param.getType() == RESTParamType.INTEGER
							|| param.getType() == RESTParamType.INT || param.getType() == RESTParamType.FLOAT
							|| param.getType() == RESTParamType.DOUBLE || param.getType() == RESTParamType.DECIMAL) {
						String[] newArr = new String[0];
						newArr = Arrays.stream(oriArr).map(s -> s.trim()).collect(Collectors.toList())
								.toArray(newArr);
						idc.setValue(newArr);
					} else {
						idc.setValue(oriArr);
					}
				}
			} else {
				String varValue = null;
				// In the scalar case boolean values are trimmed as well, unlike the array branch
				// above.
				if (param.getType() == RESTParamType.LONG || param.getType() == RESTParamType.INTEGER
						|| param.getType() == RESTParamType.INT || param.getType() == RESTParamType.FLOAT
						|| param.getType() == RESTParamType.DOUBLE || param.getType() == RESTParamType.DECIMAL
						|| param.getType() == RESTParamType.BOOLEAN) {
					varValue = value.toString().trim();
				} else {
					varValue = value.toString();
				}
				idc.setValue(varValue);
			}
		}
		} catch(Exception e) {
			// Every exception, including NumberFormatException and DateTimeParseException, is
			// reported as the same message naming the value and the parameter.
			throw new InvalidDatatypeException(
					BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"),
							"166.55", new Object[]{value, param.getName()}));
		}

	}
	
	/**
	 * Output conversion turns only DATE_TIME and DATE values into text, and only when the
	 * parameter has no customized string; all other types pass through unchanged. A null value is
	 * left as is.
	 */
	private static void formatResponse(IData input, RESTParam param) {		
		IDataCursor idc = input.getCursor();
		String fieldName = param.getName();
		idc.first(fieldName);
		Object value = idc.getValue();
		if(value == null) {
			return;
		}
		if(param.getType() == RESTParamType.DATE_TIME) {
			if (param.isArray()) {
				// Each array element is cast to Date, so the array must hold only Date values for
				// this conversion to succeed.
				if (value.getClass().isArray()) {
					String[] dateArr = new String[0];
					if(param.getCustomizedString() == null) {
						dateArr = Arrays.stream((Object[])value).map(s -> dateToString((Date)s, false))
							.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else {
					 // A single Date under an array parameter is converted as one string and is
					 // not wrapped in an array.
					 if(param.getCustomizedString() == null && (value instanceof Date)) {
						 idc.setValue(dateToString((Date)value, false));
					 } 				
				}
			} else {
				 if(param.getCustomizedString() == null && (value instanceof Date)) {
					 idc.setValue(dateToString((Date)value, false));
				 }
			}
		} else if(param.getType() == RESTParamType.DATE) {
			if (param.isArray()) {
				if (value.getClass().isArray()) {
					String[] dateArr = new String[0];
					if(param.getCustomizedString() == null) {
						dateArr = Arrays.stream((Object[])value).map(s -> dateToString((Date)s, true))
							.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else {
					 if(param.getCustomizedString() == null && (value instanceof Date)) {
						 idc.setValue(dateToString((Date)value, true));
					 } 				
				}
			} else {
				 if(param.getCustomizedString() == null && (value instanceof Date)) {
					 idc.setValue(dateToString((Date)value, true));
				 }
			}
		}
	}

	/**
	 * Returns the name of the definition referenced by the operation's body response, used by
	 * massageOutput to rename the XML output field. Null when no operation matches, the response
	 * is not a body parameter, or the definition is not found.
	 */
	protected String getResponseParamName(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		String paramName = null;
		NSRESTV2Descriptor node = getRAD(state);
		RESTOperation operation = getRestOperationFromRAD(node, state);
		if (operation != null) {
			RESTParam param = operation.getResponseParam();
			String defName = null;
			if (param != null && param.getSource() == RESTParamSourceType.BODY) {
				defName = param.getReferenceDefinition();
				Map<String, RESTDefinition> definitions = node.getRESTDefinitions();
				if (definitions != null) {
					RESTDefinition definition = definitions.get(defName);
					if (definition != null) {
						paramName = definition.getName();
					}
				}
			}
		}
		return paramName;
	}

	/**
	 * The matched resource operation's URL template keys the descriptor's path map, and a key with
	 * a trailing slash is tried next. In that path, the first resource defining the request method
	 * wins, and HEAD falls back to GET. Returns null when no resource operation matches.
	 */
	public RESTOperation getRestOperationFromRAD(NSRESTV2Descriptor node, ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());

		ResourceOperation opr = getResourceNameFromRAD(state);
		if (opr != null) {
			String template = opr.getUrlTemplate();
			Map<String, RestPath> paths = node.getRestPaths();
			// Getting path object from the map using key.
			RestPath path = paths.get(template);
			// Check for template with trailing slash with path
			if (path == null) {
				// For example, a template "/items/{id}" missing from the map is retried as
				// "/items/{id}/".
				path = paths.get(template + "/");
			}
			Collection<RESTResource> resources = path.getRestResources();

			for (RESTResource resource : resources) {
				RESTOperation operation = resource.getOperation(method.getName());
				// A HEAD request falls back to the GET operation when no HEAD
				// operation is defined.
				if (method == HTTPMethod.HEAD && operation == null) {
					operation = resource.getOperation(HTTPMethod.GET.getName());
				}
				if (operation != null) {
					return operation;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the names of the matched operation's HEADER parameters; empty when no operation
	 * matches.
	 */
	protected List<String> getRequestHeaderParams(ProtocolState state) throws NotFoundException, MethodNotAllowedException{
		List<String> headerParams = new ArrayList<String>();
		NSRESTV2Descriptor node = getRAD(state);
		RESTOperation operation = getRestOperationFromRAD(node, state);
		if (operation != null) {
			Map<String,RESTParam> params = operation.getParameters();
			for (Map.Entry<String,RESTParam> paramEntry : params.entrySet()) {
				RESTParam param = paramEntry.getValue();
				if (param != null && param.getSource() == RESTParamSourceType.HEADER) {
					headerParams.add(param.getName());
				}
			}
		}
		return headerParams;
	}

	/**
	 * Takes the segment at index 1 of the path. For "/ns:api/items", split gives ["", "ns:api",
	 * "items"], so the name is "ns:api". Returns null when there are fewer than two segments (an
	 * empty URL splits to [""]), the name fails validation, the node is absent, or the node is not
	 * a descriptor.
	 */
	private String getRADName(String requestURLWithoutDirective) {
		String pathParams[] = requestURLWithoutDirective.split("/");
		String nodeName = null;
		if (pathParams != null && pathParams.length >= 2) {
			nodeName = pathParams[1];
			if (!StringUtils.isEmpty(NSName.validateName(nodeName)) || !Namespace.current().nodeExists(NSName.create(nodeName))
					|| !(Namespace.current().getNode(nodeName) instanceof NSRESTDescriptor)) {
				return null;
			}
		}
		return nodeName;
	}

	/**
	 * NotFoundException covers both an unresolved descriptor and no matching operation;
	 * MethodNotAllowedException comes from getResourceNameFromRAD.
	 */
	@Override
	public ResourceOperation getMatchingResource(ProtocolState state) throws NotFoundException, MethodNotAllowedException{
		ResourceOperation operation = getResourceNameFromRAD(state);
		if (operation == null) {
			throw new NotFoundException();
		}

		return operation;
	}

	/**
	 * The document service takes precedence over resource matching, so a document request never
	 * needs a matching operation.
	 */
	@Override
	protected NSName getMatchingService(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
		NSName service = getSwaggerServiceName(state);
		if (service != null) {
			return service;
		}

		ResourceOperation operation = getMatchingResource(state);
		return NSName.create(operation.getServiceName());
	}

	/**
	 * Applies only when nothing, or only "/", follows the descriptor name, and the whole query
	 * string equals the JSON or YAML format value. Any other query, or no query, returns null so
	 * normal routing runs.
	 */
	private NSName getSwaggerServiceName(ProtocolState state) {
		String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
		String requestURLWithoutNSName = removeNsNameFromUrl(requestURLWithoutDirective);
		if (StringUtils.isEmpty(requestURLWithoutNSName) || StringUtils.equals(requestURLWithoutNSName, "/")) {
			String urlQuery = state.getUrlQuery();
			if (StringUtils.isNotEmpty(urlQuery)) {
				SwaggerFormat swaggerFormat = null;
				if (urlQuery.equals(SwaggerFormat.JSON.getValue())) {
					swaggerFormat = SwaggerFormat.JSON;
				} else if (urlQuery.equals(SwaggerFormat.YAML.getValue())) {
					swaggerFormat = SwaggerFormat.YAML;
				}

				if (swaggerFormat != null) {
					NSRESTDescriptor rad = (NSRESTDescriptor) Namespace.current()
							.getNode(getRADName(requestURLWithoutDirective));
					if (rad != null) {
						return NSName.create(SWAGGER_DOC_SERVICE);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches one pattern against both the request path and the operation's URL template, then
	 * pairs group i of each. With template "/items/{id}" and URL "/items/42", group 1 is "{id}"
	 * and "42", giving id=42 after percent-decoding. If either match fails the map is empty.
	 */
	@Override
	protected Map<String, String> getURLParameters(ProtocolState state) throws NotFoundException, MethodNotAllowedException{
		Map<String, String> paramMap = new HashMap<String, String>();

		ResourceOperation operation = getMatchingResource(state);
		Pattern pattern = operation.getPattern();
		String requestURL = removeDirectiveFromUrl(state.getReqUrl());
		requestURL = removeNsNameFromUrl(requestURL);
		requestURL = removeEndSlash(requestURL);
		String urlString = requestURL;
		// Patterns stored without a leading slash are matched against the path with its first
		// character dropped.
		if (!pattern.pattern().startsWith("/"))
			urlString = urlString.substring(1);

		Matcher urlMatcher = pattern.matcher(urlString);
		Matcher templateMatcher = pattern.matcher(operation.getUrlTemplate());

		if (urlMatcher.matches() && templateMatcher.matches()) {
			int count = urlMatcher.groupCount();
			for (int i = 1; i <= count; i++) {
				String param = templateMatcher.group(i);
				// The key is the text between the first '{' and the last '}' of the template
				// group.
				paramMap.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')),
						percentDecodeAsNeeded(urlMatcher.group(i)) );
			}
		}

		return paramMap;
	}

	/**
	 * Returns null when no descriptor resolves; otherwise every operation whose pattern matches
	 * the path and whose methods allow the request, in encounter order. A path match rejected only
	 * by its method sets invalidMethod, letting the caller tell 405 from 404.
	 */
	@Override
	public Map<ResourceOperation, Matcher> getMatchingResources(ProtocolState state, MutableBoolean invalidMethod)
			throws NotFoundException {
		String reqURL = removeDirectiveFromUrl(state.getReqUrl());
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());

		String pathParams[] = reqURL.split("/");
		if (pathParams != null && pathParams.length >= 2) {
			String nodeName = pathParams[1];
			if (StringUtils.isNotEmpty(nodeName)) {
				HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
				// When the git refresh flag is set, the named node is refreshed before matching;
				// any failure there is reported as NotFoundException.
				if (HTTPInvokeHandler.updateFromGitForILive) {
					NSNode nsNode;
					try {
						nsNode = Namespace.current().getNode(NSName.create(nodeName));
						httpInvokeHandler.updateFromGit(state, nsNode, NSName.create(nodeName));
					} catch (UnknownServiceException | IOException e) {
						throw new NotFoundException();
					}
				}
			}
		}

		NSRESTV2Descriptor rad = getRAD(state);
		if (rad == null) {
			return null;
		}
		String requestURL = reqURL.substring(reqURL.indexOf('/'));
		requestURL = removeNsNameFromUrl(requestURL);
		requestURL = removeEndSlash(requestURL);

		Collection<String> resourceNodeNames = rad.getResourceNodeNSNames();
		if (resourceNodeNames == null || resourceNodeNames.isEmpty()) {
			// Without explicit resource node names, the names come from the descriptor's resource
			// list with duplicates removed.
			resourceNodeNames = rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct()
					.collect(Collectors.toList());
		}

		Map<ResourceOperation, Matcher> matchedOprs = new LinkedHashMap<ResourceOperation, Matcher>();
		for (String resourceNodeName : resourceNodeNames) {
			String restV2NodeName = resourceNodeName;
			NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(restV2NodeName);
			if (restV2Node != null) {
				com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
				if (resource != null && resource.getOperations() != null && !resource.getOperations().isEmpty()) {
					for (ResourceOperation opr : resource.getOperations()) {
						Pattern pattern = opr.getPattern();
						// The request path always starts with "/", so patterns stored without one
						// are prefixed before compiling.
						String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
						Pattern newPattern = Pattern.compile(patternString);
						Matcher matcher = newPattern.matcher(requestURL);
						if (matcher.matches()) {
							Set<HTTPMethod> methods = opr.getHttpMethods();
							// OPTIONS matches every operation on the path, and HEAD is accepted
							// where HEAD or GET is declared.
							if (method.equals(HTTPMethod.OPTIONS) || (methods.contains(method))) {
								matchedOprs.put(opr, matcher);
							} else if (method.equals(HTTPMethod.HEAD)
									&& (methods.contains(HTTPMethod.HEAD) || methods.contains(HTTPMethod.GET))) {
								matchedOprs.put(opr, matcher);
							} else {
								invalidMethod.setTrue();
							}
						}
					}
				}
			}
		}
		return matchedOprs;
	}

	/**
	 * Raises MethodNotAllowedException only when nothing matched and at least one path match was
	 * rejected for its method. Otherwise getMatchingOperation chooses among the matches.
	 */
	private ResourceOperation getResourceNameFromRAD(ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		MutableBoolean invalidMethod = new MutableBoolean(false);
		Map<ResourceOperation, Matcher> matchedOprs = getMatchingResources(state, invalidMethod);

		if (matchedOprs == null) {
			return null;
		}

		if (matchedOprs.isEmpty() && invalidMethod.booleanValue()) {
			throw new MethodNotAllowedException();
		}

		ResourceOperation selectedOpr = getMatchingOperation(matchedOprs);
		return selectedOpr;
	}

	/**
	 * Drops the leading slash and the descriptor name: "/ns:api/items/5" becomes "/items/5",
	 * "/ns:api" becomes "/", and a null or empty URL becomes "".
	 */
	@Override
	public String removeNsNameFromUrl(String reqUrl) {
		if (StringUtils.isEmpty(reqUrl)) {
			return "";
		}

		// Skip the leading slash, then drop the node name segment.
		String strippedReqUrl = reqUrl.substring(1);
		if (strippedReqUrl.indexOf('/') == -1) {
			return "/";
		}
		return strippedReqUrl.substring(strippedReqUrl.indexOf('/'));
	}

	/**
	 * Cuts the directive before the first slash: "rad/ns:api/x" becomes "/ns:api/x". A URL without
	 * a slash yields "".
	 */
	@Override
	public String removeDirectiveFromUrl(String requestURL) {
		if (requestURL.indexOf('/') == -1) {
			return "";
		}
		return requestURL.substring(requestURL.indexOf('/'));
	}

	/**
	 * Passes document output through unchanged. Otherwise it unwraps the generated or status-code
	 * record for descriptors with radSource "swagger", builds a JSON:API body or trims the output
	 * and root element. It then moves declared response headers to the HTTP response, converts
	 * Date values to text and, for XML, renames the single output field.
	 */
	@Override
	public Values massageOutput(Values out, NSName svcName, ProtocolState state)
			throws NotFoundException, MethodNotAllowedException, AccessException {
		if (SWAGGER_DOC_SERVICE.equals(svcName.getFullName())) {
			return out;
		}

		IDataCursor cursor = out.getCursor();
		IDataUtil.remove(cursor, HTTP_METHOD);
		BaseService service = Namespace.getService(svcName);
		String requestURL = removeDirectiveFromUrl(state.getReqUrl());

		NSNode nsNode = null;
		String pathParams[] = requestURL.split("/");
		if (pathParams != null && pathParams.length >= 1) {
			// Only a first segment that is a valid name containing ':' is resolved; any other
			// first segment leaves nsNode null.
			if (StringUtils.isEmpty(NSName.validateName(pathParams[1])) && pathParams[1].indexOf(':') >= 0) {
				nsNode = Namespace.current().getNode(pathParams[1]);
				if (nsNode == null || !(nsNode instanceof NSRESTDescriptor)) {
					throw new NotFoundException();
				}
			}
		}

		int responseCode = state.getResponseCode();

		// Legacy handling needs both the system property (default false) and a legacy flag on the
		// descriptor that is null or true.
		boolean honorLegacy = checkHonorLegacyStructure(((NSRESTDescriptor) nsNode).getLegacyStructure());
		if (nsNode instanceof NSRESTV2Descriptor && "swagger".equals(((NSRESTV2Descriptor) nsNode).getRadSource())) {
			if (honorLegacy) {
				// In legacy mode the contents of _generatedResponse are passed to putData on the
				// output. With removeInputFromResponse set, the output restarts empty so input
				// fields are dropped.
				if (IDataUtil.get(cursor, "_generatedResponse") != null) {
					Object obj = IDataUtil.get(cursor, "_generatedResponse");
					IDataUtil.remove(cursor, "_generatedResponse");
					if (removeInputFromResponse) {
						out = new Values();
					}
					putData(obj, out.getCursor());
				} else {
					if (removeInputFromResponse) {
						out = new Values();
					}
				}
			} else {
				String responseRecordName = "_generatedResponse";
				boolean isHeadersAtRoot = true;
				IData headers = null;
				headers = IDataUtil.getIData(cursor, "headers");

				// A status other than 200 reads the record named after the code, such as "404",
				// and leaves headers out of the root.
				if (responseCode != 200) {
					isHeadersAtRoot = false;
					responseRecordName = Integer.toString(responseCode);
				}

				if (IDataUtil.get(cursor, responseRecordName) != null) {
					Object obj = IDataUtil.get(cursor, responseRecordName);
					IDataUtil.remove(cursor, responseRecordName);
					if (removeInputFromResponse) {
						out = new Values();
						if (isHeadersAtRoot && headers != null) {
							IDataUtil.put(out.getCursor(), "headers", headers);
						}
					}
					putData(obj, out.getCursor());
				} else {
					if (removeInputFromResponse) {
						out = new Values();
						if (isHeadersAtRoot && headers != null) {
							IDataUtil.put(out.getCursor(), "headers", headers);
						}
					}
				}
			}
		}
		if (isJSONAPIRequestType(state)) {
			out = buildJSONAPIResponse(state, out);
		} else {
			// When the service has no origin URI and input removal is on, the output goes through
			// extractOutputSigFromIpieline.
			if (service.getOriginURI() == null && removeInputFromResponse) {
				out = extractOutputSigFromIpieline(svcName, out);
			}
			NSRESTV2Descriptor rad = null;
			if (nsNode instanceof NSRESTV2Descriptor)
				rad = (NSRESTV2Descriptor) nsNode;
			if (rad != null && isJSONResponseType(state) && !rad.isAddRootElementToResponse()) {
				if (rad.getSwaggerUrl() == null && !isRootElementAutoGenerated(svcName)) {
					IDataCursor cur = out.getCursor();
					boolean status = cur.first();
					if (status) {
						out = Values.use(IDataUtil.getIData(cur));
						if (out == null) {
							out = new Values();
						}
					}
				}
			}
			boolean isXml = isXMLResponseType(state);

			RESTParam responseParam = null;
			if (rad != null) {
				RESTOperation operation = getRestOperationFromRAD(rad, state);

				if (operation != null) {
					responseParam = operation.getResponseParam();

					if (!honorLegacy) {
						IData headersIData = null;
						// For 200 the headers record is taken out of the body. For other codes the
						// status-specific response parameter replaces the default and its outer
						// record ("Untitled" or the definition name) is unwrapped before the
						// headers are removed.
						if (responseCode == 200) {
							headersIData = (IData) out.remove("headers");
						} else {
							RESTResponse res = (RESTResponse) operation.getResponse(Integer.toString(responseCode));
							if (res != null) {
								responseParam = res.getResponseParam();
								if (responseParam != null) {
									if (Strings.isEmpty(responseParam.getReferenceDefinition())) {
										removeOuter(out, "Untitled");
									} else {
										removeOuter(out, responseParam.getDefinitionName());
									}
								}
							}
							headersIData = (IData) out.remove("headers");
						}
						// Headers declared for this status code are converted and set on the HTTP
						// response; undeclared status codes set none.
						RESTResponse res = (RESTResponse) operation.getResponse(Integer.toString(responseCode));
						if (res != null) {
							addResponseHeaders(state, res.getHeaders(), rad.getRESTDefinitions(), headersIData);
						}
					}

					if (responseParam != null) {

						// XML output is converted by RESTXMLHelper; otherwise a referenced
						// definition or nested properties drive formatData, and primitive
						// responses go through formatRootData.
						if (isXml) {
							out = RESTXMLHelper.processXMLResponse(out, responseParam, rad, svcName);
						} else if (!Strings.isEmpty(responseParam.getReferenceDefinition())) {
							RESTDefinition responseDef = rad.getRESTDefinitions()
									.get(responseParam.getReferenceDefinition());
							Map<String, RESTParam> parameters = responseDef.getParameters();

							IDataCursor outCur = out.getCursor();
							if (outCur.first("$rootArray")) {
								Object values = outCur.getValue();
								if (values instanceof IData[]) {
									for (IData data : (IData[]) values) {
										formatData(data, parameters, rad.getRESTDefinitions(), false);
									}
								}
							} else {
								formatData(out, parameters, rad.getRESTDefinitions(), false);
							}
						} else if (responseParam.getNestedProperties() != null) {
							IDataCursor outCur = out.getCursor();
							if (outCur.first("$rootArray")) {
								Object values = outCur.getValue();
								if (values instanceof IData[]) {
									for (IData data : (IData[]) values) {
										formatData(data, responseParam.getNestedProperties(),
												rad.getRESTDefinitions(), false);
									}
								}
							} else {
								formatData(out, responseParam.getNestedProperties(), rad.getRESTDefinitions(), false);
							}
						} else {

							IDataCursor outCur = out.getCursor();
							if (outCur.first("$rootArray")) {
								// Each element of a primitive root array is converted for output
								// and then stored as its toString text, so an Integer 5 becomes
								// "5".
								Object[] values = (Object[]) outCur.getValue();
								String[] formattedArray = new String[values.length];
								int i = 0;
								for (Object data : values) {
									Object formattedData = formatRootData(data, responseParam, false);
									formattedArray[i++] = formattedData.toString();
								}
								outCur.setValue(formattedArray);
							} else if (outCur.first("$rootValue")) {
								outCur.setValue(formatRootData(outCur.getValue(), responseParam, false));
							}
						}
					}
				}
			}

			// With the new XML coder, a service whose output signature has exactly one field has
			// that field renamed to the response definition name. For example, "result" becomes
			// "Order", and isRestRequest is added to the output.
			if (isNewXMLCodderEnabled && isXml) {
				if (rad != null) {
					String paramName = getResponseParamName(state);
					if (!rad.isAddRootElementToResponse() && !isRootElementAutoGenerated(svcName)) {
						NSService nsService = Namespace.getService(svcName);
						if (nsService != null && nsService.getSignature() != null) {
							NSRecord outPutSig = nsService.getSignature().getOutput();
							if (outPutSig != null) {
								NSField[] fields = outPutSig.getFields();
								if (fields != null && fields.length == 1 && !rad.isAddRootElementToResponse()) {
									NSField field = fields[0];
									String fName = field.getName();
									Object obj = out.get(fName);
									out.remove(fName);
									out.put(paramName, obj);
								}
							}
						}
					}
				}
				out.put("isRestRequest", true);
			}
		}
		return out;
	}

	/**
	 * Boolean.valueOf makes only "true" in any letter case enable the property; an absent property
	 * counts as false.
	 */
	private boolean checkHonorLegacyStructure(Boolean legacyStructure) {
		boolean honorLegacyStructure = Boolean
				.valueOf(System.getProperty(HONOR_LEGACY_STRUCTURE, "false"));
		if (honorLegacyStructure && (legacyStructure == null || Boolean.TRUE.equals(legacyStructure))) {
			return true;
		}
		return false;
	}

	/**
	 * Header values are converted with the declared header parameters in output mode, so DATE and
	 * DATE_TIME headers holding Date values become ISO strings, and a null value is set as null.
	 */
	private void addResponseHeaders(ProtocolState state, Map<String, RESTParam> headers,
			Map<String, RESTDefinition> restDefinitions, IData headersIData) {

		// The map wraps the same IData, so the values it reads after formatData are the converted
		// ones. Each value is written as its text form.
		IDataMap map = new IDataMap(headersIData);
		formatData(headersIData, headers, restDefinitions, false);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			state.gRespHdr.setField(entry.getKey(), Objects.toString(entry.getValue(), null));
		}
	}

	/**
	 * Removes the entry under variableName and passes its value to putData on the same output.
	 * Nothing changes when the key is absent.
	 */
	private void removeOuter(Values out, String variableName) {
		IDataCursor cur = out.getCursor();
		if (cur.first(variableName)) {
			Object obj = cur.getValue();
			cur.delete();
			putData(obj, out.getCursor());
		}
	}

	/**
	 * Walks the parameter map recursively. OBJECT and REFERENCE parameters recurse into IData or
	 * IData[] values with their nested or referenced fields, and leaf parameters go to
	 * formatParameterData. When a key is missing but $rootArray is present, each element is
	 * formatted with the whole parameter map again. A null record or map does nothing.
	 */
	public static void formatData(IData out, Map<String, RESTParam> parameters, Map<String, RESTDefinition> definitions,
			boolean isInput) {
		if (out == null || parameters == null)
			return;

		for (Map.Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
			if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
				Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
				IDataCursor idc = out.getCursor();
				if (idc.first(paramEntry.getKey())) {
					Object values = idc.getValue();

					if (values instanceof IData) {
						formatData((IData) values, nestedProperties, definitions, isInput);
					} else if (values instanceof IData[]) {
						for (IData data : (IData[]) values) {
							formatData(data, nestedProperties, definitions, isInput);
						}
					}
				} else if (idc.first("$rootArray")) {
					Object values = idc.getValue();

					if (values instanceof IData[]) {
						for (IData data : (IData[]) values) {
							formatData(data, parameters, definitions, isInput);
						}
					}
				} else {
					formatParameterData(out, paramEntry.getValue(), isInput);
				}

				idc.destroy();
			} else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
				// A reference to a definition that is not in the map leaves the entry untouched.
				RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
				if (nestedRef != null) {
					Map<String, RESTParam> nestedParameters = nestedRef.getParameters();

					IDataCursor idc = out.getCursor();
					if (idc.first(paramEntry.getKey())) {
						Object values = idc.getValue();
						if (values instanceof IData) {
							formatData((IData) values, nestedParameters, definitions, isInput);
						} else if (values instanceof IData[]) {
							for (IData data : (IData[]) values) {
								formatData(data, nestedParameters, definitions, isInput);
							}
						} else {
							// A non-record value under a reference parameter is discarded: an
							// array parameter gets an empty IData[], and any other gets null.
							if (paramEntry.getValue().isArray()) {
								idc.setValue(new IData[0]);
							} else {
								idc.setValue(null);
							}
						}
					} else if (idc.first("$rootArray")) {
						Object values = idc.getValue();

						if (values instanceof IData[]) {
							for (IData data : (IData[]) values) {
								formatData(data, parameters, definitions, isInput);
							}
						}
					} else {
						formatParameterData(out, paramEntry.getValue(), isInput);
					}
					idc.destroy();
				}

			} else {
				IDataCursor idc = out.getCursor();
				if (idc.first(paramEntry.getKey())) {
					formatParameterData(out, paramEntry.getValue(), isInput);
				} else if (idc.first("$rootValue")) {
					// A bare $rootValue is converted only for the parameter keyed "Untitled" and
					// only for DATE or DATE_TIME; other types stay as they are.
					if (paramEntry.getKey().equals("Untitled")) {
						Object value = idc.getValue();
						if (paramEntry.getValue().getType() == RESTParamType.DATE) {
							if (isInput) {
								idc.setValue(stringToDate((String) value, true));
							} else {
								if (value instanceof Date) {
									idc.setValue(dateToString((Date) value, true));
								}
							}
						} else if (paramEntry.getValue().getType() == RESTParamType.DATE_TIME) {
							if (isInput) {
								idc.setValue(stringToDate((String) value, false));
							} else {
								if (value instanceof Date) {
									idc.setValue(dateToString((Date) value, false));
								}
							}
						}
					}
				} else if (idc.first("$rootArray")) {
					Object values = idc.getValue();

					if (values instanceof IData[]) {
						for (IData data : (IData[]) values) {
							formatData(data, parameters, definitions, isInput);
						}
					}
				}
				idc.destroy();
			}
		}
	}
	
	/**
	 * A date uses the system default zone and prints the ISO local date. A date-time is shifted to
	 * UTC and printed with ISO_OFFSET_DATE_TIME, so the offset appears as "Z".
	 */
	public static String dateToString(Date date, boolean isDate) {
		if(isDate) {
			return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
		} else {
			return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"))
					.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}
	}

	/**
	 * An empty input returns null. A date is parsed as an ISO local date at the start of day in
	 * the system default zone. A date-time must carry an offset and is parsed to an instant, and a
	 * malformed string throws DateTimeParseException.
	 */
	public static Date stringToDate(String date, boolean isDate) {
		if (Strings.isEmpty(date)) {
			return null;
		}
		if(isDate) {
			LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
			return Date.from(Instant.from(localDate.atStartOfDay(ZoneId.systemDefault())));
		} else {
			// Second-of-minute 60 is outside the range the ISO_OFFSET_DATE_TIME parse accepts, so
			// a leap second is moved back one second; every ":59:60" in the string is replaced.
			if (date.contains(":59:60")) {
				date = date.replace(":59:60", ":59:59");
			}
			ZonedDateTime zonedDateTime = ZonedDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			return Date.from(zonedDateTime.toInstant());
		}
	}

	/**
	 * Returns the first resource node with an operation whose pattern matches the path and whose
	 * methods allow the request; OPTIONS matches only through that HEAD-to-GET rule, never the
	 * direct one. Fallback names are collected into a Set, whose iteration order is unspecified.
	 */
	@Override
	protected NSRESTResource getResourceNode(String requestURLWithDirective, HTTPMethod method) {
		NSRESTResource restResource= null;
		// Even with the directive, "rad/ns:api/x" splits to ["rad","ns:api","x"], so index 1 still
		// holds the node name.
		NSRESTV2Descriptor rad = (NSRESTV2Descriptor) Namespace.current()
				.getNode(getRADName(requestURLWithDirective));
		
		if (rad == null) {
			return null;
		}
		
		String requestURL = requestURLWithDirective.substring(requestURLWithDirective.indexOf('/'));
		requestURL = removeNsNameFromUrl(requestURL);
		requestURL = removeEndSlash(requestURL);

		Set<String> resourceNodeNames = rad.getResourceNodeNSNames();
		if (resourceNodeNames == null || resourceNodeNames.isEmpty()) {
			resourceNodeNames = rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct()
					.collect(Collectors.toSet());
		}

		for (String resourceNodeName : resourceNodeNames) {
			String restV2NodeName = resourceNodeName;
			NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(restV2NodeName);
			if (restV2Node != null) {
				com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
				if (resource != null && resource.getOperations() != null && !resource.getOperations().isEmpty()) {
					for (ResourceOperation opr : resource.getOperations()) {
						Pattern pattern = opr.getPattern();
						String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
						Pattern newPattern = Pattern.compile(patternString);
						Matcher matcher = newPattern.matcher(requestURL);
						if (matcher.matches()) {
							Set<HTTPMethod> methods = opr.getHttpMethods();
							if (!method.equals(HTTPMethod.OPTIONS) && methods.contains(method)) {
								restResource = restV2Node;
								return restResource;
							} else if (method.equals(HTTPMethod.HEAD) && methods.contains(HTTPMethod.GET)) {
								restResource = restV2Node;
								return restResource;
							} 
						}
					}
				}
			}
		}
		return restResource;
	}
	
	/**
	 * The Content-Type is replaced by its ContentManager mapping when one exists, then compared
	 * exactly. "application/xml; charset=UTF-8" counts as XML only if the mapping reduces it to
	 * "application/xml" or "text/xml".
	 */
	protected boolean isXMLRequestType(ProtocolState state) {
		boolean enableXMLHandling = Boolean
				.valueOf(System.getProperty(ENABLE_XML_HANDLING, "true"));
		String contentType = state.getRequestFieldValue("Content-Type");
		String mappedContentType = ContentManager.getContentMapping(contentType);
		if (!Strings.isEmpty(contentType) && !Strings.isEmpty(mappedContentType)) {
			contentType = mappedContentType;
		}

		if (contentType != null && (contentType.equals("application/xml") || contentType.equals("text/xml"))
				&& enableXMLHandling) {
			return true;
		}

		return false;
	}
}
