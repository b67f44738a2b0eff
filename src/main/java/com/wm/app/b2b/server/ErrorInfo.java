/*
 * Holds one error as a fixed set of fourteen named slots, from message, type and dump through call
 * stack, pipeline, thread and session IDs to a nested ErrorInfo and a message ID. Typed getters
 * and setters pass an int ID field to FixedData's get and set, and each getter casts the stored
 * Object back to the type its setter accepts. Instances come from create(), the public
 * constructor, or the protected constructor when a subclass adds its own schema rows.
 */
package com.wm.app.b2b.server;

import com.wm.data.FixedData;
import com.wm.data.IData;

/**
    Error object holding the details of an error.
 */
public class ErrorInfo extends FixedData
{


    /**
     * Declared in the same order as the keys in ErrorInfo_schema (ERROR_MSG first with "error",
     * MSGID fourteenth with "errorMsgID"); keep the two lists in step when adding or moving a
     * slot.
     */
    int ERROR_MSG = nextID();
    int ERROR_TYPE = nextID();
    int ERROR_DUMP = nextID();
    int SERVICE = nextID();
    int USER = nextID();
    int TIME = nextID();
    int CALLSTACK = nextID();
    int PIPELINE = nextID();
    int LOCAL_ERROR = nextID();
    int TID = nextID();
    int SSNID = nextID();
    int ERRORINFO = nextID();
    int DETAILS = nextID();
    int MSGID = nextID();


    /**
     * Creates a new, empty ErrorInfo.
     */
    public static ErrorInfo create() { return new ErrorInfo(); }

    /**
     * Builds a new array on every call, pairing each key with a null initial value, so callers
     * that merge or change it never share rows.
     */
    public static Object[][] ErrorInfo_schema()
    {
        return new Object[][] {
                {"error", null},
                {"errorType", null},
                {"errorDump", null},
                {"service", null},
                {"user", null},
                {"time", null},
                {"callStack", null},
                {"pipeline", null},
                {"localizedError", null},
                {"threadID", null},
                {"ssnid", null},
                {"nestedErrorInfo", null},
                {"errorDetails", null},
                {"errorMsgID", null}
        };
    }

    public ErrorInfo()
    {
        super(ErrorInfo_schema());
    }

    /**
     * To be used by subclasses with their own schema; it is merged with the ErrorInfo schema,
     * whose values come first.
     */
    protected ErrorInfo(Object[][] extraSchema)
    {
        // The ErrorInfo rows go first in the merged schema, ahead of the subclass rows, so the
        // fourteen ErrorInfo slots stay at the front.
        super(merge(ErrorInfo_schema(), extraSchema));
    }



    public String getErrorMsg()
    {
        return (String)get(ERROR_MSG);
    }

    public String getErrorType()
    {
        return (String)get(ERROR_TYPE);
    }

    public String getErrorDump()
    {
        return (String)get(ERROR_DUMP);
    }

    public String getService()
    {
        return (String)get(SERVICE);
    }

    public String getUser()
    {
        return (String)get(USER);
    }

    public String getTime()
    {
        return (String)get(TIME);
    }

    /**
     * The cast matches setCallStack's parameter type, so values stored through the setters always
     * cast back cleanly; a slot never set still holds its null initial value.
     */
    public IData[] getCallStack()
    {
        return (IData[])get(CALLSTACK);
    }

    public IData getPipeline()
    {
        return (IData)get(PIPELINE);
    }

    public String getLocalizedMsg()
    {
        return (String)get(LOCAL_ERROR);
    }

    public String getTID()
    {
        return (String)get(TID);
    }

    public String getSSNID()
    {
        return (String)get(SSNID);
    }

    /**
     * Lets one error carry the error nested inside it; walking getNestedErrorInfo repeatedly
     * follows that chain until a null slot is reached.
     */
    public ErrorInfo getNestedErrorInfo()
    {
        return (ErrorInfo)get(ERRORINFO);
    }

    public IData getErrorDetails()
    {
        return (IData)get(DETAILS);
    }

    public String getErrorMsgID()
    {
        return (String)get(MSGID);
    }



    public void setErrorMsg(String value)
    {
        set(ERROR_MSG, value);
    }

    public void setErrorType(String value)
    {
        set(ERROR_TYPE, value);
    }

    public void setErrorDump(String value)
    {
        set(ERROR_DUMP, value);
    }

    public void setService(String value)
    {
        set(SERVICE, value);
    }

    public void setUser(String value)
    {
        set(USER, value);
    }

    public void setTime(String value)
    {
        set(TIME, value);
    }

    public void setCallStack(IData[] value)
    {
        set(CALLSTACK, value);
    }

    public void setPipeline(IData pipeline)
    {
        set(PIPELINE, pipeline);
    }

    public void setLocalizedMsg(String value)
    {
        set(LOCAL_ERROR, value);
    }

    public void setTID(String value)
    {
        set(TID, value);
    }

    public void setSSNID(String value)
    {
        set(SSNID, value);
    }

    public void setNestedErrorInfo(ErrorInfo nested)
    {
        set(ERRORINFO, nested);
    }

    public void setErrorDetails(IData details)
    {
        set(DETAILS, details);
    }

    public void setErrorMsgID(String value)
    {
        set(MSGID, value);
    }

}
