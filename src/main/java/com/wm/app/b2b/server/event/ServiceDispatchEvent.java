/*
 * Gathers figures about a service invocation that has just finished into one string-keyed map and
 * serves them through the IServiceStatus getters. Each constructor starts from a different kind of
 * state. HTTP extraction ends by calling protocol extraction, which first calls invoke extraction,
 * and each step only fills entries that are still missing. Getters lazily run processData once to
 * derive status and code, add package and name, and copy values into fields; after that the
 * processed flag blocks further invoke extraction. The static resolveApiCategory writes an API
 * category onto an invoke state's protocol properties.
 */
package com.wm.app.b2b.server.event;

import com.zallador.is.monitor.api.ApiCategory;
import com.zallador.is.monitor.api.EventType;
import com.zallador.is.monitor.lucene.Utils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.stats.IServiceStatus;
import com.wm.app.b2b.server.stats.v2.StatsMonKey;
import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Event created at end of invoked Service (Flow) to contain data about the Service that was just executed.
 * 
 */
public class ServiceDispatchEvent extends BaseEvent implements IServiceStatus {

	private static final long serialVersionUID = 1L;

	public static final String CODE_KEY = "code";
	public static final String STATUS_KEY = "status";
	public static final String STATEFUL_KEY = "stateful";
	public static final String DURATION_KEY = "dur";
	public static final String REQUEST_SIZE_KEY = "reqSize";
	public static final String RESPONSE_SIZE_KEY = "respSize";
	public static final String NAME_KEY = "name";
	public static final String API_CAT_KEY = "apiCat";
	public static final String ORIGIN_KEY = "origin";
	public static final String PKG_KEY = "pkg";
	public static final String METHOD_KEY = "meth";
	public static final String PATH_KEY = "path";


	/**
	 * Set by processData; once true, extractInvokeState returns at once and processData skips all
	 * derivation, so every extraction must happen before the first getter that processes.
	 */
	private boolean processed = false;

	/**
	 * Raw and derived values live here under the *_KEY names; getMap and getEventData hand this
	 * map out, so the fields below are caches of its entries.
	 */
	transient IDataMap stateMap;
	transient private NSService nssService = null;

	private String name = null;
	boolean stateful = false;
	private long reqSize = 0L;
	private long respSize = 0L;
	/**
	 * Stays 'U' until processData finds a STATUS_KEY entry.
	 */
	private char statusChar = 'U';
	int code = 0;
	private String method = null;
	private String execpath = null;
	private ApiCategory apiCat = null;
	private String origin = null;

	// data retrieved from InvokeState.errorInfo:
	private Values errorInfo = null;

	/**
	 * One constant per constructor, passed to the base constructor; SAMPLE marks the no-arg form.
	 */
	private static enum InvokeStateType {
		SAMPLE, HTTP_STATE, PROTOCOL_STATE, INVOKE_STATE
	};

	Throwable thrownExc = null;
	
	
	/** No-Arg constructor */
	public ServiceDispatchEvent() {
		// Nothing is extracted here, so with no exception processData later records status 'Y' and
		// code 0.
		super(InvokeStateType.SAMPLE);
		stateMap = new IDataMap();
	}


	/**
	 * Value constructor - initializes the entire automated collection data
	 * @param httpState - httpState of run service
	 * @param t - the caught throwable exception
	 */
	public ServiceDispatchEvent(HTTPState httpState, Throwable t) {
		super(InvokeStateType.HTTP_STATE);
		stateMap = new IDataMap();

		if (httpState == null) {
			throw new IllegalArgumentException("'HTTPState' is a required parameter");
		}
		
		thrownExc = t;

		extractHttpState(httpState);
	}
	

	/**
	 * Value constructor - initializes the entire automated collection data
	 * @param protState - protocolState of run service
	 * @param t - the caught throwable exception
	 */
	public ServiceDispatchEvent(ProtocolState protState, Throwable t) {
		super(InvokeStateType.PROTOCOL_STATE);
		stateMap = new IDataMap();

		if (protState == null) {
			throw new IllegalArgumentException("'ProtocolState' is a required parameter");
		}
		
		thrownExc = t;

		extractProtocolState(protState);
	}
	

