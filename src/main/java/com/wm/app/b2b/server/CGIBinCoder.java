/*
 * Renders service data as nested HTML tables and parses URL-encoded name=value request bodies into
 * Values. On the encode side, encode resets the per-call state (the repeat-object map and depth),
 * writes an optional byte-order mark and a BODY wrapper, then hands the data to the doEncode
 * overloads. Those overloads recurse by runtime type: maps become two-column tables, arrays and
 * lists become rows, and everything else is printed as text. On the decode side, the body is read
 * into a buffer and split on '&'. Repeated names are merged into a "<name>List" string array
 * according to the list policy set in the constructor, and augment then renames such lists to
 * match the service's input signature.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.EncodeURL;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.Streams;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.StringCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Output is written through getBytes, so every tag and value follows the unicodeOut setting; when
 * filter is set, keys and leaf text go through EncUtil.filterHTML, but the markup this class
 * writes does not.
 */
public class CGIBinCoder extends Coder {

    private boolean unicodeOut = false;
    private boolean filter = false;
    private static final String BOM = "\uFEFF";

    /**
     * ALWAYS builds a list even for a name seen once, AS_NEEDED builds one only from the second
     * occurrence, and NEVER keeps only the first value of a repeated name.
     */
    private enum ListCreation { ALWAYS, NEVER, AS_NEEDED }
    private ListCreation listHandling = ListCreation.AS_NEEDED;
    private boolean allowDuplicates = false;


    /**
     * The list policy comes from watt.server.http.listRequestVars, read once per instance. If the
     * value matches none of the four branches, the field defaults stay in place: AS_NEEDED with
     * allowDuplicates false, so any repeated name makes decode throw, just as "error" does.
     */
    public CGIBinCoder()
    {
        String prop = System.getProperty("watt.server.http.listRequestVars", "asNeeded");

        if(prop.equalsIgnoreCase("asNeeded")){
            listHandling = ListCreation.AS_NEEDED;
            allowDuplicates = true;
        } else if(prop.equalsIgnoreCase("always")) {
            listHandling = ListCreation.ALWAYS;
            allowDuplicates = true;
        } else if(prop.equalsIgnoreCase("never")) {
            listHandling = ListCreation.NEVER;
            allowDuplicates = true;
        } else if(prop.equalsIgnoreCase("error")) {
            listHandling = ListCreation.NEVER;
            allowDuplicates = false;
        }
    }

    public String getContentType() {
        return "text/html";
    }

    public void setUnicodeOut() {
        setUnicodeOut(true);
    }

    public void setUnicodeOut(boolean unicode) {
        unicodeOut = unicode;
    }

    public void setFilter() {
        filter = true;
    }

    public boolean getUnicodeOut() {
        return unicodeOut;
    }

    public ListCreation getListHandling()
    {
        return listHandling;
    }

    public void setListHandling(ListCreation listHandling)
    {
        this.listHandling = listHandling;
    }

    /**
     * The repeat-object map and depth are reset here because doEncode only adds to them. The BOM
     * is written only for two-byte output, so a reader can detect the byte order that getBytes
     * uses.
     */
    public void encode(OutputStream os, Values data) throws IOException,
            InvalidDatatypeException {
        if (cache) {
            obj = new Hashtable<>(11);
        }
        depth = 0;
        if (unicodeOut)
            os.write(getBytes(BOM));
        os.write(getBytes("<BODY bgcolor=\"#dddddd\">\r\n"));
        doEncode(data, os);
        os.write(getBytes("</BODY>\r\n"));
    }

    public Values decode(InputStream is, NSService service) throws IOException, InvalidDatatypeException
    {
        return decode(is, service, null);
    }

	/**
	 * The XSS choice depends only on the ACL group of a BaseService. Any other service type, or a
	 * null service, is decoded without filtering, and augment then reshapes the result for that
	 * service's signature.
	 */
	public Values decode(InputStream is, NSService service, String enc)
            throws IOException, InvalidDatatypeException
    {
        Values out = null;
        if (service instanceof BaseService && !((BaseService)service).getAclGroup().equals("Anonymous")) 
        {
            // services not guarded by the Anonymous ACL get XSS filtering
            out = decode(is, enc, true);
        }
        else
        {
            out = decode(is, enc);
        }
		augment(out, service); 
		
		return out;
	}

