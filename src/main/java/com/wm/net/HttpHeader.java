package com.wm.net;

import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The head of an HTTP request (type REQUEST) or response (type RESPONSE): the request or status
 * line and the header fields in their order. Field names are matched without regard to case.
 */
public class HttpHeader {

    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;

    /** The size of the chunks that stream readers use. */
    public static final int HTTP_CHUNK_SIZE = 8192;

    /** The request methods by request type number. */
    public static final String[] reqStrType = {
        "GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH"
    };

    private static final int MAX_LINE = 65536;
    private static final int MAX_FIELDS = 1000;

    private final int type;
    private final List<String[]> fields = new ArrayList<String[]>();
    private int requestType = -1;
    private String requestUrl;
    private String url;
    private String version = "HTTP/1.1";
    private int responseCode = 200;
    private String responseMessage = "OK";

    public HttpHeader(int type) {
        this.type = type;
    }

    /** A header of the given type for the given URL (the request's URL for a response). */
    public HttpHeader(int type, String url) {
        this(type);
        this.url = url;
    }

    /** A copy of another header. */
    public HttpHeader(HttpHeader other) {
        this.type = other.type;
        for (String[] f : other.fields) {
            fields.add(new String[] { f[0], f[1] });
        }
        this.requestType = other.requestType;
        this.requestUrl = other.requestUrl;
        this.url = other.url;
        this.version = other.version;
        this.responseCode = other.responseCode;
        this.responseMessage = other.responseMessage;
    }

    // ------------------------------------------------------------------ reading and writing

    /**
     * Reads the request or status line and the fields up to the empty line. A response whose
     * stream ends before the status line leaves statusIsValid false.
     */
    public void read(HttpInputStream in) throws IOException {
        fields.clear();
        String line;
        // RFC 7230 allows empty lines before the request line
        do {
            line = in.readLine(MAX_LINE);
            if (line == null) {
                if (type == REQUEST) {
                    throw new java.io.EOFException("Connection closed before the request line");
                }
                in.setResponseValid(false);
                return;
            }
        } while (line.length() == 0 && type == REQUEST);

        if (type == REQUEST) {
            parseRequestLine(line);
        } else {
            parseStatusLine(line);
        }
        String last = null;
        int folded = 0;
        while ((line = in.readLine(MAX_LINE)) != null && line.length() > 0) {
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
                // an obsolete folded line continues the previous field
                String[] f = fields.get(fields.size() - 1);
                if (++folded + fields.size() > MAX_FIELDS || f[1].length() + line.length() > MAX_LINE) {
                    throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_REQUEST);
                }
                f[1] = f[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            if (fields.size() >= MAX_FIELDS) {
                throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            last = line.substring(0, colon).trim();
            fields.add(new String[] { last, line.substring(colon + 1).trim() });
        }
        if (type == RESPONSE) {
            in.setResponseValid(true);
        }
        in.startBody(this);
    }

    private void parseRequestLine(String line) throws HttpFormatException {
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
            throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        requestType = -1;
        for (int i = 0; i < reqStrType.length; i++) {
            if (reqStrType[i].equals(parts[0])) {
                requestType = i;
                break;
            }
        }
        if (requestType < 0) {
            throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_METHOD);
        }
        url = parts[1];
        requestUrl = url;
        version = parts.length > 2 ? parts[2] : "HTTP/1.0";
    }

