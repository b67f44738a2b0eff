/*
 * Turns a Throwable raised during a service invoke into a Values record of error data, and turns
 * such records back into linked ErrorInfo objects. handleError builds the record: an "$errorInfo"
 * map with message, localized message, type, dump, service, user, time, a pipeline copy and
 * details, plus a nested "$errorInfo" for each wrapped exception. processError runs the whole
 * path: it counts the error, calls handleError, gets an ErrorInfo, then logs, mails and publishes
 * events as state and properties allow. dataToErrorInfo and formatRecursiveData walk the nested
 * chain back into ErrorInfo objects.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.ServerException;
import com.wm.util.SpecifiedLocale;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
*
* ErrorManager is responsible for handling invoke thread errors.
*
*/

public class ErrorManager
{


    /** set to true to enable debugging. */
    static final boolean debug = false;

    /** Object used to format the error date. */
    static SimpleDateFormat errorDateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS");


/**
*
* translate an IData structure into an an ErrorInfo object and return the result.
*
*/
static public ErrorInfo dataToErrorInfo( IData errorInfo , String fullErrorDump) {
    // Only the inner "$errorInfo" entry is read, so the outer record returned by handleError must
    // be passed, not its inner map.
    if (null == errorInfo) return null;
    IDataCursor ic = errorInfo.getCursor();
    IData errorDetail = IDataUtil.getIData( ic, "$errorInfo" );
    ic.destroy();
    return formatRecursiveData( errorDetail, fullErrorDump );
}



/** iterates through the IData structure of error information and
* constructs an ErrorInfo object, including any nested error information.
*/
static private ErrorInfo formatRecursiveData( IData errorDetail , String fullErrorDump) {
    // Recursion stops here once a level has no nested "$errorInfo".
    if ( null == errorDetail) return null;
    ErrorInfo errorInfoFormatted = ErrorInfo.create();
    IDataCursor ic = errorDetail.getCursor();
    Date time = (Date)IDataUtil.get(ic,"$time");
    String user = IDataUtil.getString(ic,"$user");
    String service = IDataUtil.getString(ic,"$service");
    String errorMsg = IDataUtil.getString(ic,"$error");
    String locErrorMsg = IDataUtil.getString(ic,"$localizedError");
    String errorType = IDataUtil.getString(ic,"$errorType");
    Vector errorStack = (Vector)IDataUtil.get(ic,"$callStack");
    IData pipeline = (IData) IDataUtil.get(ic,"$pipeline");
    IData details = (IData) IDataUtil.get(ic,"$details");
    // A dump passed by the caller wins; otherwise this level's "$errorDump" is used, and because
    // the same value is passed down at the recursive call, every nested ErrorInfo carries the
    // outermost dump.
    if (fullErrorDump == null)
        fullErrorDump = IDataUtil.getString(ic, "$errorDump");
    // SimpleDateFormat is not thread-safe, so the shared static formatter is locked while
    // formatting; a missing "$time" falls back to the current time.
    synchronized (errorDateFormat) {
    if ( time != null ) {
        errorInfoFormatted.setTime( errorDateFormat.format( time ) );
    } else {
        errorInfoFormatted.setTime( errorDateFormat.format( new Date() ) );
    }
    }
    errorInfoFormatted.setErrorMsg( errorMsg );
    errorInfoFormatted.setLocalizedMsg( locErrorMsg );
    errorInfoFormatted.setErrorType( errorType );
    errorInfoFormatted.setErrorDump( fullErrorDump );
    errorInfoFormatted.setUser( user );
    errorInfoFormatted.setService( service );
    errorInfoFormatted.setPipeline( pipeline );
    errorInfoFormatted.setErrorDetails( details );
    // Session ID and thread name come from the thread doing this conversion, not from the stored
    // record; with no session the ID is "system".
    Session context = InvokeState.getCurrentSession();
    String ssnid = context == null ? "system" : context.getSessionID();
    errorInfoFormatted.setSSNID( ssnid );
    errorInfoFormatted.setTID( Thread.currentThread().getName());

    if ( errorStack != null) {
        // take the vector of stack entries and convert it into an IData array
        int count = errorStack.size();
        // Slots are filled in enumeration order, one per vector element; each element must be an
        // IData or the cast throws ClassCastException.
        IData[] eStack = new IData[count];
        Enumeration e = errorStack.elements();
        int i=0;
        while( e.hasMoreElements() ) {
            IData v = (IData) e.nextElement();
            IDataCursor ivc = v.getCursor();
            Object flowStep = IDataUtil.get(ivc,"$currentPath");
            if (null == flowStep) {
                flowStep = new String();
            }     // Don't return null flowSteps
            // Each call stack entry keeps only its "service" and "flowStep" values.
            Object [][] o =  {{"service",IDataUtil.get(ivc,"$service")},{"flowStep",flowStep}};
            ivc.destroy();
            eStack[i] = IDataFactory.create(o);
            i++;
        }
        errorInfoFormatted.setCallStack( eStack );
    }
    // The nested entry is read before the cursor is destroyed on the next line.
    IData nestedErrorDetail = IDataUtil.getIData( ic, "$errorInfo" );
    ic.destroy();
    errorInfoFormatted.setNestedErrorInfo( formatRecursiveData( nestedErrorDetail,fullErrorDump ));
    return errorInfoFormatted;
}





/**
*
* handle an invoke error.
*
*/
public static Values handleError(Throwable e)
{
    // Nulls are passed for URL, service and input, so no "$pipeline" copy is recorded and
    // "$service" can only come from the current invoke state.
    return handleError(e, (String)null, (BaseService)null, (Values)null);
}

/**
*
* handle an invoke error for the specified URL.
*
*/
public static Values handleError(Throwable e, String url)
{
    return handleError(e, url, (BaseService)null, (Values)null);
}

public static Values handleError(Throwable e, BaseService se, Values input) {
    return handleError(e, (String)null, se, input);
}


public static void processError(Throwable t,BaseService se,IData pipeline,ServiceStatus status) {
    // Boolean.getBoolean reads a JVM system property, not server Config; when it is true, no
    // statistics counter is incremented here.
    boolean serviceErrorsAsLogged = Boolean.getBoolean("watt.server.serviceErrorsAsLogged");
    if (serviceErrorsAsLogged == false) {
      // Don't update the service error when Services Errors logged to audit logs
      if ( se != null ) {
        Statistics.addServiceError(se.getNSName());
      }
      else {
        Statistics.addServiceError();
      }
    }

    Values v = ErrorManager.handleError(t,se,Values.use(pipeline));
    boolean isDeveloper = false;
    boolean isServerThread = false;
    User u = null;

    InvokeState state = InvokeState.getCurrentState();
    if (state != null){
        isServerThread = true;
        u = state.getUser();
    }

    if(u != null) {
        // Membership in either the Developers or the Administrators group sets the flag passed to
        // setErrorInfo.
        isDeveloper = (u.hasMember(UserManager.getGroup( "Developers" )) ||
                    u.hasMember(UserManager.getGroup( "Administrators" )))
                    ? true : false;
    }

    ErrorInfo ei = null;
    // On a server thread the record is stored in the invoke state and the formatted ErrorInfo is
    // read back from it; otherwise it is converted directly, with the dump taken from the record's
    // "$errorDump".
    if (isServerThread){
       state.setErrorInfo(v,isDeveloper);
       ei = state.getErrorInfoFormatted();
    }
    else{
       ei = ErrorManager.dataToErrorInfo(v,null);
    }
    Session context = InvokeState.getCurrentSession();
    String ssnid = context == null ? "system" : context.getSessionID();
    // se may be null here, as the statistics branch above allows; svcname is then null.
    String svcname = se != null ? se.getNSName().getFullName() : null;

    // For example, an IOException with message "timeout" gives "ServerError: (java.io.IOException:
    // timeout)".
    String subj = "ServerError: (" + ei.getErrorType() + ": " + ei.getErrorMsg() + ")";
    String body = "";
    if (isServerThread == true && state.getExceptionEvents()) {
        boolean redundantLogging = Boolean.getBoolean("watt.server.deprecatedExceptionLogging");
    	// Unless the deprecated property is set, only the top service logs the error, so a failure
    	// that propagates through nested services is not logged again at each level.
    	if (redundantLogging == true || status.isTopService()) {
            AuditLogManager.errorLog(t);
        }
    }

    if (isServerThread == true && state.getExceptionEvents()) {
        String to = Config.getProperty("watt.server.serviceMail");
        if (to != null && to.trim().length() > 0) {
            // SMTP headers are restricted to arbitrarily short lengths,
            // so we have to truncate the subject
            if (subj.length() > 200) {
                // For example, a 250-character subject becomes its first 200 characters plus
                // "...", 203 in total.
                StringBuffer subjBuf = new StringBuffer( subj.substring(0, 200) );
                subjBuf.append("...");
                subj = subjBuf.toString();
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            Date date = new Date(System.currentTimeMillis());
            String now = simpleDateFormat.format(date);

            // Append svcname only for a service error
            if (svcname != null && !svcname.isEmpty() && !svcname.startsWith("wm.")) {
                body = "Server Error for service : "+svcname + " occurred at " + now + "\n "
                        + ei.getErrorDump();
            }
            else if (svcname != null && !svcname.isEmpty()) {
                body = ei.getErrorDump();
            }
            // When svcname is null or empty the body stays "" but the mail is still sent; names
            // starting with "wm." get the dump without the heading line.
            Server.sendMail(to, subj, body);
        }
    }
    if (isServerThread == true && EventManager.hasSubscribers("com.wm.app.b2b.server.event.ExceptionEvent")
            && (state.getExceptionEvents())) {
        ExceptionEvent xv = new ExceptionEvent(ei,svcname);
        EventManager.sendEvent(xv);
    }
    //send alarm event only for fatal exceptions
    if( EventManager.hasSubscribers("com.wm.app.b2b.server.event.AlarmEvent") && t instanceof ServerException && ((ServerException)t).getSeverity() == 1 ){
        // Unlike the exception event, the alarm does not require a server thread; svcname may be
        // null, and the session ID falls back to "system".
        AlarmEvent alrm = new AlarmEvent(new Date(), svcname, ssnid, ((ServerException)t).getClass().getName() + ": " + ((ServerException)t).getMessage()) ;
        EventManager.sendEvent(alrm);
    }
}

public static Values handleError(Throwable e, String url, BaseService se, Values input)
{
    // The raw message is kept apart from the localized one, and both end up in the record.
    String errorString = e.getMessage();
    String eType = e.getClass().getName();

    String eMsg = null;

    InvokeState state = InvokeState.getCurrentState();
    String locError;
    // SpecifiedLocale exceptions are localized to the session's locale when a session exists,
    // otherwise to the JVM default locale.
    if (e instanceof SpecifiedLocale) {
        Locale loc = Locale.getDefault();
        if (state != null) {
            Session session = state.getSession();
            if (session != null) {
                    loc = session.getLocale();
            }
        }
        locError =((SpecifiedLocale)e).getLocalizedMessage(loc);
    } else {
         locError = e.getLocalizedMessage();
    }

    Values errorInfo = new Values();
    Values v = new Values();

    // ServerException and RuntimeException get the full error text; any other exception gets a
    // short "type:localized message" form, e.g. "java.io.IOException:Connection reset". The dump
    // is stored both in the outer record and in "$errorInfo".
    eMsg = Server.getErrorText(e);
    if (e instanceof ServerException) {
        v.put("$errorDump",eMsg);
        errorInfo.put("$errorDump",eMsg);
    } else if (e instanceof java.lang.RuntimeException) {
        v.put("$errorDump",eMsg);
        errorInfo.put("$errorDump",eMsg);
    } else {          // neither a server nor a runtime exception - use a short dump
        String ShortDump = eType+":"+locError;
        v.put("$errorDump", ShortDump);
        errorInfo.put("$errorDump", ShortDump);
    }

    errorInfo.put("$error",errorString);
    errorInfo.put("$localizedError",locError);
    errorInfo.put("$errorType",eType);
    // The explicit BaseService takes precedence; without it the current invoke state's service is
    // used, and with neither no "$service" is set.
    if (se != null)
        errorInfo.put("$service", se.toString());
    else if (state != null) {
        NSService nse = state.getService();
        if (nse != null)
            errorInfo.put("$service", nse.toString());
    }

    // The user is an empty string when there is no invoke state or no user.
    String xv_user = "";
    User u = state != null ? state.getUser() : null;
    if (u != null)
        xv_user = u.getName();

    errorInfo.put("$user",xv_user);
    errorInfo.put("$time",new Date());

    if (input != null) {

        try {
            // A deep clone is stored so the record keeps the pipeline as it was at failure,
            // independent of later changes to input.
            IData deepCopyOfPipeline = IDataUtil.deepClone(input);
            errorInfo.put("$pipeline",deepCopyOfPipeline);
        } catch (IOException ioe) {
            System.out.println("deep copy problems: "+e);
        }
    }

    // A wrapped exception goes through handleError(t) with no service or input, and only its
    // "$errorInfo" is kept, so each wrapping level adds one nesting level that formatRecursiveData
    // later reads back.
    if (e instanceof LocalizedException) {

        LocalizedException le = (LocalizedException)e;
        errorInfo.put("$details",le.getErrorDetails());
        errorInfo.put("$errorMsgId",le.getMsgId());
        Throwable t = le.getWrappedException();
        if (t != null) {
            Values nested = handleError( t );
            errorInfo.put("$errorInfo",nested.get("$errorInfo"));
        }
    } else if (e instanceof BasisRuntimeException) {
       BasisRuntimeException bre = (BasisRuntimeException)e;
       errorInfo.put("$details",bre.getAsData());
       errorInfo.put("$errorMsgId",bre.getId());
       Throwable t = bre.getWrappedException();
       if (t != null) {
           Values nested = handleError(t);
           errorInfo.put("$errorInfo", nested.get("$errorInfo"));
       }
    }
    else if (e instanceof ValuesCodable) {
        // ValuesCodable exceptions supply only details, with no message ID and no nested error.
        ValuesCodable vc = (ValuesCodable)e;
        errorInfo.put("$details",vc.getValues());
    }

        // The outer record repeats error and type for callers next to "$errorInfo", and the
        // Throwable itself is stored with setPrivate.
        v.put("$errorInfo",errorInfo);
        v.put("$error",errorString);
        v.put("$errorType",eType);
        v.setPrivate("$exception",e);
    return v;
}
}