	/**
	 * Value constructor - initializes the entire automated collection data
	 * @param invokeState - invokeState of run service (the current state if null)
	 * @param t - Thrown Exception
	 */
	public ServiceDispatchEvent(InvokeState invokeState, Throwable t) {
		super(InvokeStateType.INVOKE_STATE);
		stateMap = new IDataMap();

		if (invokeState == null) {
			// A null argument falls back to InvokeState.getCurrentState(); the exception below is
			// thrown only when that also yields null.
			invokeState = InvokeState.getCurrentState();
		}

		if (invokeState == null) {
			throw new IllegalArgumentException("'InvokeState' is a required parameter");
		}
		
		thrownExc = t;
		
		extractInvokeState(invokeState);
	}
	
	
	public void setDuration(long dur) {
		// Negative durations are ignored and leave any earlier value in place; getDuration returns
		// 0 when no Long is stored.
		if (dur >= 0L) {
			stateMap.put(DURATION_KEY, Long.valueOf(dur));
		}
	}
	
	
	public long getDuration() {
		long dur = 0L;
		Object obDur = stateMap.get(DURATION_KEY);
		if (obDur instanceof Long) {
			dur = ((Long)obDur).longValue();
		}
		return dur;
	}
	

	/**
	 * @return the nssService
	 */
	public NSService getNssService() {
		return nssService;
	}


	/**
	 * @return the apiCat
	 */
	public ApiCategory getApiCat() {
		// toApiCategory never returns null, so a missing or unrecognised map entry resolves to
		// UNKNOWN_SERVICE and is cached from then on.
		if (apiCat == null) {
			processData();
			apiCat = toApiCategory(stateMap.get(API_CAT_KEY));
		}

		if (apiCat == null) {
			apiCat = ApiCategory.UNKNOWN_SERVICE;
		}

		return apiCat;
	}

	public String getOrigin() {
		// Only a non-null value is cached; while the map has no origin, each call reads the map
		// again.
		if (origin == null) {
			processData();
			origin = (String) stateMap.get(ORIGIN_KEY);
		}
		return origin;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		if (name == null) {
			processData();
			name = (String) stateMap.get(NAME_KEY);
		}
		return name;
	}


	/**
	 * @return the method
	 */
	public String getMethod() {
		if (method == null) {
			processData();
			method = (String) stateMap.get(METHOD_KEY);
		}
		return method;
	}


	public String getExecPath() {
		if (execpath == null) {
			processData();
			execpath = (String) stateMap.get(PATH_KEY);
		}
		return execpath;
	}


	/**
	 * @return the receivedSize
	 */
	public long getRequestSize() {
		if (!this.processed) {
			processData();
		}

		// The map is consulted only while the field is zero or negative; HTTP extraction sets
		// both, so for other states this reads the stored Long if one exists.
		if (this.reqSize <= 0) {
			Object o = this.stateMap.get(REQUEST_SIZE_KEY);
			if (o instanceof Long) {
				this.reqSize = ((Long)o).longValue();
			}
		}
		return this.reqSize;
	}


	/**
	 * @return the sentSize
	 */
	public long getResponseSize() {
		if (!this.processed) {
			processData();
		}

		if (this.respSize <= 0) {
			Object o = this.stateMap.get(RESPONSE_SIZE_KEY);
			if (o instanceof Long) {
				this.respSize = ((Long)o).longValue();
			}
		}
		return this.respSize;
	}


	/**
	 * @return the stateFul
	 */
	public boolean isStatefulSession() {
		if (!this.processed) {
			processData();
		}
		return this.stateful;
	}


	@Override
	public Throwable getThrownException() {
		return this.thrownExc;
	}


	@Override
	public Exception getException() {
		if (this.thrownExc == null) {
			return null;
		}

		// Throwables that are not Exceptions, such as Errors, are wrapped in a new Exception with
		// the original as cause, so each call returns a new wrapper.
		if (this.thrownExc instanceof Exception) {
			return (Exception)this.thrownExc;
		}
		return new Exception(this.thrownExc);
	}

