package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Content handler for CGI (Common Gateway Interface) content.
 * Processes HTML form data and responses for web gateway integration.
 * 
 * <b>Usage Example:</b>
 * <pre>
 * ContentHandler_CGI handler = new ContentHandler_CGI();
 * Values formData = handler.getInputValues(inputStream, invokeState);
 * </pre>
 */
public class ContentHandler_CGI extends BaseContentHandler {

    /** HTML content type constant. */
    protected static final String TXT_HTML = "text/html";

    /** XML content type constant. */
    protected static final String TXT_XML = "text/xml";

    /** Current content type for responses. */
    String cType = TXT_HTML;

    /**
     * Gets input values from an InputStream.
     * 
     * Uses CGIBinCoder to decode HTML form data with transmission rate
     * enforcement.
     * 
     * @param is input stream containing form data
     * @param state invocation state for context
     * @return Values object containing decoded form data
     * @throws IOException if stream processing fails
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        CGIBinCoder coder = new CGIBinCoder();
        startTransmissionRateEnforcement(is);
        Values inputs = coder.decode(is, state.getService(), state.getContentEncoding());
        stopTransmissionRateEnforcement(is);
        InvokeState invokeState = InvokeState.getCurrentState();

        if(is != null) {

            invokeState.setPrivateData("$msgBytesIn", coder.getDataBytes());
        }

        return inputs;
    }

    /**
     * Outputs values to an OutputStream.
     * 
     * Uses either CGIBinCoder for form data or Reporter for template-based
     * output depending on service configuration.
     * 
     * @param os output stream for writing response
     * @param out values to encode
     * @param state invocation state for context
     * @throws IOException if stream processing fails
     */
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        CGIBinCoder cgiCoder = new CGIBinCoder();
        String prop = Config.getProperty("watt.server.cgi.unicode");
        boolean unicode = Boolean.valueOf(prop);
        cgiCoder.setUnicodeOut(unicode);
        Coder encoder = cgiCoder;
        BaseService service;
        service = (BaseService)(state.getService());
        if(service != null) {
            cgiCoder.setFilter();
            Package pkg = (Package)(service.getPackage());
            PackageStore pkgstore = pkg.getStore();

            String tmplType = service.getTemplateType();
            if(tmplType == null) {
              tmplType = "html";
            }

            String tmplName = out != null?out.getString("$template"): null;
            if(tmplName == null) {
              tmplName = service.getTemplate();
            }

            if(tmplName != null) {
                File tmplDir = pkgstore.getTemplateDir();
                File tmpl  = getTemplateFile(service, tmplName, state.getLocale());
                if(tmpl.exists()) {
                    String tmplEncoding = service.getTemplateEncoding();
                    Reporter r = new Reporter(tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());
                    r.setNamespace(Namespace.current());
                    if(service.getAclGroup().equals("Anonymous")) {
                      r.setFilter();
                    }
                    encoder = r;
                }
                cType = MimeTypes.getTypeFromExtension(tmplType);
            } else {
                if(tmplType != null && tmplType.equalsIgnoreCase("XML")){
                    encoder = new XMLCoder(true);
                    cType = TXT_XML;
                }
            }

        } // if-service
        encoder.encode(os,out);
    }

    /**
     * Gets the content type for this handler.
     * Returns the appropriate content type based on the current service's template type.
     * 
     * @return content type string for HTTP response headers
     */
    public String getContentType() {
        cType = TXT_HTML;
        InvokeState state = InvokeState.getCurrentState();
        if(state != null) {
            BaseService service;
            service = (BaseService)(state.getService());
            if(service != null) {
                String tmplType = service.getTemplateType();
                if(tmplType != null) {
                    cType = MimeTypes.getTypeFromExtension(tmplType);
                }
            }
        }
        return(cType);
    }


    /**
     * Static method to get template file for a service.
     * Attempts to find localized template first, then falls back to default.
     * 
     * @param service the service instance
     * @param tmplName template name to search for
     * @param locale locale for localization
     * @return File object pointing to the template file
     */
    public static File getTemplateFile(BaseService service, String tmplName, Locale locale) {
            Package pkg = (Package)(service.getPackage());
            PackageStore pkgstore = pkg.getStore();
            File tmplDir;
            File tmpl;

            String tmplType = service.getTemplateType();
            if(tmplType == null) {
                tmplType = "html";
            }

            tmplDir = pkgstore.getTemplateDir(locale);
            tmpl = resolveTemplate(tmplDir, tmplName, tmplType);
            // fall back to the default template directory
            if(!tmpl.exists()) {
                tmplDir = pkgstore.getTemplateDir();
                tmpl = resolveTemplate(tmplDir, tmplName, tmplType);
            }
            return tmpl;
    } // getTemplateFile

    /**
     * Resolves a template name within the given template directory. A name
     * that would point outside the directory is reduced to its last path element.
     */
    private static File resolveTemplate(File tmplDir, String tmplName, String tmplType) {
        File tmpl;
        if(tmplName.endsWith(tmplType)) {
            tmpl = new File(tmplDir, tmplName);
        } else {
            tmpl = new File(tmplDir, tmplName + "."+tmplType);
        }
        if(tmplDir != null) {
            Path base = tmplDir.toPath().toAbsolutePath().normalize();
            if(!tmpl.toPath().toAbsolutePath().normalize().startsWith(base)) {
                tmpl = new File(tmplDir, tmpl.getName());
            }
        }
        return tmpl;
    }

}
