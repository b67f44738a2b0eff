/*
 * Serves package documents for requests of the form wm-doc/<package>/<path> that arrive over a
 * WmLink. extractUrls splits the command into path, query and anchor, and the first path segment
 * selects a package, falling back to the default package. The path is resolved inside that
 * package's pub directory, with locale-specific variants tried first. Each request then goes to
 * one of four outcomes: a directory listing, a rendered .dsp template, a raw file copy, or an
 * exception for a missing or denied document. Output bytes are stored as the invoke state's
 * "$msgBytesOut" private data; only the non-listing path then encodes and sends the message.
 */
package com.wm.app.b2b.server.comm;

import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.LocalizedIOException;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class DefaultServerDocHandler {
	// Resource bundle IDs
	public static final int HTTPDOCHNDLR0001 = 1;

	// Misc
	public static final String ACTIVE_PAGE_SUFFIX = ".dsp";
	/**
	 * Prefix expected on every request command; extractUrls drops its length from the front of the
	 * command.
	 */
	public static final String DOC_DIRECTIVE = "wm-doc";

	/**
	 * Assigned only in init, so init must run before any directory listing is built.
	 */
	static SimpleDateFormat dateFormatter;

	/**
	 * File name used as the catch-all key in a package's public ACL mapping, for documents that
	 * have no entry of their own.
	 */
	private static final String ACCESSCATCHALL = "*";
	private static final boolean log = false;
	
	// maps to allow package selection based on
	// the HTTP host string specified
	static Hashtable hostMap;

	/**
	 * Reads the watt.server.hostMap property as comma-separated host=package pairs; for example
	 * "a.example=PkgA,b=PkgB" yields two setHostMap calls.
	 */
	static void init() {
		hostMap = new Hashtable();
		String hostMap = (System.getProperty("watt.server.hostMap"));
		if (hostMap != null) {
			StringTokenizer st = new StringTokenizer(hostMap, ",");
			while (st.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
				// A pair without exactly one '=' split, such as "x" or "a=b=c", is skipped.
				if (st2.countTokens() != 2) {
					continue;
				}
				setHostMap(st2.nextToken(), st2.nextToken());
			}
		}

		dateFormatter = new SimpleDateFormat("MM/dd/yy h:mm aa");
	}

	/**
	 * Package name used when the first URL segment does not name a package.
	 */
	String defaultPkg = System.getProperty("watt.server.defaultPackage",
			"Default");

	/**
	 * Reset to true on every handleMessage call; set false when access is denied, the document is
	 * missing, or a .dsp page is rendered.
	 */
	boolean stateless = true;

	/**
	 * This method will handle the raw WmMessage received over a link.
	 * 
	 * @throws Exception
	 */
	public void handleMessage(WmLink link, WmMessage requestMsg)
			throws Exception {
		stateless = true;
		_handleMessage(link, requestMsg);
	}

	/**
	 * This method will handle the raw WmMessage received over a link.
	 * 
	 * @throws Exception
	 */
	public boolean _handleMessage(WmLink link, WmMessage requestMsg)
			throws Exception {
		ByteOutputBuffer outputBuffer = new ByteOutputBuffer();
		InvokeState invokeState = InvokeState.getCurrentState();
		// An unknown or missing locale string falls back to en_US.
		String localeString = requestMsg.getLocale();
		Locale locale = LocaleNames.getLocale(localeString);
		if (locale == null) {
			locale = new Locale("en", "US");
		}
		String reqUrl = requestMsg.getCommand();
		Hashtable returnUrls = extractUrls(reqUrl);
		String realUrl = (String) returnUrls.get("url");

		// extractUrls has already removed the leading '/', so the first segment is the package
		// name; "PkgA/docs/x.html" gives pkgname "PkgA" and, with no '/', the whole URL is the
		// package name.
		int index = realUrl.indexOf("/", 1);
		String pkgname = index < 0 ? realUrl : realUrl.substring(0, index);

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgname);
		File reqDoc;
		if (pkg != null) {
			reqDoc = index < 0 ? pkg.getStore().getPubDir() : new File(pkg
					.getStore().getPubDir(), realUrl.substring(index + 1));
		} else {
			// resort to the default package's doc directory
			String hm = null;
			// With the default package, the whole URL, including its first segment, is treated as
			// a path under that package's pub directory.
			hm = defaultPkg;
			pkg = PackageManager.getPackage(hm);
			// no package specified and no default has been set
			if (pkg == null) {
                throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.NO_VALID_ACTIVE_PKG,"");
			}
			reqDoc = new File(pkg.getStore().getPubDir(), realUrl);
		}

		// A disabled package is reported as not found; that call always throws.
		if (!pkg.isEnabled()) {
			return returnDocNotFoundResponse(outputBuffer, realUrl);
		}

		// Canonical paths resolve ".." segments, so "PkgA/../../x" cannot point outside the pub
		// directory without failing this prefix test.
		String canonicalPath = reqDoc.getCanonicalPath();
		String pkgCanonicalPath = pkg.getStore().getPubDir().getCanonicalPath();
		// check to make sure the service is within the package
		// (make sure if files are given such as: ../../../foo, .. foo etc.)
		if (!canonicalPath.startsWith(pkgCanonicalPath)) {
			// A path that escapes the package is replaced by the pub directory itself rather than
			// rejected.
			canonicalPath = pkgCanonicalPath;
			pkgCanonicalPath = null;
		}

		reqDoc = null;
		// Splits the resolved path so a locale subdirectory can be inserted before the file name:
		// baseDir/en_US/name, then baseDir/en/name, then the plain path.
		int breakpoint = canonicalPath.lastIndexOf(File.separator);

		String baseDir = canonicalPath.substring(0, breakpoint);
		String fileName = canonicalPath.substring(breakpoint + 1);
		File localeDir = new File(baseDir, locale.toString());

		reqDoc = new File(localeDir, fileName);
		if (!reqDoc.exists()) {
			localeDir = new File(baseDir, locale.getLanguage());
			reqDoc = new File(localeDir, fileName);
		}
		if (!reqDoc.exists()) {
			reqDoc = new File(canonicalPath);
		}

		if (!reqDoc.exists()) {
			return returnDocNotFoundResponse(outputBuffer, realUrl);
		}

		// A directory is replaced by index.dsp, or else by index.html, if either exists; otherwise
		// it may be listed.
		if (reqDoc.isDirectory()) {
			boolean defaultFilePresent = false;
			File tmp = new File(reqDoc, "index" + ACTIVE_PAGE_SUFFIX);
			if (tmp.exists()) {
				reqDoc = tmp;
				defaultFilePresent = true;
			} else {
				tmp = new File(reqDoc, "index.html");
				if (tmp.exists()) {
					defaultFilePresent = true;
					reqDoc = tmp;
				}
			}
			// Listings are on unless watt.server.displayDirectories is set to something other than
			// "true".
			Boolean displayDirectories = new Boolean(System.getProperty(
					"watt.server.displayDirectories", "true"));
			if (!defaultFilePresent && displayDirectories.booleanValue()) {
				// A listing requires access both to the directory's own ACL entry and to its
				// catch-all entry.
				if (!authDoc(reqDoc, authGroup(pkg, reqDoc), invokeState.getUser())
						|| !authDoc(reqDoc, authGroup(pkg, new File(reqDoc, ACCESSCATCHALL)), invokeState.getUser())) {
					stateless = false;
					throw new AccessException(AccessExceptionBundle.class,
							AccessExceptionBundle.ACCESS_DENY,"");
				}

				// The dir.html template is looked up in the server lib directory with the same
				// locale, then language, then plain fallback used for documents.
				File libDir = Server.getLibDir();
				File locDir = new File(libDir, locale.toString());
				File dirFile = new File(locDir, "dir.html");
				if (!dirFile.exists()) {
					locDir = new File(libDir, locale.getLanguage());
					dirFile = new File(locDir, "dir.html");
				}
				if (!dirFile.exists()) {
					locDir = libDir;
					dirFile = new File(locDir, "dir.html");
				}
				com.wm.util.template.Reporter report = new com.wm.util.template.Reporter(
						"dir.html", locDir, EncUtil.getNetEncoding(), locale);
				Values output = new Values();

				// Sort list of files.
				String[] flz = QuickSort.sort(reqDoc.list());

				if (reqDoc != null) {
					String cols[] = { "type", "name", "date", "size" };
					Table fld = new Table(cols);

					// Computes the parent link by scanning back to the previous '/'; for
					// "pkg/a/b/" it gives "/pkg/a", and for "pkg/a" the scan reaches 0 and gives
					// "/".
					int si = realUrl.lastIndexOf('/') - 1;
					while (si > 0) {
						if (realUrl.charAt(si) == '/')
							break;
						si--;
					}
					String up = "/" + ((si > 0) ? realUrl.substring(0, si) : "");
					output.put("parent", up);

					for (int i = 0; i < flz.length; i++) {
						String fd[] = new String[4];
						File nf = new File(Strings.cat(reqDoc.toString(), "/",
								flz[i]));
						if (nf.isDirectory()) {
							fd[0] = "dir";
						} else {
							fd[0] = "file";
						}
						fd[1] = flz[i];
						fd[2] = dateFormatter.format(new Date(nf
								.lastModified()));
						fd[3] = Long.toString(nf.length());
						fld.addRow(fd);
					}
					output.put("files", fld);
					output.put("directory", realUrl);
				}
				requestMsg.setContentType("text/html");
				outputBuffer.write(report.reportIData(output));
				// The listing sets "$msgBytesOut" and returns without encoding or sending the
				// message.
				invokeState.setPrivateData("$msgBytesOut", outputBuffer
						.toByteArray());
				if (invokeState.getSession() != null)
					invokeState.getSession().save();
				// A listing is returned directly without link.send.
				return true;
			}
		}

		// Every non-listing document is checked against its own ACL group, or the catch-all group
		// if it has none.
		String aclGroup = authGroup(pkg, reqDoc);

		if (!authDoc(reqDoc, aclGroup, invokeState.getUser())) {
			// The denial body is a short HTML message, or a meta refresh to
			// watt.server.noAccessURL when that property is non-empty.
			String noAccessUrl = System.getProperty("watt.server.noAccessURL");
			if (StringExt.isEmpty(noAccessUrl, true))
				outputBuffer.write(EncUtil
						.getNetBytes("<h4>Access Denied</h4>\r\n"));
			else
				outputBuffer.write(EncUtil
						.getNetBytes("<meta http-equiv=\"refresh\" content=\"0;url="
								+ noAccessUrl + "\">\r\n"));

			stateless = false;
			throw new AccessException(AccessExceptionBundle.class,
					AccessExceptionBundle.ACCESS_DENY,"");
		}
		ContentHandler cHandler = null;

		// Only document messages carry a content type; the content info already on the invoke
		// state takes precedence over the message's own type.
		int type = requestMsg.getMsgType();
		// document message
		if (type == 4) {
			DocumentMessage docMsg = (DocumentMessage)requestMsg;
			String contentType = null;
			ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();

			if (cInfo == null) {
				cInfo = new ContentInfo(docMsg.getContentType());
			}

			contentType = cInfo.getContentType();
			cHandler = ServerAPI.getContentHandler(contentType);
		}
		// An empty file produces a lone CRLF body.
		if (reqDoc.length() == 0) {
			outputBuffer.write(EncUtil.getNetBytes("\r\n"));
		} else if (reqDoc.getName().toLowerCase().endsWith(ACTIVE_PAGE_SUFFIX)) {
			// For a .dsp page, input comes from the decoded message body; if there is none, it
			// comes from the URL query, or else is an empty IData.
			stateless = false;
			InvokeState.setCurrentUser(invokeState.getUser());

			IData input = null;
			CGIBinCoder coder = new CGIBinCoder();
			IData inputVals = WmMessageDecoder.decodeMessage(requestMsg,
					cHandler);
			if (inputVals == null) {
				String urlQuery = (String) returnUrls.get("urlquery");
				if (urlQuery == null) {
					input = IDataFactory.create();
				} else {
					input = coder.decode(new ByteArrayInputStream(
							EncUtil.getNetBytes(urlQuery)), EncUtil
							.getNetEncoding());
				}
			} else {
				input = inputVals;
			}
			// The template is loaded by name from the document's own directory and evaluated in
			// the current namespace.
			File file = new File(reqDoc.getParent());
			com.wm.util.template.Reporter r = new com.wm.util.template.Reporter(
					reqDoc.getName(), file, EncUtil.getNetEncoding(), locale,
					true);
			r.setNamespace(Namespace.current());
			outputBuffer.write(r.reportIData(input));
			r.addRootTokenToCache(reqDoc); // Populate cache w/ 1st DSP element
		} else {
			// Other files are copied as raw bytes in 4096-byte chunks until the length read at the
			// start has been consumed.
			InputStream br = new FileInputStream(reqDoc);
			int toRead = (int) reqDoc.length();
			byte b[] = new byte[4096];
			while (toRead > 0) {
				int read = br.read(b, 0, 4096);
				toRead -= read;
				outputBuffer.write(b, 0, read);
			}
			br.close();
		}

		// The session is saved before the reply is encoded and sent, matching the listing path.
		Session s = invokeState.getSession();
		if (s != null)
			s.save();
		invokeState.setPrivateData("$msgBytesOut", outputBuffer.toByteArray());
		WmMessageDecoder.encodeMessage(requestMsg, null, cHandler);
		link.send(requestMsg);
		return true;
	}

	String authGroup(com.wm.app.b2b.server.Package pkg, File reqDoc) throws IOException {
		String parent = reqDoc.getParent();
		String name = reqDoc.getName();
		String sanitizedName = null;
		if (name.endsWith("/") || name.endsWith("\\")) {
			sanitizedName = name.substring(0, name.length() - 1);
		} else {
			sanitizedName = name;
		}

		Hashtable quickAccess = pkg.getPublicACLMapping();

		String aclGroup = null;
		// When file names are case-insensitive, keys are upper-cased for the lookup.
		if (FileUtil.isFileSystemCaseSensitive) {
			aclGroup = (String) quickAccess.get(Strings.cat(parent,
					File.separator, sanitizedName));
			if (aclGroup == null)
				aclGroup = (String) quickAccess.get(Strings.cat(parent,
						File.separator, ACCESSCATCHALL));
		} else {
			aclGroup = (String) quickAccess.get(Strings.cat(parent,
					File.separator, sanitizedName).toUpperCase());
			if (aclGroup == null)
				aclGroup = (String) quickAccess.get(Strings.cat(parent,
						File.separator, ACCESSCATCHALL).toUpperCase());
		}

		return aclGroup;
	}

	/**
	 * A document with no ACL entry falls under the "Default" ACL group; the file argument is not
	 * consulted.
	 */
	boolean authDoc(File reqDoc, String aclGroup, User user) {
		if (aclGroup == null) {
			aclGroup = "Default";
		}

		return ACLManager.allow(aclGroup, user);
	}

	/**
	 * Null host or package arguments are ignored; a package name that PackageManager does not know
	 * is logged instead of stored.
	 */
	public static void setHostMap(String host, String pkg) {
		if (host == null || pkg == null) {
			return;
		}
		// only add a valid pkg
		if (PackageManager.getPackage(pkg) != null) {
			hostMap.put(host, pkg);
		} else {
			JournalLogger.logError(1, 54,pkg);
		}
	}

	/**
	 * Writes an HTML-filtered not-found page and always throws UnknownServiceException, so the
	 * boolean is never actually returned.
	 */
	private boolean returnDocNotFoundResponse(ByteOutputBuffer outputBuffer,
			String svcName) throws Exception {
        String unfilteredMsg = HTTPMessages.getClientMessage("9")
                + "<html><body bgcolor=white>"
                + "<b>" + HTTPMessages.getClientMessage("10") + "</b>"
                + "<i>" + svcName + "</i></body></html>\r\n";
        
		outputBuffer.write(EncUtil.getNetBytes(EncUtil.filterHTML(unfilteredMsg)));
		stateless = false;
		throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
				UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", EncUtil.filterHTML(svcName));
	}

	private Hashtable extractUrls(String reqUrl) {

		boolean getAnchor = true;
		String gURLQuery = null;
		String gURLAnchor = null;
		// Drops the "wm-doc" prefix by length only.
		String gReqUrl = reqUrl.substring(DOC_DIRECTIVE.length());

		try {
			// A remainder not starting with '/' is parsed as a full URL and reduced to its file
			// part (path and query); getAnchor becomes false because that part carries no "#"
			// section.
			if (gReqUrl.charAt(0) != '/')
			{
				URL u = new URL(gReqUrl);
				gReqUrl = u.getFile();
				u.getRef();
				// 'ref' is only expected with real url's
				// so don't do the following check when gReqUrl
				// is an actual file name...
				getAnchor = false;
			}
		} catch (MalformedURLException mue) {
		}

		// strip off the initial '/'
		gReqUrl = gReqUrl.substring(1);
		// For example, "pkg/x.dsp?a=1#top" yields url "pkg/x.dsp", urlquery "a=1" and urlanchor
		// "top".
		String s = gReqUrl;
		int iQuest = s.indexOf('?');
		int iLength = s.length();

		if (getAnchor) {
			if (iQuest != -1) {
				int iPound = s.indexOf('#');
				gReqUrl = s.substring(0, iQuest);
				// A '#' before the '?' is not treated as an anchor, and the query runs to the end
				// of the string.
				if ((iPound == -1) || (iPound <= iQuest)) {
					gURLQuery = s.substring(iQuest + 1, iLength);
				} else {
					gURLQuery = s.substring(iQuest + 1, iPound);
					gURLAnchor = s.substring(iPound + 1, iLength);
				}
			} else {
				gReqUrl = s;
			}
		} else {
			if (iQuest != -1) {
				gReqUrl = s.substring(0, iQuest);
				gURLQuery = s.substring(iQuest + 1, iLength);
			} else
				gReqUrl = s;
		}

		// Only non-null parts get keys, so callers must expect "urlquery" and "urlanchor" to be
		// absent.
		Hashtable returnUrls = new Hashtable(3);
		if (gReqUrl != null)
			returnUrls.put("url", gReqUrl);
		if (gURLQuery != null)
			returnUrls.put("urlquery", gURLQuery);
		if (gURLAnchor != null)
			returnUrls.put("urlanchor", gURLAnchor);

		return returnUrls;
	}
}
