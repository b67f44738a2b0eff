package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Java services of the system package WmPublic (interface pub.client) that the server calls by
 * name: a request to another HTTP server.
 */
public final class client {

	/**
	 * Sends the request (url, method get or post, headers, data/string or data/bytes, auth with type
	 * BASIC user and pass or BEARER token) and answers header (status, statusMessage, lines) and
	 * body/bytes.
	 */
	public static final void http(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String url = IDataUtil.getString(c, "url");
		String method = IDataUtil.getString(c, "method");
		IData headers = IDataUtil.getIData(c, "headers");
		IData data = IDataUtil.getIData(c, "data");
		Object auth = IDataUtil.get(c, "auth");
		HttpContext http = new HttpContext();
		setRequestHeaders(http, headers);
		if (auth instanceof IData) {
			IDataCursor a = ((IData) auth).getCursor();
			String type = IDataUtil.getString(a, "type");
			if ("BEARER".equalsIgnoreCase(type)) {
				http.setRequestHeader("Authorization", "Bearer " + IDataUtil.getString(a, "token"));
			} else if (IDataUtil.getString(a, "user") != null) {
				http.setAuth(IDataUtil.getString(a, "user"), IDataUtil.getString(a, "pass"));
			}
			a.destroy();
		}
		try {
			InputStream in;
			if ("post".equalsIgnoreCase(method)) {
				byte[] body = new byte[0];
				if (data != null) {
					IDataCursor d = data.getCursor();
					String s = IDataUtil.getString(d, "string");
					byte[] bytes = (byte[]) IDataUtil.get(d, "bytes");
					d.destroy();
					body = s != null ? s.getBytes("UTF-8") : bytes != null ? bytes : body;
				}
				in = http.post(url, new ByteArrayInputStream(body), null);
			} else {
				in = http.get(url);
			}
			byte[] bytes = in.readAllBytes();
			in.close();
			IDataUtil.put(c, "header", header(http.getResponseHeader()));
			IDataUtil.put(c, "body", IDataFactory.create(new Object[][] {{"bytes", bytes}}));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			http.close();
			c.destroy();
		}
	}

	/** Sets each field of headers (none when it is null) as a request header. */
	private static void setRequestHeaders(HttpContext http, IData headers) {
		if (headers != null) {
			IDataCursor h = headers.getCursor();
			for (boolean more = h.first(); more; more = h.next()) {
				http.setRequestHeader(h.getKey(), String.valueOf(h.getValue()));
			}
			h.destroy();
		}
	}

	/** The answer's status, statusMessage and lines (its header fields). */
	private static IData header(HttpHeader response) {
		IData lines = IDataFactory.create();
		IDataCursor l = lines.getCursor();
		for (Map.Entry<String, String> f : response.getFieldsMap().entrySet()) {
			l.insertAfter(f.getKey(), f.getValue());
		}
		l.destroy();
		return IDataFactory.create(new Object[][] {{"status", Integer.toString(response.getResponseCode())},
				{"statusMessage", response.getResponseMessage()}, {"lines", lines}});
	}

