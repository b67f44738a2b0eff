/*
 * Identifies a monitored invocation by API category, origin and service name, plus code, status,
 * statefulness, method and execution path for drill-down. Keys are built from services, invoke
 * state or event fields. toKey() turns a key into a pipe-separated string, and valueOf(String)
 * parses it back, falling back to shared placeholder keys on null or malformed input. Getters for
 * the main fields substitute placeholders for null, while toKey() writes the raw field values.
 */
package com.wm.app.b2b.server.stats.v2;

import com.zallador.is.monitor.api.ApiCategory;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

/**
 * Key identifying a monitored service invocation: API category, origin,
 * service name, status code, status, statefulness, method and execution path.
 */
public class StatsMonKey {
	
	//Create a null type object which is to be used for all nulls/empty objects
	public static final String NULL = "Unknown";
	private static final String CORRUPT = "Corrupted";
	/**
	 * Shared instances: valueOf(String) returns these same objects for null or malformed keys, so
	 * every such caller gets the identical key.
	 */
	public static final StatsMonKey KEY_NULL = new StatsMonKey(NULL, NULL, NULL);
	public static final StatsMonKey KEY_CORRUPTED = new StatsMonKey(CORRUPT, CORRUPT, CORRUPT);
	/**
	 * Built when the class is first initialised, in whatever namespace is current at that moment.
	 */
	public static final NSService NULL_SERVICE = new NullService();
	
	//apiCat
	private String apiCat = null;
	//Origin
	private String origin = null;
	//nsName
	private String nsName = null;
	
	//Additional keys for advanced drill down statistics
	//Code - provided by metric
	private int code = -110;
	//Status - 'U' until set
	private char status = 'U';
	//Stateful - provided by metric
	private boolean stateful = false;
	//Method
	private String method = null;
	//Exec Path
		private String execPath = null;
	
	/**
	 * Leaves every field at its default. getApiCat then reports UNKNOWN_SERVICE, and origin and
	 * name report Unknown.
	 */
	public StatsMonKey() {
	}
	
	public StatsMonKey(String apiCat, String origin, String nsName) {
		//apiCat
		this.apiCat = apiCat;
		//Origin
		this.origin = origin;
		this.nsName = nsName;
	}
	
	//apiCat
	public String getApiCat() {
		if (this.apiCat==null) {
			return ApiCategory.UNKNOWN_SERVICE.name();
		}
		return this.apiCat;
	}
	public StatsMonKey setApiCat(String apiCat) {
		this.apiCat = apiCat;
		return this;
	}
	
	//Origin
	public String getOrigin() {
		if (this.origin==null) {
			return NULL; 
		}
		return this.origin; 
	}
	public StatsMonKey setOrigin(String origin) {
		this.origin = origin;
		return this;
	}

	public String getMethod() {
		if (this.method==null) {
			return NULL;
		}
		return this.method; 
	}
	public StatsMonKey setMethod(String method) {
		this.method = method;
		return this;
	}

	/**
	 * Unlike the other getters, returns null rather than Unknown when no path was set.
	 */
	public String getExecPath() {
		return this.execPath; 
	}
	public StatsMonKey setExecPath(String execPath) {
		this.execPath = execPath;
		return this;
	}
	//nsName
	public String getNsName() {
		if (this.nsName==null) {
			return NULL; 
		}
		return this.nsName; 
	}
	/**
	 * Resolves the package through the namespace; returns null when the name is unset or no
	 * service is registered under it.
	 */
	public String getPackage() {
		return getPackage(this.nsName); 
	}
	
	//code
	public int getCode() {
		return this.code; 
	}
	public StatsMonKey setCode(int code) {
		this.code = code;
		return this;
	}
	
	//status
	public char getStatus() {
		return this.status; 
	}
	public StatsMonKey setStatus(char status) {
		this.status = status;
		return this;
	}
	
	//stateful
	public boolean getStateful() {
		return this.stateful; 
	}
	public StatsMonKey setStateful(boolean state) {
		this.stateful = state;
		return this;
	}
	
