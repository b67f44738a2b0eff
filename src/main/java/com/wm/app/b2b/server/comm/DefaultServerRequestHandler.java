package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;

public class DefaultServerRequestHandler {

  static final boolean log = false;

  public void handleMessage(WmLink link, WmMessage requestMsg) throws Exception {

    NSName svcName = null;
    IData out = null;
    WmMessage replyMsg = null;
    Session context = null;
    ContentHandler cHandler = null;

    InvokeState state = InvokeState.getCurrentState();

    if (link instanceof ServerSocketLink) {
      state.setSocket( ((ServerSocketLink)link).getSocket() );
    }

    // get session from invoke state -- it was set by auth already
    context = state.getSession();

    // get the message command name
    svcName = NSName.create( requestMsg.getCommand() );

    // lookup the service node in the namespace
    BaseService service = Namespace.getService(svcName);

    if (service == null) {
      throw new UnknownServiceException(svcName.toString());
    }

    state.setService(service);

    // Replace user thread's context classloader with the package-specific loader
    // so class lookups from within remote invoked services consult the package
    // classpath in addition to the default classpath.
    Thread currentThread = Thread.currentThread();
    ClassLoader currentLoader = currentThread.getContextClassLoader();

    try {

      currentThread.setContextClassLoader(ServerClassLoader.getPackageLoader(service.getPackageName()));

      // get a content handler for document messages
      int type = requestMsg.getMsgType();
      if (type == 4) {
        DocumentMessage docMsg = (DocumentMessage)(Object)requestMsg;

        String contentType = null;
        ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();

        if (cInfo == null) {
            cInfo = new ContentInfo(docMsg.getContentType());
        }
        contentType = cInfo.getContentType();
        cHandler = ServerAPI.getContentHandler(contentType);
      }

      // **** decode any message contents ****

      IData in = WmMessageDecoder.decodeMessage(requestMsg, cHandler);

      // *** if there are url arguments (on a get request) ***
      // *** and improper body content was sent up with them ***
      // *** then merge them up ***

      IData body = requestMsg.getData();
      if (body != null) {

        byte[] urldata = (byte[]) ValuesEmulator.get(body, "$urldata");
        if (urldata != null) {
            Values urlValues = (new CGIBinCoder()).decode(new ByteArrayInputStream(urldata), service, EncUtil.getNetEncoding());
            if (in == null) in = IDataFactory.create(0);
            IDataUtil.append(urlValues, in);
        }
      }

      if (in == null) in = IDataFactory.create(0);

      // set request data -- it comes from the request message
      state.setInput(Values.use(in));

      // execute the service
      out = ServiceManager.invoke( service, in, false );

      // determine out headers & style
      HTTPServerUtil.setResponseAndHeaders(out);

      // if we have a session but we dont want to keep it around - delete now
      if (context.isNewSession()) {
        if ( service != null && service.isStateless() ) {
          // destroy and delete from binding
          StateManager.deleteContext(context.getSessionID());
          // notify the client, dont send this cookie up in next message
          requestMsg.setSessionID( null );
        }
      }

      if (service != null && !service.isStateless()) {
        // save the session away
        context.save();
      }

      WmMessageDecoder.encodeMessage(requestMsg, out, cHandler);

      link.send(requestMsg);
    }

    finally {
      currentThread.setContextClassLoader(currentLoader);
    }
  }
}
