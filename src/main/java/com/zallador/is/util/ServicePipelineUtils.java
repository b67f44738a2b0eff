package com.zallador.is.util;

import com.zallador.is.resources.ServiceExceptionBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

/**
 * Utility methods for retrieving values from a pipeline.  For these methods, null and empty strings are
 * considered to be equivalent for the purposes of determining the existence of a parameter value.
 * 
 * To check for whether a value is present in the pipeline, the following checks are performed:
 * <ol>
 * <li>Value is non-null.
 * <li>If the value is a <code>String</code>, it must be non-blank.  A string that consists of only 
 * white space is considered to be blank.
 * </ol>
 */
public class ServicePipelineUtils {

    /**
     * Utility method for retrieving a required String input parameter from the pipeline.  If the parameter
     * value isn't present in the pipeline, a ServiceException is thrown.  
     * The returned string is non-null and non-blank.
     * 
     * @param data The pipeline.
     * @param paramKey The parameter key.
     * @return The value of the parameter or a result of <code>toString</code> if 
     * the paramValue is a non-null, non-String, Object.  
     * 
     * @throws ServiceException if <i>paramValue</i> is null or empty.
     */
    public static String getRequiredStrParam(IDataMap data, String paramKey) throws ServiceException {
    	// Missing values and blank strings both come back as null here and are rejected the same
    	// way.
    	String str = data.getAsNonEmptyString(paramKey);
        if (str == null) {
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey );    	
        }
        return str;
    }

    /**
     * Utility method for retrieving a required String array input parameter from the pipeline.  If 
     * the parameter doesn't exist or has no elements, then the method throws an exception.
     * 
     * @param data The pipeline.
     * @param paramKey The parameter key
     * 
     * @return A non-null array of 1 or more array elements.
     * 
     * @throws ServiceException if no array element exist.
     */    
    public static String[] getRequiredStrArrayParam(IDataMap data, String paramKey) throws ServiceException {
    	String[] array = data.getAsStringArray(paramKey);
        // Both a missing key and an empty array raise the same error.
        if ((array == null) || (array.length == 0)) {
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.ARRAY_PARAM_REQD, "", paramKey );    	
        }
        return array;
    }
        
    /**
     * Utility method for retrieving a required object parameter from the pipeline.  If the parameter valud isn't
     * present in the pipeline or is a different type then a ServiceException is thrown.
     * The returned object is non-null and of the type indicated.
     * 
     * @param data The pipeline.
     * @param paramKey The parameter key.
     * @param clazz The required type of the returned object from the map.
     * 
     * @return The value of the parameter.
     * 
     * @throws ServiceException if <i>paramValue</i> is null or if <i>paramValue</i> is of a different type than
     * the requested class.
     */
    public static Object getRequiredObjectParam(IDataMap data, String paramKey, Class<?> clazz) throws ServiceException {
    	Object obj = data.get(paramKey);
        if (obj == null) {
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey );    	
        } else if( ! clazz.isInstance(obj) ) {
            // The message reports the key, the expected class name and the class actually found.
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.INVALID_PARAM_TYPE, "", new Object[] { paramKey, clazz.getName(), obj.getClass().getName() } );    	            	
        }
        return obj;
    }
    
    /**
     * Utility method for throwing a ServiceException for a throwable reported by an underlying service.
     * @param t Throwable to report as a ServiceException
     * @throws ServiceException
     */
    public static void throwAsServiceException(Throwable t) throws ServiceException {
    	// ServiceExceptions are rethrown unchanged so they are not wrapped twice.
    	if( t instanceof ServiceException ) {
    		// pass through
    		throw (ServiceException)t;
    	}
    	
    	ServiceException se = new ServiceException(t.getLocalizedMessage());
    	// The new exception carries the original stack trace but not the cause itself, so the
    	// original exception type is lost.
    	se.setStackTrace(t.getStackTrace());
    	throw se;
    }    

}
