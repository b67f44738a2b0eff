package com.wm.app.b2b.server;

import com.talrero.lang.StringExt;
import com.talrero.sc.codec.encode.URLEncoder;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.xml.token.EntityTable;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.template.Reporter;
import com.wm.util.xform.DateTimeDT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***********************************************************************************************************************
 * HTTPDocHandler
 *
 * This class handles a request for a *document* in the "pub" directory of a package and
 * delivers the requested object to the client.
 * <p>
 * A request of the form
 *   <pre><samp>     /pkg/subdir/page.html</samp></pre>
 * is resolved against the pub directory of "pkg". If the first path segment does not name a
 * package, the Hashtable hostMap is inspected for the value of the request's "Host" header; if no
 * mapping exists the package named by "watt.server.defaultPackage" is used, and if that package is
 * missing or disabled, "WmRoot" is used.
 * </p>
 * <p>
 * Locale-specific subdirectories are searched first: the request locale, its language and, when the
 * request language is not English, the server default locale and its language. If none of them holds
 * the file, the file itself is used.
 * </p>
 * <p>
 * When the request points to a directory:
 *<ol>
 * 	<li>Redirects the browser if the URL is missing its trailing slash</li>
 * 	<li>Presents the contents of an "index.dsp" if one exists</li>
 * 	<li>Presents the contents of an "index.html" if one exists and no "index.dsp" does</li>
 * 	<li>Otherwise generates a listing of the directory when "watt.server.displayDirectories" allows it</li>
 *</ol>
 *</p>
 * <p>
 * DSP pages are rendered by a Reporter using the decoded request arguments, after an optional
 * CSRF token check.
 * </p>
 *
 ***********************************************************************************************************************/