	static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * Sends request (the body's documents; in RPC style, when method has a namespaceName, they are
	 * the parts of the method element) in a SOAP envelope to address, with soapAction, auth
	 * (transport: user, pass) and transportHeaders, and answers soapStatus ("0" a response, "1" a
	 * fault), response (the body entries as documents, or fault) and header. The prefixes
	 * of the documents' names are those of the calling service's signature.
	 */
	public static final void soapClient(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String address = IDataUtil.getString(c, "address");
		IData request = IDataUtil.getIData(c, "request");
		IData method = IDataUtil.getIData(c, "method");
		String soapAction = IDataUtil.getString(c, "soapAction");
		boolean soap12 = String.valueOf(IDataUtil.getString(c, "soapProtocol")).contains("1.2");
		IData auth = IDataUtil.getIData(c, "auth");
		IData transportHeaders = IDataUtil.getIData(c, "transportHeaders");
		String env = soap12 ? SOAP12_ENV : SOAP11_ENV;
		java.util.Map<String, String> prefixes = callerPrefixes();
		HttpContext http = new HttpContext();
		try {
			javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Document doc = f.newDocumentBuilder().newDocument();
			org.w3c.dom.Element envelope = doc.createElementNS(env, "soapenv:Envelope");
			doc.appendChild(envelope);
			org.w3c.dom.Element body = doc.createElementNS(env, "soapenv:Body");
			envelope.appendChild(body);
			org.w3c.dom.Element parent = body;
			String methodNS = method == null ? null : IDataUtil.getString(method.getCursor(), "namespaceName");
			if (methodNS != null) {
				parent = doc.createElementNS(methodNS, "m:" + IDataUtil.getString(method.getCursor(), "localName"));
				body.appendChild(parent);
			}
			if (request != null) {
				toXml(doc, parent, request, prefixes);
			}
			java.io.StringWriter w = new java.io.StringWriter();
			javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
					new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(w));
			byte[] bytes = w.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			if (soap12) {
				http.setRequestHeader("Content-Type", "application/soap+xml; charset=utf-8" + (soapAction == null ? "" : "; action=\"" + soapAction + "\""));
			} else {
				http.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
				http.setRequestHeader("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			}
			IData transport = auth == null ? null : IDataUtil.getIData(auth.getCursor(), "transport");
			if (transport != null && IDataUtil.getString(transport.getCursor(), "user") != null) {
				http.setAuth(IDataUtil.getString(transport.getCursor(), "user"), IDataUtil.getString(transport.getCursor(), "pass"));
			}
			setRequestHeaders(http, transportHeaders);
			InputStream in = http.post(address, new ByteArrayInputStream(bytes), null);
			byte[] answer = in == null ? new byte[0] : in.readAllBytes();
			HttpHeader response = http.getResponseHeader();
			IDataUtil.put(c, "header", header(response));
			org.w3c.dom.Element answerEnv;
			try {
				answerEnv = f.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
			} catch (org.xml.sax.SAXException e) {
				throw new ServiceException("The SOAP response from " + address + " (HTTP " + response.getResponseCode() + ") is not XML: "
						+ new String(answer, java.nio.charset.StandardCharsets.UTF_8));
			}
			org.w3c.dom.Element answerBody = child(answerEnv, answerEnv.getNamespaceURI(), "Body");
			if (answerBody == null) {
				throw new ServiceException("The response from " + address + " is not a SOAP envelope");
			}
			IData out = IDataFactory.create();
			IDataCursor o = out.getCursor();
			boolean fault = false;
			for (org.w3c.dom.Node n = answerBody.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
					continue;
				}
				if ("Fault".equals(n.getLocalName()) && answerEnv.getNamespaceURI().equals(n.getNamespaceURI())) {
					fault = true;
					o.insertAfter("fault", fromXml((org.w3c.dom.Element) n, prefixes));
				} else {
					o.insertAfter(name((org.w3c.dom.Element) n, prefixes), fromXml((org.w3c.dom.Element) n, prefixes));
				}
			}
			o.destroy();
			IDataUtil.put(c, "soapStatus", fault ? "1" : "0");
			IDataUtil.put(c, "response", out);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			http.close();
			c.destroy();
		}
	}

	/** Prefix to namespace of the qualified field names in the calling service's signature. */
	private static java.util.Map<String, String> callerPrefixes() {
		java.util.Map<String, String> m = new java.util.HashMap<String, String>();
		com.wm.app.b2b.server.InvokeState state = com.wm.app.b2b.server.InvokeState.getCurrentState();
		java.util.Stack<?> stack = state == null ? null : state.getCallStack();
		for (int i = stack == null ? -1 : stack.size() - 1; i >= 0; i--) {
			Object s = stack.get(i);
			if (s instanceof com.wm.lang.ns.NSService && ((com.wm.lang.ns.NSService) s).getSignature() != null) {
				com.wm.lang.ns.NSSignature sig = ((com.wm.lang.ns.NSService) s).getSignature();
				prefixes(sig.getInput(), m);
				prefixes(sig.getOutput(), m);
				if (!m.isEmpty()) {
					break;
				}
			}
		}
		return m;
	}

	private static void prefixes(com.wm.lang.ns.NSRecord rec, java.util.Map<String, String> m) {
		if (rec == null) {
			return;
		}
		for (com.wm.lang.ns.NSField fld : rec.getFields()) {
			String n = fld.getName();
			if (n != null && n.indexOf(':') > 0 && fld.getXmlNamespace() != null) {
				m.putIfAbsent(n.substring(0, n.indexOf(':')), fld.getXmlNamespace().toString());
			}
			if (fld instanceof com.wm.lang.ns.NSRecord) {
				prefixes((com.wm.lang.ns.NSRecord) fld, m);
			}
		}
	}