    private void parseStatusLine(String line) throws HttpFormatException {
        String[] parts = line.trim().split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_GATEWAY);
        }
        version = parts[0];
        try {
            responseCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new HttpFormatException(HttpMessageBundle.class, "24", "", HttpURLConnection.HTTP_BAD_GATEWAY);
        }
        responseMessage = parts.length > 2 ? parts[2] : "";
    }

    /** Writes the request or status line, the fields and the empty line. */
    public void write(HttpOutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder(256);
        if (type == REQUEST) {
            String method = requestType >= 0 && requestType < reqStrType.length ? reqStrType[requestType] : "GET";
            String u = requestUrl != null ? requestUrl : (url != null ? url : "/");
            sb.append(method).append(' ').append(u).append(' ').append(version).append("\r\n");
        } else {
            sb.append(version).append(' ').append(responseCode).append(' ')
              .append(responseMessage == null ? "" : responseMessage).append("\r\n");
        }
        for (String[] f : fields) {
            sb.append(f[0]).append(": ").append(f[1]).append("\r\n");
        }
        sb.append("\r\n");
        out.writeHeaderBytes(sb.toString().getBytes("ISO-8859-1"));
    }

    // ------------------------------------------------------------------ fields

    private int indexOf(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i)[0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the first field of the name, or null. */
    public String getFieldValue(String name) {
        int i = name == null ? -1 : indexOf(name);
        return i < 0 ? null : fields.get(i)[1];
    }

    public String getFieldValue(int i) {
        return i >= 0 && i < fields.size() ? fields.get(i)[1] : null;
    }

    public String getFieldName(int i) {
        return i >= 0 && i < fields.size() ? fields.get(i)[0] : null;
    }

    /** The name of the i-th field. */
    public String getFieldAttribute(int i) {
        return getFieldName(i);
    }

    public int getNumFields() {
        return fields.size();
    }

    /** Replaces every field of the name with one field; a null value removes them. */
    public void setField(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            clearField(name);
            return;
        }
        int i = indexOf(name);
        if (i < 0) {
            fields.add(new String[] { name, value });
            return;
        }
        fields.get(i)[1] = value;
        for (int j = fields.size() - 1; j > i; j--) {
            if (fields.get(j)[0].equalsIgnoreCase(name)) {
                fields.remove(j);
            }
        }
    }

    /** Adds a field, keeping the fields of the same name (Set-Cookie, ...). */
    public void addField(String name, String value) {
        if (name != null && value != null) {
            fields.add(new String[] { name, value });
        }
    }

    public void addField(String name, int value) {
        addField(name, Integer.toString(value));
    }

    public void clearField(String name) {
        for (int j = fields.size() - 1; j >= 0; j--) {
            if (fields.get(j)[0].equalsIgnoreCase(name)) {
                fields.remove(j);
            }
        }
    }

    /** Removes the fields of the name whose value starts with the given cookie ("ssnid="). */
    public void clearSessionCookie(String name, String cookiePrefix) {
        for (int j = fields.size() - 1; j >= 0; j--) {
            String[] f = fields.get(j);
            if (f[0].equalsIgnoreCase(name) && f[1].trim().startsWith(cookiePrefix)) {
                fields.remove(j);
            }
        }
    }

    /** The head as Values: "lines" holds the fields as {name, value} pairs in their order. */
    public com.wm.util.Values getValues() {
        String[][] lines = new String[fields.size()][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new String[] { fields.get(i)[0], fields.get(i)[1] };
        }
        com.wm.util.Values v = new com.wm.util.Values();
        v.put("lines", lines);
        return v;
    }

    /** The fields by name; of repeated fields the values are joined with ", ". */
    public Map<String, String> getFieldsMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String[] f : fields) {
            String old = map.get(f[0]);
            map.put(f[0], old == null ? f[1] : old + ", " + f[1]);
        }
        return map;
    }

    // ------------------------------------------------------------------ request line

    public int getRequestType() {
        return requestType;
    }

    /** The request target as sent ("/invoke/a/b?x=1", or an absolute URL). */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void overwriteReqUrl(String newUrl) {
        requestUrl = newUrl;
        url = newUrl;
    }

    /** The URL as given on the request line (or to the constructor). */
    public String getURL() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /** 1 for HTTP/1.1, 0 for HTTP/1.0. */
    public void setHttpVersion(int minor) {
        version = minor == 0 ? "HTTP/1.0" : "HTTP/1.1";
    }

    public boolean isChunked() {
        String te = getFieldValue("Transfer-Encoding");
        return te != null && te.toLowerCase().indexOf("chunked") >= 0;
    }

    public boolean expectsContinue() {
        String ex = getFieldValue("Expect");
        return ex != null && ex.trim().equalsIgnoreCase("100-continue");
    }

    // ------------------------------------------------------------------ status line

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponse(int code, String message) {
        responseCode = code;
        responseMessage = message;
    }

    public void setResponseCode(int code) {
        responseCode = code;
    }

    public void setResponseMessage(String message) {
        responseMessage = message;
    }

    /** Whether the status is a valid HTTP status (1xx to 5xx). */
    public boolean statusIsValid() {
        return responseCode >= 100 && responseCode < 600;
    }
}