	/**
	 * Writes the eight raw fields, each followed by a pipe, so null fields appear as the text
	 * null. Example: category SERVICE_FLOW, origin http, name pkg:svc and defaults give
	 * SERVICE_FLOW|http|pkg:svc|-110|U|false|null|null|.
	 */
	public String toKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.apiCat).append('|').append(this.origin).append('|').append(this.nsName).append('|')
			.append(this.code).append('|').append(this.status).append('|').append(this.stateful).append('|')
			.append(this.method).append('|').append(this.execPath).append('|');
		return sb.toString();
	}
	
	public static StatsMonKey valueOf( String key ) {
		StatsMonKey monKey = null;
		
		if ( key==null ) {
			monKey = KEY_NULL;
		} else {
			// split drops trailing empty strings, so the closing pipe still yields eight parts. A
			// pipe inside a field changes the count, and the key is reported as corrupted.
			String[] parts = key.split("\\|");
			if (parts==null || parts.length!=8) {
				//Return a tainted key
				//NOT THROWABLE AT THIS POINT
				IllegalArgumentException iae = new IllegalArgumentException( String.format( " Corrupted Stats monitor key: %s",key) );
				JournalLogger.logDebugPlus( 4, 9998, 109, iae.getLocalizedMessage(), iae);
				monKey = KEY_CORRUPTED;
			} else {
				//Create base monKey object
				monKey = new StatsMonKey(parts[0],parts[1],parts[2]);
				// A non-numeric code or an empty status part throws here and is logged, and the
				// whole key becomes KEY_CORRUPTED. Boolean.valueOf does not throw: anything but
				// true, in any letter case, gives false.
				try {
					monKey.setCode(Integer.valueOf(parts[3]));
					monKey.setStatus(parts[4].charAt(0));
					monKey.setStateful(Boolean.valueOf(parts[5]));
					monKey.setMethod(parts[6]);
					monKey.setExecPath(parts[7]);
				} catch (Exception e) {
					//Return a tainted key
					//NOT THROWABLE AT THIS POINT
					IllegalArgumentException iae = new IllegalArgumentException( String.format( " Corrupted Stats monitor key: %s",key) );
					JournalLogger.logDebugPlus( 4, 9998, 109, iae.getLocalizedMessage(), iae);
					monKey = KEY_CORRUPTED;
				}
			}
		}
		return monKey;
	}
	
	/**
	 * A null service, or any failure reading its class or name, yields an empty key instead of an
	 * exception. Origin is left null in every case.
	 */
	public static StatsMonKey valueOf( NSService svc ) {
		StatsMonKey monKey = null;
		if ( svc==null ) {
			monKey = new StatsMonKey();
		} else {
			try {
				monKey = new StatsMonKey(apiFromClassName( svc ), null, svc.getNSName().getFullName());
			} catch( Exception e) {
				monKey = new StatsMonKey();
				IllegalStateException ise = new IllegalStateException( String.format( "Unable to derive apiCat from service (%s).  Details: %s",svc.getNSName(),e.getMessage()));
				JournalLogger.logDebugPlus( 4, 9998, 109, ise.getLocalizedMessage(), ise);
			}
		}
		return monKey;
	}
	/**
	 * Unlike the other factories, this one throws when the name is missing; a null category
	 * defaults to UNKNOWN_SERVICE.
	 */
	public static StatsMonKey valueOf( ApiCategory apiCat, String origin, NSName nsName ) {
		StatsMonKey monKey = null;
		if ( apiCat==null ) {
			apiCat = ApiCategory.UNKNOWN_SERVICE;
		}
		if ( nsName==null ) {
			throw new IllegalArgumentException("'nsName' is a required parameter");
		} else {
			monKey = new StatsMonKey(apiCat.name(), origin, nsName.getFullName());
		}
		return monKey;
	}
	/**
	 * Adds the execution path and statefulness from the invoke state when one is given; a null
	 * state leaves both at their defaults.
	 */
	public static StatsMonKey valueOf( NSService svc, InvokeState state ) {
		StatsMonKey monKey = StatsMonKey.valueOf( svc );
		if ( state!=null ) {
			monKey.setExecPath( StatsMonKey.getExecPath( state ) );
			monKey.setStateful( ! state.isStatelessSession() );
		}
		return monKey;
	}
	
	//Derive the apiCategory from the lower-cased simple class name of the service
	public static String apiFromClassName(NSService nss) {
		
		// Compares only the class name after the last dot, lower-cased. For example, a class named
		// x.y.FlowSvcImpl gives flowsvcimpl and so SERVICE_FLOW. Any other name, or a null
		// service, gives UNKNOWN_SERVICE.
		ApiCategory apiCategory = ApiCategory.UNKNOWN_SERVICE;
		String cName = null;
		if(nss!=null) {
			Class clazz = nss.getClass();
			if (clazz!=null) {
				cName = clazz.getName();
				if (cName.indexOf('.')>0) {
					int pos = cName.lastIndexOf('.');
					if (pos>0) {
						String v = cName.substring(pos+1);
						if (StringUtils.isNotEmpty(v)) {
							cName = v.toLowerCase();
						}
					}
				}
			}
		}
		if ("javaservice".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_JAVA;
		} else 	if ("flowsvcimpl".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_FLOW;
		} else 	if ("adapterservicenode".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_ADAPTER;
		}
		return apiCategory.name();
	}
	
	public static String getPackage(String nsName) {
		
		String pkg = null;
		if (nsName!=null) {
			BaseService bs = null;
			bs = Namespace.getService(NSName.create(nsName));
			if (bs!=null) {
				pkg = bs.getPackageName();
			}
		}
		return pkg;
		
	}
	
	/**
	 * The state must not be null. The last stack entry is skipped, and only the NSService entries
	 * below it are joined with ->. For a stack of services A, B, C the path is A->B. A stack of
	 * zero or one entries gives null.
	 */
	public static String getExecPath(InvokeState state) {
		String execPath = null;
		Stack callStack = state.getCallStack();
		final int sz = (callStack==null?0:callStack.size());
		if (sz > 1) {
			final int max = sz-1;
			//We only care if there is a parent service
			StringBuilder sb = new StringBuilder();
			for(int idx=0; idx < max;idx++) {
				Object obj = callStack.get(idx);
				if (obj instanceof NSService) {
					sb.append(((NSService)obj).getNSName().getFullName());
					if ((idx+1)<max) {
						sb.append("->");
					}
				}
			}
			execPath = sb.toString();
		}
		return execPath;
	}
	
	@Override
	public String toString() {
		return toKey();
	}
	
	/**
	 * Placeholder service with a fixed name in NullPackage; both invoke variants return null and
	 * do nothing else.
	 */
	public static class NullService extends NSService {
		
		NullService() {
			super(Namespace.current(),new NullPackage(),NSName.create("wm.stats:nullService"),new NSServiceType());
		}
		
		@Override
		public Values invoke(final Values input) throws Exception {
			return null;
		}
		
		public IData invoke(IData input) throws Exception {
			return null;
		}
		
	}
	
	static class NullPackage extends NSPackage {
		NullPackage() {
			super("NullPackage");
		}
	}
	
}