	@Override
	public int getStatus() {
		// Returns the numeric code from the map, the same value as getCode, not the Y/N character;
		// processData is called every time but guards itself.
		int ret = 0;
		
		// process data if not yet processed:
		processData();
		
		// retrieve data if necessary: 
		Object obCode = stateMap.get(CODE_KEY);
		if (obCode instanceof Integer) {
			ret = ((Integer)obCode).intValue();
		}

		return ret;
	}


	/**
	 * @return the statusChar
	 */
	@Override
	public char getStatusChar() {
		// process data if not yet processed:
		if (!this.processed) {
			processData();
		}
		
		return this.statusChar;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		int ret = 0;
		processData();
		
		Object obCode = stateMap.get(CODE_KEY);
		// retrieve data if necessary: 
		if (obCode instanceof Integer) {
			ret = ((Integer)obCode).intValue();
		}

		return ret;
	}

	public Map<String, Object> getMap() {
		if (!this.processed) {
			processData();
		}

		return this.stateMap;
	}
	
	public boolean isProcessed() {
		return this.processed;
	}

	public void setProcessed(boolean state) {
		this.processed = state;
	} 


	private static ApiCategory toApiCategory(Object ob) {
		ApiCategory ret = null;

		// A string must equal an enum constant name exactly; for example "foo" makes valueOf
		// throw, the catch swallows it, and the result falls to UNKNOWN_SERVICE.
		if (ob instanceof String) {
			try { 
				ret = ApiCategory.valueOf(ob.toString());
			} catch (Exception e) { }
		} else if (ob instanceof ApiCategory) {
			ret = (ApiCategory)ob;
		}

		if (ret == null) {
			ret = ApiCategory.UNKNOWN_SERVICE;
		}
		return ret;
	}

	private void extractHttpState(HTTPState httpState) {
		
		if (httpState != null) {
			
			ApiCategory cat = toApiCategory(httpState.getProtocolProperty("apicat"));
			// An unknown category defaults to SERVICE_HTTP; the origin property is read only when
			// the request carried a known category.
			if (ApiCategory.UNKNOWN_SERVICE == cat) {
				cat = ApiCategory.SERVICE_HTTP;
				stateMap.put(API_CAT_KEY, cat);
				
			} else {
				origin = (String) httpState.getProtocolProperty("origin");
				stateMap.put(ORIGIN_KEY, origin);
				
			}
			
			code = 0;

			// capture the invoked status:
			if (httpState.getResponseHeader() != null) {
				code = httpState.getResponseHeader().getResponseCode();
				// Real HTTP codes map by threshold: 200 and 399 give 'Y', 400 and 404 give 'N';
				// codes of 99 or less, such as 0, fall back to the header's statusIsValid.
				if (code > 99) {
					// code > 99, it is a real code:
					stateMap.put(STATUS_KEY, Character.valueOf((code > 399) ? 'N' : 'Y'));
				} else {
					// code 99 or less, translate to Y/N:
					stateMap.put(STATUS_KEY, Character.valueOf((httpState.getResponseHeader().statusIsValid()) ? 'Y' : 'N'));
				}
			}

			// Stored even with no response header, as 0; STATUS_KEY is then absent, so processData
			// decides status from the exception or error info.
			stateMap.put(CODE_KEY, Integer.valueOf(code));

			// get the http response size:
			respSize = 0;
			if (httpState.getResponse() != null) {
				respSize = httpState.getResponse().getOutputSize();
			}
			stateMap.put(RESPONSE_SIZE_KEY, Long.valueOf(respSize));
	
			// get the size of the incoming http request:
			reqSize = 0;
			if (httpState.getRequest() != null) {
				HttpHeader header = httpState.getRequest().getHeader();

				int reqMethodType = header.getRequestType();
				// The request type is an index into the method name table, checked against both
				// ends before use.
				if (reqMethodType >= 0 && reqMethodType < HttpHeader.reqStrType.length) {
					method = HttpHeader.reqStrType[reqMethodType];
					stateMap.put(METHOD_KEY, method);
				}

				// The header value is cast to String and trimmed; a non-numeric value, or a failed
				// cast, is caught, logged at debug level, and reqSize stays 0.
				Object contentLengthValue = header.getFieldValue("Content-Length");
				if (contentLengthValue != null) {
					try {
						reqSize = Long.parseLong(((String)contentLengthValue).trim());
					} catch (Exception e) {
						// Debug Plus Log
						JournalLogger.logDebugPlus(
								4, // log level
								9998, // error code
								109, // subtype code
								new Object[] {
										String.format("Content-Length not numeric! - value ignored (%s)", contentLengthValue)
								});
					}
				}
			}
			
			stateMap.put(REQUEST_SIZE_KEY, Long.valueOf(reqSize));
		
			// Protocol extraction runs last so that the category and origin entries set above are
			// not overwritten by the invoke-state step.
			extractProtocolState(httpState);
		}
		
	}
	