    /**
     * Walks the service's input signature and, for each field whose type code is 1 and whose
     * dimension is 1, moves "<name>List" to "<name>". For example, field "id" with input
     * idList={"a","b"} ends with id={"a","b"} and no idList entry, while a plain String under
     * idList becomes a one-element array. A null service or signature, or a missing input record,
     * leaves the input untouched.
     */
    public static void augment(Values input, NSService service)
    {
        if (service != null)
            {
                NSSignature sig = service.getSignature();
                NSRecord sigIn = (sig != null) ? sig.getInput() : null;
                if (sigIn != null)
                    {
                        NSField[] f = sigIn.getFieldNodes();
                        if (f != null)
                            {
                                for (int i=0; i < f.length; i++)
                                    {
                                        // string list fields
                                        if (f[i].getType() == 1 &&
                                            f[i].getDimensions() == 1)
                                            {
                                                String nm = f[i].getName();
                                                String ln = Strings.cat(nm, "List");
                                                Object nv = input.get(ln);
                                                if (nv != null) 
                                                    {
                                                        // already a list, we can just rename
                                                        // the variable and be done with this.
                                                        if (nv instanceof String[]) {
                                                            input.put(nm, nv);
                                                            input.remove(ln);
                                                        } 
                                                        // we have a single-element member of a List.
                                                        
                                                        else if (nv instanceof String) 
                                                            {
                                                                String[] s = new String[1];
                                                                s[0] = (String) nv;
                                                                input.put(nm, s);
                                                                input.remove(ln);
                                                            }
                                                    } 
                                            }
                                    }
                            }
                    }
            }
    }

    public Values decode(InputStream is) throws IOException,
            InvalidDatatypeException {
        return decode(is, (String) null);
    }
    
	/**
	 * For each '&'-separated token, the text before the first '=' is the name and the rest is the
	 * value, both URL-decoded with enc or the net encoding. A token without '=' keeps its raw,
	 * undecoded text as the name and gets a null value. For example, with AS_NEEDED, "a=1&a=2&a=3"
	 * yields a="1" and aList={"1","2","3"}. With ALWAYS, "a=1" alone already yields aList={"1"}.
	 */
	public Values decode(InputStream is, String enc, boolean XSS) throws IOException, InvalidDatatypeException
	{
		IData iData = IDataFactory.create();
		IDataCursor idc = iData.getCursor();
		// The raw bytes are kept in gBuffer as a side effect, so getDataBytes returns this
		// request's body after decoding.
		String inputs = getData(is, enc);
		StringTokenizer st = new StringTokenizer(inputs, "&");
		while (st.hasMoreTokens()){
			String token = st.nextToken();
			String tname = null;
			String tval = null;
			int div = token.indexOf('=');
			if (div == -1){
				tname = token; 
                tval = null;
			}else{
				tname = EncodeURL.decode(token.substring(0, div), (enc == null) ? EncUtil.getNetEncoding() : enc);
				tval = EncodeURL.decode(token.substring(div + 1), (enc == null) ? EncUtil.getNetEncoding() : enc);
			}	
			// do XSS filtering if necessary
			if (XSS)
			{
				tname = EncUtil.filterXSSHTML(tname);
				tval = EncUtil.filterXSSHTML(tval);				
			}
			// With NEVER and duplicates allowed, neither branch runs, so a repeated name's later
			// values are dropped silently and the first value stays.
			if(isDuplicate(idc, tname)){
				if(allowDuplicates && listHandling != ListCreation.NEVER){
					listHelper(idc, tname, tval, false);
				} else if(!allowDuplicates){
					throw new IOException("Duplicate query tokens found in URI: " + tname);
				}
			} else {
				// The scalar entry is always inserted on the first occurrence, so a list-producing
				// name ends up with both "<name>" and "<name>List" entries.
				idc.insertAfter(tname, tval); // insert "normal" value
				if(listHandling == ListCreation.ALWAYS) {
					listHelper(idc, tname, tval, true);
				}
			}
		}
		return Values.use(iData);
	}    

