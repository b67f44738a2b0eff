package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content handler for IData binary (IDAT) content.
 * Processes binary IData objects for efficient data transfer.
 * 
 * <b>Usage Example:</b>
 * <pre>
 * ContentHandler_IDAT handler = new ContentHandler_IDAT();
 * Values iData = handler.getInputValues(inputStream, invokeState);
 * </pre>
 */
public class ContentHandler_IDAT extends BaseContentHandler {

    /** IData binary coder. */
    IDataBinCoder gCoder;
    
    /**
     * Constructor.
     * Initializes the IData binary coder with version 1 and server reference manager.
     */
    public ContentHandler_IDAT() {
      gCoder = new IDataBinCoder(new ServerReferenceManager());
      gCoder.setVersion(1);
    }

    /**
     * Gets input values from an InputStream.
     * Sets up the appropriate class loader before decoding IData binary content.
     * 
     * @param is input stream containing IData binary content
     * @param state invocation state for context
     * @return Values object containing decoded IData
     * @throws IOException if stream processing fails
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
      NSService nsSvc = state.getService();
      BaseService bSvc = null;
      if(nsSvc instanceof BaseService) {
        bSvc = (BaseService)nsSvc;
      }

      String pkgName = null;
      if(bSvc != null) {
        pkgName = bSvc.getPackageName();
      }

      ServerClassLoader scl = null;
      if(pkgName != null) {
        scl = ServerClassLoader.getPackageLoader(pkgName);
      }
      gCoder.setPriorityClassLoader(scl);
      
      startTransmissionRateEnforcement(is);
      IData data = gCoder.decode(is);
      stopTransmissionRateEnforcement(is);
      if (data == null)
        data = IDataFactory.create();
      return Values.use(data);
    }

   /**
    * Outputs values to an OutputStream.
    * Encodes the IData using the binary coder.
    * 
    * @param os output stream for writing response
    * @param out values to encode
    * @param state invocation state for context
    * @throws IOException if stream processing fails
    */
   public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
      IData data = out.getIData();
      gCoder.encode(os, data);
    }

   /**
    * Gets the content type for this handler.
    * 
    * @return IData binary content type
    */
   public String getContentType() {
      return "application/x-wmidatabin";
    }

}