	/**
	 * Retrieve additional data from the ProtocolState
	 * 
	 * @param protocolState - State of the protocol
	 */
	protected final void extractProtocolState(ProtocolState protocolState) {

		if (protocolState != null) {
			// Invoke extraction runs first so that its origin property, if any, is already in the
			// map for the lookups below.
			extractInvokeState(protocolState.getInvokeState());

			// Origin is taken from the field, then the map, then the request URL, stopping at the
			// first non-null.
			if (origin == null) {
				origin = (String) stateMap.get(ORIGIN_KEY);
			}

			if (origin == null) {
				origin = protocolState.getHttpRequestUrl();
			}

			Throwable t = getThrownException();
			// With an exception and TRACE logging enabled, status is forced to 'N' and the
			// message, or the class name when it has none, is appended after '^'; for example
			// origin "/a" and message "boom" give "/a^boom".
			if (t != null && Utils.isLogLevel(EventType.TRACE)) {
				stateMap.put(STATUS_KEY, Character.valueOf('N'));				
				String msg = t.getMessage();
				if (msg == null) {
					msg = t.getClass().getName();
				}
				if (origin == null) {
					origin = msg;
				} else {
					origin = origin + "^" + msg;
				}
			}
			// Written even when origin is still null.
			stateMap.put(ORIGIN_KEY, origin);
		}
	}