public class HTTPDocHandler 
  implements HTTPHandler
{
  public static final int HTTPDOCHNDLR0001 = 1;
   public static final int HTTPDOCHNDLR0002 = 2;

  /**
   * Suffix of web page templates to be treated as server pages.
   */
  public static final String ACTIVE_PAGE_SUFFIX = ".dsp";

  private static List<Pattern> excludePackagePatternList = new ArrayList<Pattern>();
  
  static SimpleDateFormat dateFormatter;
  
  private static final String ACCESSCATCHALL = "*";

  static Hashtable hostMap;   // Host -> Package mappings.

  /**
   * path suffix of the default package's index.html, which is rendered like a server page
   */
  static String INDEX_HTML = "";
  
  private static final String CSRF_SETTING_PAGE = "security-csrf.dsp";

  String defaultPkg;

  // static initializer ----------------------------------------
  static void init() 
  {
    hostMap = new Hashtable();
    // The property format is "host=pkg,host2=pkg2". An entry that does not split into exactly two
    // parts on "=" is skipped.
    String hostMap = System.getProperty("watt.server.hostMap");
    if (hostMap != null) {
      StringTokenizer st = new StringTokenizer(hostMap, ",");
      while (st.hasMoreTokens()) {
        StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
        if (st2.countTokens() != 2) continue;
                setHostMap(st2.nextToken(), st2.nextToken());
      }
    }
    dateFormatter = new SimpleDateFormat("MM/dd/yy h:mm aa");
    // This is the place where we cache the precompiled 
    // regex expressions
    compileExcludePagkagesPattern();
  }



  // constructors -----------------------------------------------

  /**
   * Constructor: instantiates the basic handler and looks up the default behavior
   */
  public HTTPDocHandler() {
    if (Server.isSafeBoot()) {
      this.defaultPkg = "WmAdmin";
    } else {
      this.defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
    }
    INDEX_HTML = File.separator + "" + defaultPkg + File.separator + "pub" + File.separator + "index.html"; 
  }



  // public methods --------------------------------------------

  public boolean process(ProtocolState state) throws IOException, AccessException {
    boolean procOK = false;
    try {
      procOK = _process(state);
    } catch (AccessException ae) {
        if (state != null) {
           Session context = state.gInvokeState.getSession();
           if (context != null) {
                // the session may not be fully configured yet, so clean it up here
	       if (context.getCalls() < 2) {
                 state.cleanUpSession(context);
               }
           }
        }
        throw (ae);
    }
    // For a stateless document request, a session that was created by this request is not kept, so
    // its cookie is cleared.
    if (state != null)  {
      Session context = state.gInvokeState.getSession();
      boolean stateless = state.gInvokeState.isDocHandlerStateless();
      if (context != null && stateless) {
		if(state.isNewSession()){
		   // the new session is not kept for stateless documents, so clear the cookie
		   state.clearCookieID();
		}
      }
    }
    
    return procOK;
  }


  /**
   * Performs the orchestration of the ProtoState regarding responding to a request for a 
   * "document".
   *
   * @param state  the ProtocolState describing current state of request
   * @return true once a response has been written
   */
  public boolean _process(ProtocolState state) throws IOException, AccessException {

    Locale locale = state.getLocale();

    // split package name and request
    int index = state.gReqUrl.indexOf("/", 1);
    String pkgname = (index<0) ? state.gReqUrl : state.gReqUrl.substring(0,index);

    PackageStore pkgstore = null;  // will hold target doc store
    File reqDoc = null;            // will the target doc file within the store 

    // check if a valid URL (of the form: /pkg/subdir/pg.html), then is good if anchor pkg name exists
    Package pkg = PackageManager.getPackage(pkgname);
    if (pkg != null) {
      pkgstore = pkg.getStore();
      reqDoc = (index < 0) ? pkgstore.getPubDir() 
                           : new File(pkgstore.getPubDir(), state.gReqUrl.substring(index + 1));

    // not a direct request ... (of the form: /pkg/subdir/pg.html),
    // this insures that there is a default package we can re-locate to
    } else {

      String host = state.gReqHdr.getFieldValue("Host");
      String hm = null;
      if (host != null && hostMap != null) hm = (String)hostMap.get(host);
      if (hm == null) hm = this.defaultPkg;

      pkg = PackageManager.getPackage(hm);
      // A mapped or default package that is missing, has no state, or is disabled falls back to
      // WmRoot. If WmRoot is missing too, the request fails with an IOException.
      if ((pkg == null) || (pkg.getState() == null) || (!pkg.getState().isEnabled())) {
        pkg = PackageManager.getPackage("WmRoot");
      }

			if ( pkg == null )
				// will be if the WmRoot package was not successfully initialized
				throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.NO_VALID_ACTIVE_PKG, "");

      pkgstore = pkg.getStore();
      reqDoc = new File(pkgstore.getPubDir(), state.gReqUrl);
    }

    // if the target package appears to be disabled then don't serve the request
    if (!pkg.getState().isEnabled() ) {
      return returnDocNotFoundResponse(state, pkg.getName());
    }
    
    // if document does not start with the appropriate document root, or
    // document temp path is null, then we bail on it
    String reqDocTempPath = null;  // holds location of canonical location of req doc
    try {
      reqDocTempPath = reqDoc.getCanonicalPath();
    } catch (Exception e) {
      return returnDocNotFoundResponse(state, pkg.getName());
    }
    String docTempPath = pkgstore.getPubDir().getCanonicalPath();
    int docTempPathLen = docTempPath.length();
    // Containment check: the canonical request path must begin with the canonical pub directory.
    // Canonicalising first resolves "..", so a path that climbs out of pub no longer shares that
    // prefix.
    boolean nameMatches = reqDocTempPath.regionMatches(0, docTempPath, 0, docTempPathLen); // does text match

    // if name matches and the text to match is not the entire text of pathname, 
    // then its a bogus "..\" junk, and should match up to separator char
    boolean sameNameDir = true;  // presume a match
    // Sharing a prefix is not enough. With pub at /p/pub, the path /p/public starts with the same
    // text but is outside it. So the next character must be a path separator.
    if (reqDocTempPath.length() > docTempPath.length()) {
      sameNameDir = (reqDocTempPath.charAt(docTempPathLen) == File.separatorChar);
    }

    if (!nameMatches) {
      return returnDocNotFoundResponse(state, pkg.getName());
    } else if (!sameNameDir) {
      // A path that matches only as text, without the separator, is pulled back to the pub
      // directory itself.
      reqDocTempPath = docTempPath;  // may have been a hack to get out of app tree
      docTempPath = null;            // shouldn't need to ckeck for ../ file in ../
    }
    
    File baseDoc = null;  // we'll return doc requested
    
    // What remains to be done is the following:
    //  a) Identify the "base directory" for the file
    //  b) Identify the "base file"      for the file
    //  c) Search the locale subdirectories for the file

    int breakpoint = reqDocTempPath.lastIndexOf(File.separator);
    File path = new File(reqDocTempPath);

    String reqDocDirComp;  // base directory of requested file
    String reqDocRef;      // local name of requested file

    // identify the "base directory" for the file
    if (path.isDirectory()) { // a directory was explicitly requested
      reqDocDirComp  = reqDocTempPath;
      reqDocRef      = "";

    } else { // otherwise a file has been requested
      reqDocDirComp  = reqDocTempPath.substring(0, breakpoint);
      reqDocRef      = reqDocTempPath.substring(breakpoint + 1);
    }

    File choiceChecker; // will be target file or directory

    // testing pkg/pub/xx/docFile
    choiceChecker = new File(reqDocDirComp, locale.toString());
    reqDoc = new File(choiceChecker, reqDocRef);
    // testing pkg/pub/xx/docFile
    if (!reqDoc.exists()) {
      choiceChecker = new File(reqDocDirComp, locale.getLanguage());
      reqDoc = new File(choiceChecker, reqDocRef);
    }

    // testing pkg/pub/def/docFile
    if (!reqDoc.exists() && (!locale.getLanguage().equalsIgnoreCase("en"))) {
      choiceChecker = new File(reqDocDirComp, Locale.getDefault().toString());
      reqDoc = new File(choiceChecker, reqDocRef);

      // testing pkg/pub/xx/docFile
      if (!reqDoc.exists()) {
        choiceChecker = new File(reqDocDirComp, Locale.getDefault().getLanguage());
        reqDoc = new File(choiceChecker, reqDocRef);
      }
    }
    
        // testing pkg/pub/docFile
      if (!reqDoc.exists()) reqDoc = new File(reqDocTempPath);

    if (!reqDoc.exists()) return returnDocNotFoundResponse(state, pkg.getName());

    // if requested name is a directory then we will try to return the index.html
    // or produce a listing of all the files in the directory. However, the requested
    // name can not just be a directory name, it should be a name/
    //
    if (reqDoc.isDirectory()) {

      // if name does not end in '/' and it is not the entire path
      if (!state.gReqUrl.endsWith("/") && state.gReqUrl.length() != 0) {
        
        if (isRedirectionHack(state.gReqUrl)) {
           return returnDocNotFoundResponse(state, pkg.getName());
        }
        state.gRespHdr.setField("location", Strings.cat("/", state.gReqUrl, "/"));
        state.gRespHdr.setResponse(HttpURLConnection.HTTP_MOVED_TEMP, HTTPMessages.getClientMessage("11"));
        byte[] msg = EncUtil.getNetBytes("<B>"+HTTPMessages.getClientMessage("11")+"</B>\r\n");
        state.gResponse.write(msg);
        setXFrameOptions(state.gRespHdr, pkg.getName(), null);
        setSecurityHeaders(state.gRespHdr);
        return true;
      }

      // check if index.dsp or index.html exists and then send back that instead of the listing
      boolean defaultFilePresent = false;
      File tmp = new File(reqDoc, "index.dsp");
            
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

      Boolean displayDirectories = Boolean.valueOf(System.getProperty("watt.server.displayDirectories", "true"));

      // index.dsp takes precedence over index.html. A listing is generated only when neither
      // exists and watt.server.displayDirectories is true, which is the default when the property
      // is unset.
      if (!defaultFilePresent && displayDirectories
          && authDoc(reqDoc, authGroup(pkg, new File(reqDocDirComp, reqDoc.getName())), state.gInvokeState.getUser())) {

        // The dir.html listing template is looked up first under the full locale, then under the
        // language alone, then directly in the lib directory.
        File libDir = Server.getLibDir();
        File locDir = new File(libDir, locale.toString());;
        File dirFile = new File(locDir, "dir.html");             // listing template

        if (!dirFile.exists()) {
          locDir = new File(libDir, locale.getLanguage());;     // language directory
          dirFile = new File(locDir, "dir.html");               // listing template
        }
        if (!dirFile.exists()) {
          locDir = libDir;
          dirFile = new File(locDir, "dir.html");               // listing template
        }

        // report templates are kept in files of the same name under an appropriate "locale" subdirectory.
        Reporter report = null;
        Values vals = new Values();
        report = new Reporter("dir.html", locDir, EncUtil.getNetEncoding(), state.getLocale());

        // insert parent link into the listing
        String[] names = QuickSort.sort(reqDoc.list());
        if (reqDoc != null) {
          String cols[] = {"type", "name", "date", "size"};
          Table fld = new Table(cols);
          String []fd;
          int si;
          // This finds the parent URL for the listing's "up" link by scanning back from the
          // second-to-last character before the final '/'. For example, "/a/b/" gives "/a", and a
          // URL one level deep gives "/".
          for (si = state.gReqUrl.lastIndexOf('/') - 1; si > 0; si--) {
            if ( state.gReqUrl.charAt(si) == '/') break;
          }
          String up = "/"+ ((si>0) ? state.gReqUrl.substring(0,si) : "");
          vals.put("parent", up);
          for (int i = 0; i < names.length; i++) {
            fd = new String[4];
            File nf = new File(Strings.cat(reqDoc.toString(), "/", names[i]));
            fd[0] = nf.isDirectory() ? "dir" : "file";
            fd[1] = names[i];
            fd[2] = DateTimeDT.convertDate(new Date(nf.lastModified()), "yyyy-MM-dd HH:mm:ss z", null);
            fd[3] = Long.toString(nf.length());
            fld.addRow(fd);
          }

          vals.put("files", fld);
          vals.put("directory", state.gReqUrl);
        }

        state.gRespHdr.setField("Content-Type", "text/html");
        setXFrameOptions(state.gRespHdr, pkg.getName(), null);
        setSecurityHeaders(state.gRespHdr);
        state.gResponse.write(report.reportIData(vals));
        Session ssn = state.gInvokeState.getSession();
        // don't keep session alive unless it is stateful
        if (ssn != null && !state.getInvokeState().isStatelessPort()) {             
           ssn.setKeepSession();
        }

        return true;
      }
    }

    // if request is for an access control file then return a permission denied
    if (reqDocRef.equals(".access")) {
      state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("12"));
      state.gRespHdr.setField("Content-Type", "text/html");
      byte[] msg = EncUtil.getNetBytes("<h4>"+HTTPMessages.getClientMessage("13")+"</h4>");
      state.gResponse.write(msg);
      setXFrameOptions(state.gRespHdr, pkg.getName(), null);
      setSecurityHeaders(state.gRespHdr);
      return true;
    }

    // The ACL is looked up under the resolved directory with the name of the file actually chosen.
    // The locale subdirectory is dropped, so all locale variants share the ACL of the base file.
    baseDoc = null; // for ACL search
    if (reqDoc != null) {
      baseDoc = new File(reqDocDirComp, reqDoc.getName());
    }
    String aclGroup = authGroup(pkg, baseDoc);

    // On a denied request, the body is either a meta-refresh to watt.server.noAccessURL or a plain
    // message. The handler is then marked not stateless, and an AccessException is thrown.
    // process() rethrows it after cleaning up a session that has made fewer than two calls.
    if (!authDoc(reqDoc, aclGroup, state.gInvokeState.getUser())) {
      String charset;
      String noAccessUrl = System.getProperty("watt.server.noAccessURL");
      if (!StringExt.isEmpty(noAccessUrl, true)) {
        byte[] msg = EncUtil.getNetBytes("<meta http-equiv=\"refresh\" content=\"0;url="+noAccessUrl+"\">\r\n");
        state.gResponse.write(msg);
      } else {
        charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
        state.gRespHdr.setField("Content-Type", "text/html" + charset);
        byte[] msg = EncUtil.getNetBytes("<h4>"+HTTPMessages.getClientMessage("13")+"</h4>\r\n");
        state.gResponse.write(msg);
      }

      state.gInvokeState.setDocHandlerStatelessStatus(false);
      throw new AccessException(HTTPMessages.getClientMessage("13"));
    }

    int lppos = state.gReqUrl.lastIndexOf('.');
    String mt = null;
    String fileExtension = null;
    String cacheFile = null;
    // The extension is taken from the request URL, not from the resolved file. Its upper-cased
    // form selects the MIME type; text/html is used when the extension is unknown.
    if (lppos > 0 && lppos < state.gReqUrl.length()) {
      fileExtension = state.gReqUrl.substring(lppos+1).toUpperCase();
      mt = MimeTypes.getTypeFromExtension(fileExtension);
    }

    // Only these extensions get the private, week-long Cache-Control that is set in
    // setXFrameOptions.
    if(fileExtension != null && (fileExtension.equalsIgnoreCase("WOFF") || 
       fileExtension.equalsIgnoreCase("WOFF2")  || fileExtension.equalsIgnoreCase("CSS")  ||
       fileExtension.equalsIgnoreCase("GIF") || fileExtension.equalsIgnoreCase("PNG") )) {
       cacheFile = "true";
    }

    if (mt != null) {
      state.gRespHdr.setField("Content-Type", mt);
    } else {
      state.gRespHdr.setField("Content-Type", "text/html");
    }

    // An empty file is answered with a single CRLF.
    if (reqDoc.length() == 0) {
      byte [] msgb = EncUtil.getNetBytes("\r\n");
      state.gResponse.write(msgb);
    } else {
      // Files ending in .dsp are rendered as server pages, and so is the default package's
      // pub/index.html (INDEX_HTML). Arguments come from the POST body when the request type is 2;
      // otherwise they come from the query string.
      if (reqDoc.getName().toLowerCase().endsWith(ACTIVE_PAGE_SUFFIX) || reqDoc.getPath().endsWith(INDEX_HTML)) {        
        state.gInvokeState.setDocHandlerStatelessStatus(false);

		InvokeState.setCurrentUser(state.gInvokeState.getUser());
       
        // extract request data into set of RequestValues
        CGIBinCoder coder = new CGIBinCoder();
        Values input;
        if (state.gReqHdr.getRequestType() == 2)  { // POST
          input = coder.decode(state.gRequest.getInputStream(), EncUtil.getNetEncoding());
        } else {
          if (state.gURLQuery == null) {
              input = new Values();
            } else {
              input = coder.decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.gURLQuery)), EncUtil.getNetEncoding());
            }
          }

         String loc = reqDoc.getName();
         CSRFGuardManager csrfMgr  = CSRFGuardManager.getInstance();
         String actoinToPerform    = CSRFGuardManager.getInstance().getActionToPerform() ;
         boolean csrfGuardEnabled  = csrfMgr.isCSRFGuardEnabled();
         // By default  we need to continue
         boolean needToContinue = true;
         
         // CSRF checks: when the session is present, the request's User-Agent must match the one
         // stored in the session. For URLs the manager says need a token, the token is read from
         // the form field. For ajaxRequest calls it may instead come from a header of the same
         // name. It must equal the manager's token unless the agent is allowed. A missing token on
         // either side counts as failure.
         if(csrfGuardEnabled){
            String tokenVal = csrfMgr.getTokenValue();
            Session session = Service.getSession();
            String userAgent = null;
            String tokenValInReq = (String) input.get("secureCSRFToken");
            
            if(null != session){
               userAgent = (String)session.get("userAgent");            
               String userAgentFromUser = state.gReqHdr.getFieldValue("User-Agent");
            
               if( userAgentFromUser != null && !userAgentFromUser.equals(userAgent) ){
                  needToContinue = false;
               }
            }
             
            if(csrfMgr.needToCheckToken(state.gReqUrl)){            
               if(!csrfMgr.isAgentAllowed(userAgent)){
                  if(tokenValInReq == null ){
                     String xRequestedWith = state.gReqHdr.getFieldValue("X-Requested-With"); 
                     if(null != xRequestedWith && -1 != xRequestedWith.indexOf("ajaxRequest") ){
                        tokenValInReq = state.gReqHdr.getFieldValue("secureCSRFToken");
                     }
                  }
                  if( tokenValInReq != null && tokenVal != null ){
                     if(! tokenValInReq.equals(tokenVal)){
                        needToContinue = false;
                     }
                  }else{
                     needToContinue = false;
                  }
               }               
            }
            // On failure, the REDIRECT action renders WmRoot's redirect.html through the same
            // locale search. Any other action, or a missing redirect.html, writes a 403 and stops
            // rendering. Either way, the failure is journalled and, if enabled, security-logged.
            if(!needToContinue){
               if("REDIRECT".equals(actoinToPerform)){    
                  // set the response a redirection error page
                  // get the properties for WmRoot
                  needToContinue = true;
                  pkg = PackageManager.getPackage("WmRoot");
                  pkgstore = pkg.getStore();
                  reqDocDirComp = pkgstore.getPubDir().getCanonicalPath() ;
                  // set the default docFile to be redirect.html... defaults later
                  loc = "redirect.html";               
           
                  choiceChecker = new File(reqDocDirComp, locale.toString());
                  reqDoc = new File(choiceChecker, loc);
                  // testing pkg/pub/xx/redirect.html
                  if (!reqDoc.exists()) {
                     choiceChecker = new File(reqDocDirComp, locale.getLanguage());
                     reqDoc = new File(choiceChecker, loc);
                  }
                  // testing pkg/pub/def/redirect.html
                  if (!reqDoc.exists() && (!locale.getLanguage().equalsIgnoreCase("en"))) {
                     choiceChecker = new File(reqDocDirComp, Locale.getDefault().toString());
                     reqDoc = new File(choiceChecker, loc);
           
                     // testing pkg/pub/xx/docFile
                     if (!reqDoc.exists()) {
                        choiceChecker = new File(reqDocDirComp, Locale.getDefault().getLanguage());
                        reqDoc = new File(choiceChecker, loc);
                     }
                  }
                  // testing pkg/pub/docFile
                  if (!reqDoc.exists()) reqDoc = new File(reqDocDirComp, loc);
                  
                  if (!reqDoc.exists()){
                     needToContinue =  setResponse(state);
                  }
               } else { // Send Error Reponse
                  needToContinue =  setResponse(state);
               }
               JournalLogger.logError(2, 54, state.gReqUrl);
               /**
                * Do the security logging if enabled.
                */
               if(AuditLogManager.isSecurityLogEnabled()){
                  Object[] args = new Object[]{state.gReqUrl,state.gUserName};
                  AuditLogManager.securityLog("CSRFGUARD",
                                              "304",
                                              "FAILURE",
                                              args);
               }
            }
         } 
         if(needToContinue){                    
            // The DSP output is produced as UTF-8, and "; charset=utf-8" is appended to the
            // Content-Type set above. The placeholders _CSRF_TOKEN_NAME_, _CSRF_TOKEN_VALUE_ and
            // _IS_CSRF_GUARD_ENABLED_ are then replaced. When the guard is disabled, the token
            // placeholders become empty quoted strings.
            Reporter r = new Reporter(loc, new File(reqDocDirComp), "UTF8", state.getLocale(), true);
            String ct = state.gRespHdr.getFieldValue("Content-Type");
            state.gRespHdr.setField("Content-Type", ct+"; charset=utf-8");
            // save the current namespace so that reportIData will be able to use it if needed
            r.setNamespace(Namespace.current());
            //Output dsp page to a byte array
            byte[] dspBytes = r.reportIData(input);
            String dspString = new String(dspBytes,"UTF8");

            if(csrfGuardEnabled){
               dspString = dspString.replaceAll("_CSRF_TOKEN_NAME_", "'secureCSRFToken'");
               dspString = dspString.replaceAll("_CSRF_TOKEN_VALUE_", "'"+CSRFGuardManager.getInstance().getTokenValue()+"'");
            }else{
               dspString = dspString.replaceAll("_CSRF_TOKEN_NAME_", "''");
               dspString = dspString.replaceAll("_CSRF_TOKEN_VALUE_", "''");
            }
            //replace the "_IS_CSRF_GUARD_ENABLED_" string with true/false
            dspString = dspString.replaceAll("_IS_CSRF_GUARD_ENABLED_", ""+csrfGuardEnabled);
            //Write the new dsp page.
            state.gResponse.write(dspString.getBytes("UTF8"));
            dspString = null;
            dspBytes = null;
            
            boolean needToCache = true;
            //Dont need to  cache the security-csrf.dsp page
            if(state.gReqUrl != null) {
                // The CSRF settings page is rendered fresh each time and never added to the
                // template cache.
                if(state.gReqUrl.endsWith(CSRF_SETTING_PAGE)){
                    needToCache = false;
                }
            }

            if(needToCache){
               r.addRootTokenToCache(reqDoc);
            }
         } 
      } else {
        InputStream br = new FileInputStream(reqDoc);  // byte handler for file

        int toRead = (int) reqDoc.length();
        
        // if toRead is more than threshold size then set output stream
        if (toRead > (HttpHeader.HTTP_CHUNK_SIZE * 25)) {
            state.gResponse.setOutputByStream(br, toRead);
        } else {
            byte b[] = new byte[4096];
            // The loop runs until exactly reqDoc.length() bytes have been counted off. The length
            // is cast to int, so it is read only once, before the loop starts.
            while (toRead > 0) {
                int read = br.read(b, 0, 4096);
                toRead -= read;
                state.gResponse.write(b, 0, read);
            }
            br.close();
        }
      }
      setXFrameOptions(state.gRespHdr, pkg.getName(), cacheFile);
      setSecurityHeaders(state.gRespHdr);
    }

    // The session is kept alive only on stateful ports.
    Session ssn = state.gInvokeState.getSession();
    // don't keep session alive unless it is stateful
    if (ssn != null && !state.getInvokeState().isStatelessPort()) {
       ssn.setKeepSession();
    }
    return true;

  }

  private boolean isRedirectionHack(String requestURL){
     if(requestURL.matches(".*\\.\\.(\\\\)*$")){
        return true;
     }
     if(requestURL.contains("\n") || requestURL.contains("\r")){
        return true;
     }
     return false;
  }

  /**
   * An x-frame-options value of DENY is sent as SAMEORIGIN. When the property is unset or empty,
   * no X-Frame-Options header is sent. The no-cache headers are omitted for packages matching
   * watt.cachedirective.exclude.packages. A non-null cacheFile overrides them with a seven-day
   * private max-age (604800 seconds).
   */
  private void setXFrameOptions(HttpHeader respHdr, String pkgName, String cacheFile){
    String frameOption = Config.getProperty("watt.server.http.x-frame-options");
    //If frame option is empty in the property , dont set the header
    if(frameOption != null && !frameOption.isEmpty()){
      if (frameOption.equalsIgnoreCase("DENY")) {
        frameOption = "SAMEORIGIN";
      }
      respHdr.setField("X-Frame-Options", frameOption);
    }
   // disable caching unless the package is excluded from the cache directives
   if (!isPackageInExcludeList(pkgName)) {
      respHdr.setField("Cache-Control", "no-cache, no-store");
      respHdr.setField("Pragma", "no-cache");
   }
    // Allow caching of font, CSS and image files
    if (cacheFile != null) {
      respHdr.setField("Cache-Control", "private, max-age=604800");
      respHdr.setField("Pragma", "");
    }
  }

  /**
   * Each header is sent only when its property is non-empty and not "none".
   * X-Permitted-Cross-Domain-Policies is the reverse: it is sent only when its property is "none".
   */
  private void setSecurityHeaders(HttpHeader respHdr) {
      String contentTypeOptions = Config.getProperty("watt.server.http.X-Content-Type-Options");
      if (!Strings.isEmpty(contentTypeOptions) && !"none".equalsIgnoreCase(contentTypeOptions)) {
         respHdr.setField("X-Content-Type-Options", contentTypeOptions);
      }

      String xssProtection = Config.getProperty("watt.server.http.X-XSS-Protection");
      if (!Strings.isEmpty(xssProtection) && !"none".equalsIgnoreCase(xssProtection)) {
         respHdr.setField("X-XSS-Protection", xssProtection);
      }

      String strictTransportSecurity = Config.getProperty("watt.server.http.Strict-Transport-Security");
      if (!Strings.isEmpty(strictTransportSecurity) && !"none".equalsIgnoreCase(strictTransportSecurity)) {
         respHdr.setField("Strict-Transport-Security", strictTransportSecurity);
      }
      /*
       * Only the "script-src 'self' 'unsafe-inline'" value is accepted.
       */
      String contentSecurityPolicy = Config.getProperty("watt.server.http.Content-Security-Policy");
      if (!Strings.isEmpty(contentSecurityPolicy) && !"none".equalsIgnoreCase(contentSecurityPolicy)
            && isCSPHeaderValid(contentSecurityPolicy)) {
         respHdr.setField("Content-Security-Policy", contentSecurityPolicy);
      }
      
      String permittedCrossDomianPolices = Config.getProperty("watt.server.http.X-Permitted-Cross-Domain-Policies");
      if(!Strings.isEmpty(permittedCrossDomianPolices) && "none".equalsIgnoreCase(permittedCrossDomianPolices.trim())) {
         respHdr.setField("X-Permitted-Cross-Domain-Policies", "none");
      }
   }

   /**
    * Writes a forbidden response for a failed CSRF check.
    * @param state  the ProtocolState describing current state of request
    * @return false, the request must not be processed further
    * @throws IOException
    */
   private boolean setResponse(ProtocolState state) throws IOException {
      state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("12"));
      state.gRespHdr.setField("Content-Type", "text/html");
      byte[] msg = EncUtil.getNetBytes("<h4>"+HTTPMessages.getClientMessage("29")+"</h4>");
      state.gResponse.write(msg);
    boolean needToContinue = false;
    return needToContinue;
   }

	/**
     * Lookup the group which the requested target File is associated.
     * @Return the value of the current ACL name associated with the file based on the 
     * search for the constructed concatenated string.
     */
	String authGroup(Package pkg, File reqDoc) throws IOException
	{
		// for case sensitive file systems, hash will be stored with path as given in ACL map
		// for case insensitive file systems, convert both the hash value and lookup to uppercase
		File canonicalPathFile = new File(reqDoc.getCanonicalPath());
		String parent = canonicalPathFile.getParent();
		String name = canonicalPathFile.getName();

		// The name could be canonicalied with and/or without the trailing slash
		// for example: c:\.\pkg\docs  or c:\.\pkg\docs\
		String sanitizedName = null;
		if (name.endsWith("/") || name.endsWith("\\")) {
			sanitizedName = name.substring(0, name.length() - 1);
		} else {
			sanitizedName = name;
		}
		
		Hashtable quickAccess = pkg.getPublicACLMapping();
		String aclGroup = null;
		if( FileUtil.isFileSystemCaseSensitive ) {
			// try to look up based on exact  resource
			aclGroup = (String)quickAccess.get(Strings.cat(parent, File.separator, sanitizedName));
			// if not found, try to look up the exact dir entry as catch-all
			if( aclGroup == null ) {
				aclGroup = (String)quickAccess.get(Strings.cat(parent, File.separator, ACCESSCATCHALL));
			}
		}
		else {
			// try to look up based on exact  resource
			aclGroup = (String) quickAccess.get(Strings.cat(parent, File.separator, sanitizedName).toUpperCase());
			// if not found, try to look up the exact dir entry as catch-all
			if( aclGroup == null ) {
				aclGroup = (String) quickAccess.get(Strings.cat(parent, File.separator, ACCESSCATCHALL).toUpperCase());
			}
		}
		return aclGroup;
  	}

	/**
     * Check if the given User has access rights to the given File.
     * 
     */
	boolean authDoc(File reqDoc, String aclGroup, User user)
	{
		// A file with no ACL entry is checked against the "Default" ACL.
		if (aclGroup == null) {
			aclGroup =  "Default";
		} 
		boolean ret = ACLManager.allow(aclGroup, user );
		return ret;
  	}

  /**
   * Register special "Host" headers associated with given name and stores the relationship.
   *
   * @param host - the hostname referenced in the HTTP host header
   * @param pkg - the name of the local webMethods package name corresponding to the name
   */
  public static void setHostMap(String host, String pkg) {
    // A mapping is stored only when the named package exists at the moment this is called.
    // Otherwise the error is journalled and the host stays unmapped.
    if (host==null || pkg==null) return;
    // ensure value packagename exists in this server
    if (PackageManager.getPackage(pkg) !=null)  
      hostMap.put(host, pkg);
    else JournalLogger.logError(HTTPDOCHNDLR0001, 54, pkg);
    return;
  }


  /**
   * helper method to handle the task of creating the HTTP response when a requested object is not found
   * @param state  the ProtocolState describing current state of request
   * @param pkgName  the name of the local webMethods package name corresponding to where the doc was sought
   * @return boolean  true if everything went OK
   * @exception IOException
   */
  private boolean returnDocNotFoundResponse(ProtocolState state, String pkgName) throws IOException {
      // When watt.server.noObjectURL is set, the response is a 302 to it. Otherwise it is a 404
      // page. The URL in the status line is URL-encoded. In the body it is URL-encoded if it holds
      // CR or LF, and XML-escaped otherwise.
      String redirUrl = System.getProperty("watt.server.noObjectURL");
      if (!StringExt.isEmpty(redirUrl, true)) {
         state.gRespHdr.setField("location", redirUrl);
         state.gRespHdr.setResponse(HttpURLConnection.HTTP_MOVED_TEMP, HTTPMessages.getClientMessage("9"));
         byte [] msg = EncUtil.getNetBytes("\r\n");
         state.gResponse.write(msg);
      }
      else {
         state.gRespHdr.setField("Content-Type", "text/html");
         String reqURL = state.gReqUrl.toString();
         state.gRespHdr.setResponse(HttpURLConnection.HTTP_NOT_FOUND,
            Strings.cat(HTTPMessages.getClientMessage("9") + ": ", URLEncoder.encoder().encode(reqURL)));
         
         byte [] msg = EncUtil.getNetBytes("<html><body bgcolor=white>");
         state.gResponse.write(msg);
         String tempReqURL = reqURL;
      	  // In case URL contains '\r' or '\n' char then these characters should be encoded to eliminate the XSS vulnerability issue. 
            if (reqURL.contains("\r") || reqURL.contains("\n")) {
             tempReqURL = URLEncoder.encoder().encode(reqURL);
          } else {
             // Standard html translation using entity tables
             tempReqURL = EntityTable.getXmlString(reqURL, false);
          }
         msg = EncUtil.getNetBytes("<b>"+HTTPMessages.getClientMessage("10")+ "</b> (<i>"+tempReqURL+"</i>)"+"</body></html>\r\n");
         state.gResponse.write(msg);         
      }
      setXFrameOptions(state.gRespHdr, pkgName, null);
      setSecurityHeaders(state.gRespHdr);
      return true;
  }
  
  /**
   * Compile exclude packages patterns to match it with the packages
   */
 private static void compileExcludePagkagesPattern(){
   String excludePackages = System.getProperty("watt.cachedirective.exclude.packages");
   
   if(Strings.isEmpty(excludePackages)){
       return;
   }
   
   String[] excludePackagesArray = excludePackages.split(",");
   
   for (String pkg : excludePackagesArray) {
       String pattern = pkg.trim();
       // Names are matched case-insensitively against the whole package name. A pattern without
       // '*' is compiled as given. In a pattern with '*', '.' is made literal and '*' matches any
       // run of characters, so "Wm*" matches "WMROOT".
       if( pattern.indexOf('*') < 0) {
           excludePackagePatternList.add(Pattern.compile(pattern.toUpperCase()));
       }
       else {
           pattern = pattern.toUpperCase();
           pattern = pattern.replace(".", "\\.");
           pattern = pattern.replace("*", ".*");
           excludePackagePatternList.add(Pattern.compile(pattern));
       }
     
   }
   
}
 
 private boolean isPackageInExcludeList(String packageName){
      
      if(Strings.isEmpty(packageName)){
          return false;
      }
      
      packageName = packageName.toUpperCase();
      
      for (Pattern p : excludePackagePatternList) {
          Matcher matcher = p.matcher(packageName);
            
            if(matcher.matches()){
                return true;
            }
      }
      return false;
      
  }
 
    /**
     * Checks if the given header value for Content-Secuirty-Policy header is valid.
     * 
     * Returns true if the value is "script-src 'self' 'unsafe-inline'", optionally followed by ';',
     * else returns false.
     */

   private static boolean isCSPHeaderValid(final String headerValue) {

      /*
       * The configured value for watt.server.http.Content-Security-Policy may contain extra spaces.
       */

      if ("script-src 'self' 'unsafe-inline'".equalsIgnoreCase(headerValue.trim())) {
         return true;
      }
      /**
       * This code is to vlidate the customers CSP value for watt.server.http.Content-Security-Policy
       */
      StringTokenizer st = new StringTokenizer(headerValue.trim());
      int noOfTokens = st.countTokens();
      /*
       * Check for the valid tokens. if There are only 3 tokens then no need to check 4th token i.e. ';' .For 4 tokens we need to validate last token to
       * be ';'
       */
      if (noOfTokens != 4 && noOfTokens != 3) {
         return false;
      }
      final List<String> tokens = new ArrayList<String>();
      while (st.hasMoreTokens()) {
         tokens.add(st.nextToken());
      }
      if (!"script-src".equalsIgnoreCase(tokens.get(0))) { // Validate it to be "script-src"
         return false;
      }
      if (!"'self'".equalsIgnoreCase(tokens.get(1))) { //Validate it to be  "'self'"
         return false;
      }
      if (!"'unsafe-inline'".equalsIgnoreCase(tokens.get(2)) && !"'unsafe-inline';".equalsIgnoreCase(tokens.get(2))) { //Validate it to be 'unsafe-inline' or 'unsafe-inline';
         return false;
      }

      /*
       * now as we validated 1,2 and 3 ,validate 4th element i.e ';'
       */
      if (tokens.size() == 4 && !(";".equalsIgnoreCase(tokens.get(3)))) {
         return false;
      }

      return true;
   }
}