    public Values decode(InputStream is, String enc) throws IOException,
            InvalidDatatypeException {
        return decode(is, enc, false);
    }
    
    /**
     * A name counts as already present only if its first or last entry holds null or a String. An
     * entry that holds only a String[], such as a "<name>List" array, does not count.
     */
    private static boolean isDuplicate(IDataCursor idc, String tname){
		if(idc.first(tname) && (idc.getValue() == null || idc.getValue() instanceof String)){
			return true;
		} else if(idc.last(tname) && (idc.getValue() == null || idc.getValue() instanceof String)){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * If "<key>List" already exists, tval is appended by copying the array into a new one that is
	 * one element longer. Otherwise a new list is appended at the end of the cursor. On a first
	 * occurrence it holds just tval; on a repeat it holds the earlier scalar followed by tval,
	 * which is how the second value produces {"1","2"}.
	 */
	private static void listHelper(IDataCursor idc, String tname, String tval, boolean firstOccurence){
		String scalarVal = getScalarValue(idc, tname);
		String key = tname + "List";
		Object o = getArgList(idc, key);
		
		if(o != null && !(o instanceof String)){
			// append to the existing list
			if(o instanceof String[]){
				String[] l = (String[])o;
				String[] ns = new String[l.length + 1];
				System.arraycopy(l, 0, ns, 0, l.length);
				ns[l.length] = tval;
				putArgList(idc, key, ns);
			}
		} else if(firstOccurence){
			idc.last();
			idc.insertAfter(key, new String[]{tval});
		} else {
			idc.last();
			idc.insertAfter(key, new String[]{scalarVal, tval});
		}
	}
	
	/**
	 * Returns the first entry under tname that is null or a String, skipping array-valued entries
	 * with the same key. It moves the cursor, so callers must not rely on its position afterward.
	 */
	private static String getScalarValue(IDataCursor idc, String tname){
		Object returnVal;
		idc.home();
		while(idc.next(tname)){
			returnVal = idc.getValue();
			if(returnVal == null)
				return null;
			if(returnVal instanceof String)
				return (String)returnVal;
		}
		return null;
	}
	
	/**
	 * Returns the first String[] stored under tname. Because it scans from home, it finds the list
	 * however many scalar entries share the name.
	 */
	private static String[] getArgList(IDataCursor idc, String tname){
		idc.home();
		while(idc.next(tname)){
			if(idc.getValue() instanceof String[])
				return (String[])idc.getValue();
		}
		return null;
	}
	
	/**
	 * Replaces every String[] entry under tname with argList, not only the first one, and leaves
	 * other value types alone.
	 */
	private static void putArgList(IDataCursor idc, String tname, String[] argList){
		idc.home();
		while(idc.next(tname)){
			if(idc.getValue() instanceof String[])
				idc.setValue(argList);
		}
	}    

    /**
     * Boolean.getBoolean makes this true only when the system property watt.server.cgi.cache is
     * set to "true", ignoring case. The flag is static, so it applies to every instance.
     */
    public static boolean cache = false;
    int depth = 0;
    /**
     * The repeat-object map is keyed by the encoded objects themselves, so it is compared with
     * equals and hashCode. It is created only in encode, which means doEncode needs encode to have
     * run first whenever cache is on.
     */
    Hashtable obj;

    static {
        cache = Boolean.getBoolean("watt.server.cgi.cache");
    }

    /**
     * Renders one value to the stream, recursing into containers. A null value writes nothing at
     * all, so its table cell stays empty.
     */
    public void doEncode(Object val, OutputStream os) throws IOException {
        depth++;
        if (val == null) {
            return;
        }
        // When the cache is on, a non-String value met a second time in this encode call is
        // printed as "*ObjectRef(<class>)*" instead of being expanded again. Repeated Strings are
        // stored as themselves, so they fail the po check and are printed in full each time.
        if (cache) {
            Object po = obj.get(val);
            if (po != null && !(po instanceof String)) {
                StringBuffer sb = new StringBuffer();
                sb.append("*ObjectRef(");
                sb.append(val.getClass());
                sb.append(")*");
                os.write(getBytes(sb.toString()));
                return;
            }
            obj.put(val, val);
        }

        // StringCodable is unwrapped first, so the value it yields can still be turned into IData
        // by the checks that follow.
        if (val instanceof StringCodable) {
            val = ((StringCodable)val).getValue();
        }

        // idatacodable before valuescodable
        if (val instanceof IDataCodable) {
            IDataCodable p = (IDataCodable) val;
            IData d = p.getIData();
            val = d;
        } else
        if (val instanceof ValuesCodable) {
            ValuesCodable p = (ValuesCodable) val;
            Values d = p.getValues();
            val = d;
        } else
        if (val instanceof IDataPortable) {
            IDataPortable p = (IDataPortable) val;
            IData d = p.getAsData();
            val = d;
        }

        if (val instanceof IData) {
            IData v = (IData) val;
            IDataCursor idc;
            StringBuffer sb = new StringBuffer();
            sb.append("<TABLE bgcolor=\"#dddddd\" border=\"1\">\n");
            os.write(getBytes(sb.toString()));
            if (v != null) {
                idc = v.getCursor();
                // Each key becomes a bold cell, and its value is rendered recursively in the cell
                // beside it. The cursor is destroyed once every key has been visited.
                while (idc.next()) {
                    String key = idc.getKey();
                    if (filter)
                        key = EncUtil.filterHTML(key);
                    os.write(getBytes("<TR>\n<TD valign=\"top\"><B>"));
                    os.write(getBytes(key));
                    os.write(getBytes("</B></TD>\n<TD>"));
                    doEncode(idc.getValue(), os);
                    os.write(getBytes("</TD>\n</TR>\n"));
                }
                idc.destroy();
            }
            os.write(getBytes("</TABLE>\n"));
        } else if (val instanceof byte[]) {
            // Bytes are decoded with the file encoding and then rendered as text through the same
            // path, so the filter still applies to them.
            doEncode(new String((byte[]) val, EncUtil.getFileEncoding()), os);
        } else if (val instanceof Object[][]) {
            doEncode((Object[][]) val, os);
        } else if (val instanceof Object[]) {
            doEncode((Object[]) val, false, os);
        } else if (val instanceof List) {
            List v = (List) val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            doEncode(o, false, os);
        } else if (val instanceof Vector) {
            Vector v = (Vector) val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            doEncode(o, false, os);
        } else if (val instanceof Table) {
            doEncode((Table) val, os);
        } else if (val instanceof Date) {
            doEncode((Date) val, os);
        } else {
            String encodedString = val.toString();
            if (filter)
                encodedString = EncUtil.filterHTML(encodedString);
            os.write(getBytes(encodedString));
        }
    }

    /**
     * Mirrors the stream overload but builds the HTML in memory and returns it. A null value gives
     * an empty string, and a repeated cached object gives the same ObjectRef marker.
     */
    public String doEncode(Object val) {
        depth++;
        if (val == null) {
            return ("");
        }
        if (cache) {
            Object po = obj.get(val);
            if (po != null && !(po instanceof String)) {
                return "*ObjectRef(" + val.getClass() + ")*";
            }
            obj.put(val, val);
        }
        if (val instanceof StringCodable) {
            val = ((StringCodable)val).getValue();
        }
        // idatacodable before valuescodable
        if (val instanceof IDataCodable) {
            IDataCodable p = (IDataCodable) val;
            IData d = p.getIData();
            val = d;
        } else
        if (val instanceof ValuesCodable) {
            ValuesCodable p = (ValuesCodable) val;
            Values d = p.getValues();
            val = d;
        } else
        if (val instanceof IDataPortable) {
            IDataPortable p = (IDataPortable) val;
            IData d = p.getAsData();
            val = d;
        }

        if (val instanceof IData) {
            IData v = (IData) val;
            IDataCursor idc;
            StringBuffer sb = new StringBuffer();
            sb.append("\n<TABLE bgcolor=#dddddd border=1"
                    + ((depth > 0) ? " width=100%" : "") + ">\n");
            if (v != null) {
                idc = v.getCursor();
                while (idc.next()) {
                    String key = idc.getKey();
                    if (filter)
                        key = EncUtil.filterHTML(key);
                    sb.append("<TR>\n<TD valign=\"top\"><B>" + key
                            + "</B></TD>\n<TD>" + doEncode(idc.getValue())
                            + "</TD>\n</TR>\n");
                }
                idc.destroy();
            }
            sb.append("</TABLE>\n");
            return sb.toString();
        } else if (val instanceof byte[]) {
            return doEncode(EncUtil.getFileString((byte[]) val));
        } else if (val instanceof Object[][]) {
            return doEncode((Object[][]) val);
        } else if (val instanceof Object[]) {
            return doEncode((Object[]) val, false);
        } else if (val instanceof List) {
            List v = (List) val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            return doEncode(o, false);
        } else if (val instanceof Vector) {
            Vector v = (Vector) val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            return doEncode(o, false);
        } else if (val instanceof Table) {
            return doEncode((Table) val);
        } else if (val instanceof Date) {
            return doEncode((Date) val);
        } else {
            String encodedString = val.toString();
            if (filter)
                encodedString = EncUtil.filterHTML(encodedString);
            return encodedString;
        }
    }

    /**
     * When embed is false, each element gets its own row inside a new table, making a single
     * column. When it is true, only TD cells are written, so the caller can wrap them in one row,
     * as the Table and Object[][] overloads do.
     */
    public void doEncode(Object[] val, boolean embed, OutputStream os) throws IOException {
        if (!embed)
            os.write(getBytes("\n<TABLE>\n"));

        if (val != null) {
            for (int i = 0; i < val.length; i++) {
                if (!embed)
                    os.write(getBytes("<TR>"));
                os.write(getBytes("\n<TD>"));
                doEncode(val[i], os);
                os.write(getBytes("</TD>\n"));
                if (!embed)
                    os.write(getBytes("</TR>\n"));
            }
        }

        if (!embed)
            os.write(getBytes("</TABLE>\n"));
    }

    public String doEncode(Object[] val, boolean embed) {
        StringBuffer sb = new StringBuffer();
        if (!embed)
            sb.append("\n<TABLE>\n");
        if (val != null) {
            for (int i = 0; i < val.length; i++) {
                if (!embed)
                    sb.append("<TR>");
                sb.append("\n<TD>" + doEncode(val[i]) + "</TD>\n");
                if (!embed)
                    sb.append("</TR>\n");
            }
        }
        if (!embed)
            sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * A Table with null columns writes nothing. Otherwise a header row of column names comes
     * first, then one row per entry in rows, each of which must be an Object[] whose cells are
     * embedded into that row.
     */
    public void doEncode(Table val, OutputStream os) throws IOException {
        String[] cols = val.cols;
        if (cols == null)
            return;

        StringBuffer sb = new StringBuffer(
                "\n<TABLE bgcolor=#dddddd border=1>\n<TR>\n");
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            if (filter)
                col = EncUtil.filterHTML(col);
            sb.append("<TH>" + col + "</TH>\n");
        }

        sb.append("</TR>\n");
        os.write(getBytes(sb.toString()));

        for (int i = 0; i < val.getRowCount(); i++) {
            os.write(getBytes("<TR>"));
            doEncode((Object[]) val.rows.elementAt(i), true, os);

            os.write(getBytes("</TR>\n"));
        }

        os.write(getBytes("</TABLE>\n"));
    }

    /**
     * Unlike the stream version, the opening table tag is built before the null-column check, but
     * it is thrown away and an empty string is returned in that case.
     */
    public String doEncode(Table val) {
        StringBuffer sb = new StringBuffer(
                "<TABLE bgcolor=#dddddd border=1>\n<TR>\n");
        String[] cols = val.cols;
        if (cols == null)
            return ("");

        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            if (filter)
                col = EncUtil.filterHTML(col);
            sb.append("<TH>" + col + "</TH>\n");
        }
        sb.append("</TR>\n");
        for (int i = 0; i < val.getRowCount(); i++) {
            sb.append("<TR>" + doEncode((Object[]) val.rows.elementAt(i), true)
                    + "</TR>\n");
        }
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * The pattern comes from watt.server.dateStampFmt, read on every call, and the locale comes
     * from the current session when there is one, otherwise the JVM default. For example, the
     * default pattern prints something like "2020-01-31 13:05:00 UTC".
     */
    public void doEncode(Date val, OutputStream os) throws IOException {
        String gDateFormat = System.getProperty("watt.server.dateStampFmt",
                "yyyy-MM-dd HH:mm:ss z");
        Locale locale = null;
        Session sess = InvokeState.getCurrentSession();
        if (sess != null)
            locale = sess.getLocale();
        SimpleDateFormat formatter;
        if (locale != null) {
            formatter = new SimpleDateFormat(gDateFormat, locale);
        } else {
            formatter = new SimpleDateFormat(gDateFormat);
        }
        os.write(getBytes(formatter.format(val)));
    }

    public String doEncode(Date val) {
        String gDateFormat = System.getProperty("watt.server.dateStampFmt",
                "yyyy-MM-dd HH:mm:ss z");
        Locale locale = null;
        Session sess = InvokeState.getCurrentSession();
        if (sess != null)
            locale = sess.getLocale();
        SimpleDateFormat formatter;
        if (locale != null) {
            formatter = new SimpleDateFormat(gDateFormat, locale);
        } else {
            formatter = new SimpleDateFormat(gDateFormat);
        }
        return formatter.format(val);
    }

    /**
     * Each inner array becomes one row of embedded cells, so rows can have different numbers of
     * columns. Neither the outer array nor any inner array may be null.
     */
    public void doEncode(Object[][] val, OutputStream os) throws IOException {
        os.write(getBytes("\n<TABLE>\n"));
        for (int i = 0; i < val.length; i++) {
            os.write(getBytes("<TR>"));
            doEncode(val[i], true, os);
            os.write(getBytes("</TR>\n"));
        }
        os.write(getBytes("</TABLE>\n"));
    }

    public String doEncode(Object[][] val) {
        StringBuffer sb = new StringBuffer("\n<TABLE>\n");
        for (int i = 0; i < val.length; i++) {
            sb.append("<TR>" + doEncode(val[i], true) + "</TR>\n");
        }
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * Reads the whole stream into memory before any parsing. A null enc falls back to the net
     * encoding, the same fallback that decode uses for URL-decoding.
     */
    private String getData(InputStream in, String enc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.pipe(in, out);
        gBuffer = out.toByteArray();
        return (enc == null) ? (new String(gBuffer, EncUtil.getNetEncoding()))
                : (new String(gBuffer, enc));
    }

    /**
     * Holds the raw body of the most recent decode on this instance and is replaced each time
     * getData runs.
     */
    byte[] gBuffer;

    public byte[] getDataBytes() {
        return (gBuffer);
    }

    /**
     * In two-byte mode, each char is written as two bytes with the high byte first. For example,
     * 'A' (U+0041) becomes 0x00 0x41 and the BOM becomes 0xFE 0xFF. The output array is therefore
     * twice the string's length, computed as len << 1.
     */
    private byte[] getBytes(String s) throws IOException {
        if (!unicodeOut)
            return EncUtil.getNetBytes(s);
        int i = 0, j = 0;
        int len = s.length();
        byte[] ba = new byte[len << 1];
        while (i < len) {
            char c = s.charAt(i++);
            ba[j++] = (byte) ((c >> 8) & 0xFF); // MSB first
            ba[j++] = (byte) (c & 0xFF);
        }
        return ba;
    }
}