	private static void toXml(org.w3c.dom.Document doc, org.w3c.dom.Element parent, IData data, java.util.Map<String, String> prefixes)
			throws ServiceException {
		IDataCursor d = data.getCursor();
		for (boolean more = d.first(); more; more = d.next()) {
			String key = d.getKey();
			Object v = d.getValue();
			if (key.startsWith("@") || v == null) {
				continue;
			}
			Object[] values = v instanceof Object[] ? (Object[]) v : new Object[] {v};
			for (Object one : values) {
				if ("*body".equals(key)) {
					parent.appendChild(doc.createTextNode(String.valueOf(one)));
					continue;
				}
				int colon = key.indexOf(':');
				String uri = colon > 0 ? prefixes.get(key.substring(0, colon)) : null;
				if (colon > 0 && uri == null) {
					throw new ServiceException("No namespace for the prefix of " + key);
				}
				org.w3c.dom.Element e = uri == null ? doc.createElementNS(null, key) : doc.createElementNS(uri, key);
				parent.appendChild(e);
				if (one instanceof IData) {
					toXml(doc, e, (IData) one, prefixes);
				} else {
					e.setTextContent(String.valueOf(one));
				}
			}
		}
		d.destroy();
	}

	/** An element with no child elements is its text; else a document of its children (repeated ones an array). */
	private static Object fromXml(org.w3c.dom.Element e, java.util.Map<String, String> prefixes) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		boolean children = false;
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				children = true;
				String key = name((org.w3c.dom.Element) n, prefixes);
				Object v = fromXml((org.w3c.dom.Element) n, prefixes);
				Object had = IDataUtil.get(c, key);
				if (had == null) {
					IDataUtil.put(c, key, v);
				} else {
					Object[] was = had instanceof Object[] ? (Object[]) had : new Object[] {had};
					Class<?> type = v instanceof IData ? IData.class : String.class;
					for (Object w : was) {
						if (!type.isInstance(w)) {
							type = Object.class;
						}
					}
					Object[] now = (Object[]) java.lang.reflect.Array.newInstance(type, was.length + 1);
					System.arraycopy(was, 0, now, 0, was.length);
					now[was.length] = v;
					IDataUtil.put(c, key, now);
				}
			}
		}
		c.destroy();
		return children ? d : e.getTextContent();
	}

	/** The field name of an element: the caller's prefix of its namespace, else its own prefix. */
	private static String name(org.w3c.dom.Element e, java.util.Map<String, String> prefixes) {
		String uri = e.getNamespaceURI();
		if (uri == null || uri.length() == 0) {
			return e.getLocalName();
		}
		for (Map.Entry<String, String> p : prefixes.entrySet()) {
			if (uri.equals(p.getValue())) {
				return p.getKey() + ":" + e.getLocalName();
			}
		}
		return e.getPrefix() == null ? e.getLocalName() : e.getPrefix() + ":" + e.getLocalName();
	}

	private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String ns, String localName) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && ns != null && ns.equals(n.getNamespaceURI())) {
				return (org.w3c.dom.Element) n;
			}
		}
		return null;
	}

	/**
	 * The call of a generated Swagger consumer (ConsumerServiceBuilder): httpMethod to
	 * scheme://host basePath path, with params (path, query, header, formData), body (a document
	 * sent as JSON), consumes, produces and auth (type BASIC with username and password, OAUTH2
	 * with token, APIKEY with apiKey in, name and value), through http; answers code, phrase,
	 * headers and response (a JSON body as a document, any other as a string).
	 */
	public static final void restClient(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData params = IDataUtil.getIData(c, "params");
		IData auth = IDataUtil.getIData(c, "auth");
		Object body = IDataUtil.get(c, "body");
		String consumes = IDataUtil.getString(c, "consumes");
		String produces = IDataUtil.getString(c, "produces");
		String scheme = IDataUtil.getString(c, "scheme");
		String basePath = IDataUtil.getString(c, "basePath");
		String path = IDataUtil.getString(c, "path");
		java.util.List<String> query = new java.util.ArrayList<String>();
		IData headers = IDataFactory.create();
		IDataCursor h = headers.getCursor();
		IDataCursor p = params == null ? null : params.getCursor();
		IData pathParams = p == null ? null : IDataUtil.getIData(p, "path");
		IDataCursor pp = pathParams == null ? null : pathParams.getCursor();
		for (boolean more = pp != null && pp.first(); more; more = pp.next()) {
			path = path.replace("{" + pp.getKey() + "}", com.wm.net.EncodeURL.encode(IDataUtil.getString(pp)));
		}
		query(query, p == null ? null : IDataUtil.getIData(p, "query"));
		IData form = p == null ? null : IDataUtil.getIData(p, "formData");
		IData headerParams = p == null ? null : IDataUtil.getIData(p, "header");
		IDataCursor hp = headerParams == null ? null : headerParams.getCursor();
		for (boolean more = hp != null && hp.first(); more; more = hp.next()) {
			h.insertAfter(hp.getKey(), IDataUtil.getString(hp));
		}
		IData httpAuth = null;
		if (auth != null) {
			IDataCursor a = auth.getCursor();
			String type = String.valueOf(IDataUtil.getString(a, "type")).toUpperCase();
			if (type.contains("BASIC")) {
				httpAuth = IDataFactory.create(new Object[][] {{"type", "BASIC"}, {"user", IDataUtil.getString(a, "username")},
						{"pass", IDataUtil.getString(a, "password")}});
			} else if (type.contains("OAUTH2")) {
				httpAuth = IDataFactory.create(new Object[][] {{"type", "BEARER"}, {"token", IDataUtil.getString(a, "token")}});
			}
			IData apiKey = type.contains("APIKEY") ? IDataUtil.getIData(a, "apiKey") : null;
			if (apiKey != null) {
				IDataCursor k = apiKey.getCursor();
				if ("query".equals(IDataUtil.getString(k, "in"))) {
					query.add(com.wm.net.EncodeURL.encode(IDataUtil.getString(k, "name")) + "=" + com.wm.net.EncodeURL.encode(IDataUtil.getString(k, "value")));
				} else {
					h.insertAfter(IDataUtil.getString(k, "name"), IDataUtil.getString(k, "value"));
				}
				k.destroy();
			}
			a.destroy();
		}
		try {
			String data = body instanceof IData ? new String(new com.wm.util.coder.IDataJSONCoder().encodeToBytes((IData) body), "UTF-8")
					: body != null ? body.toString() : null;
			if (data == null && form != null) {
				java.util.List<String> fields = new java.util.ArrayList<String>();
				query(fields, form);
				data = String.join("&", fields);
				consumes = "application/x-www-form-urlencoded";
			}
			if (data != null && consumes != null) {
				h.insertAfter("Content-Type", consumes);
			}
			if (produces != null) {
				h.insertAfter("Accept", produces);
			}
			String url = (scheme == null ? "http" : scheme) + "://" + IDataUtil.getString(c, "host")
					+ (basePath == null || basePath.equals("/") ? "" : basePath) + path + (query.isEmpty() ? "" : "?" + String.join("&", query));
			IData out = com.wm.app.b2b.server.Service.doInvoke("pub.client", "http", IDataFactory.create(new Object[][] {{"url", url},
					{"method", IDataUtil.getString(c, "httpMethod")}, {"headers", headers},
					{"data", IDataFactory.create(new Object[][] {{"string", data}})}, {"auth", httpAuth}}));
			IDataCursor o = out.getCursor();
			IDataCursor head = IDataUtil.getIData(o, "header").getCursor();
			byte[] bytes = (byte[]) IDataUtil.get(IDataUtil.getIData(o, "body").getCursor(), "bytes");
			IDataUtil.put(c, "code", IDataUtil.getString(head, "status"));
			IDataUtil.put(c, "phrase", IDataUtil.getString(head, "statusMessage"));
			IDataUtil.put(c, "headers", IDataUtil.getIData(head, "lines"));
			String type = null;
			IDataCursor l = IDataUtil.getIData(head, "lines").getCursor();
			for (boolean more = l.first(); more; more = l.next()) {
				type = "Content-Type".equalsIgnoreCase(l.getKey()) ? String.valueOf(l.getValue()) : type;
			}
			l.destroy();
			if (bytes.length > 0) {
				IDataUtil.put(c, "response", type != null && type.contains("json") ? new com.wm.util.coder.IDataJSONCoder().decodeFromBytes(bytes)
						: new String(bytes, "UTF-8"));
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			h.destroy();
			c.destroy();
		}
	}

	/** Adds name=value (encoded; a list once for each of its values) for each field of fields. */
	private static void query(java.util.List<String> query, IData fields) {
		IDataCursor q = fields == null ? null : fields.getCursor();
		for (boolean more = q != null && q.first(); more; more = q.next()) {
			Object v = q.getValue();
			for (Object one : v instanceof Object[] ? (Object[]) v : new Object[] {v}) {
				query.add(com.wm.net.EncodeURL.encode(q.getKey()) + "=" + com.wm.net.EncodeURL.encode(String.valueOf(one)));
			}
		}
	}
}