	/**
	 * Extract data from the InvokeState object
	 * @param invokeState
	 */
	private void extractInvokeState(InvokeState invokeState) {
		// Does nothing after processing, and nothing for a null state.
		if (!processed && invokeState != null) {
			
			ProtocolInfoIf protocolInfo = invokeState.getProtocolInfoIf();
			
			if (protocolInfo != null) {
				
				// Category and origin are filled only when no earlier step set them; an
				// UNKNOWN_SERVICE category is not stored at all.
				if (stateMap.get(API_CAT_KEY) == null) {
					ApiCategory cat = toApiCategory(protocolInfo.getProtocolProperty("apicat"));
					if (cat != ApiCategory.UNKNOWN_SERVICE) {
						apiCat = cat;
						stateMap.put(API_CAT_KEY, cat);
					}
				}
				
				if (stateMap.get(ORIGIN_KEY) == null) {
					String value = (String) protocolInfo.getProtocolProperty("origin");
					if (StringUtils.isNotEmpty(value)) {
						origin = value;
						stateMap.put(ORIGIN_KEY, origin);
					}
				}
				
			}
			
			Session session = invokeState.getSession();
			// A missing session counts as not stateful.
			if (session == null) {
				// registry object:
				stateMap.put(STATEFUL_KEY, Boolean.valueOf(false));
			} else {
				// registry object:
				stateMap.put(STATEFUL_KEY, Boolean.valueOf((session.isStateful())));
			}
			
			this.errorInfo = invokeState.getErrorInfo();
			this.nssService = invokeState.getService();
			// The execution path comes from StatsMonKey and is read back lazily by getExecPath.
			stateMap.put(PATH_KEY, StatsMonKey.getExecPath(invokeState));
		}
	}
	
	
	/**
	 * Process the internal raw data to calculate final values
	 */
	private void processData() {
		if (!this.processed) {
			boolean err = false;
			// Status and code are derived only when no step recorded a status: an exception or
			// non-empty error info gives 'N' and 1, otherwise 'Y' and 0.
			if (!stateMap.containsKey(STATUS_KEY)) {
				err = (thrownExc != null || (errorInfo != null && errorInfo.size() > 0));
				// set the error state according to the exception:
				if (err) {
					stateMap.put(STATUS_KEY, Character.valueOf('N'));
					stateMap.put(CODE_KEY, Integer.valueOf(1));
				} else {
					stateMap.put(STATUS_KEY, Character.valueOf('Y'));
					stateMap.put(CODE_KEY, Integer.valueOf(0));
				}
			}
			
			// add package name to registry
			if (this.nssService != null) {
				// Package and name come from the service captured during invoke extraction;
				// without one, getName returns null.
				if (this.nssService.getPackage() != null) {
					this.stateMap.put(PKG_KEY, this.nssService.getPackage().getName());
				}
				if (this.nssService.getNSName() != null) {
					this.stateMap.put(NAME_KEY, this.nssService.getNSName().getFullName());
				}
			}
			
			// capture session -> statefullness:
			Object obStateful = stateMap.get(STATEFUL_KEY);
			if (obStateful != null) {
				// The stored value is assumed to be a Boolean, as extractInvokeState writes it.
				this.stateful = ((Boolean)obStateful).booleanValue();
			}
			
			// cache code from registry:
			Object value = stateMap.get(CODE_KEY);
			if (value != null) {
				code = ((Integer)value).intValue();
			}
			
			// cache status char from registry:
			value = stateMap.get(STATUS_KEY);
			if (value != null) {
				statusChar = ((Character)value).charValue();
			}
		}
		
		// Set outside the guard, so repeated calls are cheap no-ops until setProcessed(false)
		// re-enables processing.
		this.processed = true;
	}
	

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("%s:%s", getSource(), this.stateMap);
	}


	@Override
	public IData getEventData() {
		// Does not call processData, so derived entries such as status, code, package and name
		// appear only if a getter already processed the event.
		return stateMap.getIData();
	}


	@Override
	public String getSignature() {
		return "null";
	}
	
	/**
	 * Check if the API Category is populated/resolved and try to resolve it from acquired data from invoke state. 
	 * @param invokeState
	 * @return true if a protocol property was updated
	 */
	public static boolean resolveApiCategory(InvokeState invokeState) {
		// Acts only when the state's current apicat property resolves to UNKNOWN_SERVICE, then
		// tries in order: any HTTPState becomes SERVICE_HTTP, then a category derived from the
		// service, then a non-empty JMS trigger name, which also becomes the origin.
		boolean updated = false;
		if (invokeState != null) {
			ProtocolInfoIf protocolInfo = invokeState.getProtocolInfoIf();
			if (protocolInfo != null) {
				ApiCategory cat = toApiCategory(protocolInfo.getProtocolProperty("apicat"));
				if (cat == ApiCategory.UNKNOWN_SERVICE) {
					JMSInvokeState jms = invokeState.getJMSInvokeState();
					
					// Computed for every branch but used only by the second; an HTTPState always
					// takes the first branch regardless of this value.
					cat = toApiCategory(StatsMonKey.apiFromClassName(invokeState.getService()));
					if (protocolInfo instanceof HTTPState) {
						protocolInfo.setProtocolProperty("apicat", ApiCategory.SERVICE_HTTP.name());
						updated = true;
					} else if (cat != ApiCategory.UNKNOWN_SERVICE) {	
						protocolInfo.setProtocolProperty("apicat", cat.name());
						updated = true;
					} else if (StringUtils.isNotEmpty(jms.getJMSTriggerName())) {
						protocolInfo.setProtocolProperty("apicat", ApiCategory.SERVICE_JMS.name());
						protocolInfo.setProtocolProperty("origin", jms.getJMSTriggerName());
						updated = true;
					}
				}
			}
		}
		return updated;
	}

}
