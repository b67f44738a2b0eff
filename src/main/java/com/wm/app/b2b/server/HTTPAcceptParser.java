package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses accept header fields to sort and apply qvalues.
 * 
 *
 */
public class HTTPAcceptParser
{

    /**
     * Given an accept header value, produces an ordered list
     * of accept types as follows: (1) Sort header value into list
     * of accept pairs with the exception of wildcards (2)If q value
     * exists, sort by q value, return number portion or NULL <br>
     * (consider the standard default q value is: 1.000)<br>
     * (3)Return array of accept types sorted in order of priority.
     * @param acceptValue
     *            The HTTP header accept field
     * @return List of the accept types in order of priority
     */
    public String[] getAcceptableTypes(String acceptValue)
    {

	// split at ','
	String[] ret = acceptValue.split(",");

	// trim any leading or trailing spaces
	Arrays.parallelSetAll(ret, i -> ret[i].trim());

	// If there are no q values, just return what we have.
	if (this.noQValues(ret))
	    return ret;

	// loop through strings to capture q values
	String[] new_arr = new String[ret.length];
	// Entries with q=0 become null here and are removed below, so rejected types never appear in
	// the result.
	for (int i = 0; i < ret.length; i++)
	{
	    new_arr[i] = formatTypeAndQValue(ret[i]);
	}
	// make sure we have no null entries before sorting
	new_arr = removeNulls(new_arr);
	// sort by q value, determines required order of accept types
	Arrays.sort(new_arr);
	// reverse order
	new_arr = reverse(new_arr);
	// remove the q values, revert to original array with ordered types
	String[] return_arr = extractContentTypeArray(new_arr);

	// return values
	return return_arr;
    }

    /*
     * removes the null values from the arrays
     */
    private String[] removeNulls(String[] in)
    {
	ArrayList<String> list = new ArrayList<>();
	for (String str : in)
	{
	    if (str != null)
		list.add(str);
	}
	String[] out = new String[list.size()];
	list.toArray(out);
	return out;
    }

    /*
     * extracts the content type, leaving the q weighted precedence
     */
    private String[] extractContentTypeArray(String[] q_type_arr)
    {
	int len = q_type_arr.length;
	String[] contentTypes = new String[len];
	for (int i = 0; i < len; i++)
	{
	    if (q_type_arr != null)
	    {
		// Remove the leading qvalue only, leaving the content type intact
		String[] arr = q_type_arr[i].split("[0-9]\\.*[0-9]*", 2);
		contentTypes[i] = arr[1];
	    }
	}

	return contentTypes;
    }
    /*
     * Are there any q values in this field
     */
    private boolean noQValues(String[] types)
    {
	for (String type : types)
	{
	    // Detects a "q=" parameter after a semicolon, with optional spaces around "=".
	    if (type.matches("^.*;.*q ?= ?[0-9]+.*$"))
		return false;

	}
	// no matches, then no q values
	return true;
    }

    /*
     * Get the q value as a number part of the string for sorting
     */
    private String formatTypeAndQValue(String type)
    {
	// split on ';'
	String[] type_q = type.split(";");
	// get content type
	String contentType = type_q[0].trim();

	// default q is 1
	String qvalue = "1.000";
	// if there is a second thing to examine, it should be the qvalue
	if (type_q.length > 1)
	{
	    // check the array
	    for (String token : type_q)
	    {
		boolean invalidQValue = false;

		// look for q value
		String[] q_pair = token.split("=");

		// check if q
		if ("q".equals(q_pair[0].trim()))
		{
		    // should be a valid q value
		    if (q_pair.length == 2)
		    {
			try
			{
			    String qval_str = q_pair[1].trim();

			    // 0 or 0.[000] to 3 decimals
			    if (qval_str.equals("0") || qval_str.matches("0\\.[0]{0,3}?"))
			    {
				// 0, no go on this type
				return null;
			    }
			    else
			    {
				// 1, 0 or a decimal with up to 3 digits
				if (qval_str.matches("1") 
					|| qval_str.matches("0")
					|| qval_str.matches("\\.[0-9]{0,3}")
					|| qval_str.matches("[0-1]\\.[0-9]{0,3}"))
				{
				    // values above 1 keep the default q value
				    if (!(Float.parseFloat(qval_str) > 1))
				    {
					// a good q value
					qvalue = qval_str;
					// pad out if needed
					// allows us to use simple java string
					// sorting
					if (qvalue.length() == 3)
					    qvalue = qvalue + "00";
					else if (qvalue.length() == 4)
					    qvalue = qvalue + "0";
				    }
				}
				else
				    invalidQValue = true;
			    }

			}
			catch (NumberFormatException nfe)
			{
			    invalidQValue = true;
			}
		    }
		    else
		    {
			invalidQValue = true;
		    }

		    if (invalidQValue)
		    {
			String msg = "qvalue in accept parameter is invalid";
			if (q_pair.length > 1)
			{
			    msg = msg + ": " + q_pair[1];
			}
			throw new IllegalArgumentException(msg);
		    }// end invalid q value

		} // end check by q

	    } // end search for q

	}// end search for accept parms

	// do not send back any wildcards since that won't help determine
	// mime type
	// so, for example, image/* should be send back as "0.001image/*" so
	// that if an image type IS found it
	// will be reviewed before the wildcard type
	if (contentType.endsWith("*"))
	{
	    qvalue = "0.001";
	}

	// prepend the q value on the content type
	return qvalue + contentType;
    }

    /**
     * @param in_arr
     *            array to reverse
     * @return reversed copy of the array
     */
    private String[] reverse(String[] in_arr)
    {
	int len = in_arr.length;
	String[] out_arr = new String[len];
	int out_idx = 0;
	for (int in_idx = len - 1; in_idx > -1; in_idx--)
	{
	    out_arr[out_idx++] = in_arr[in_idx];
	}

	return out_arr;
    }

}
