package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;

import java.io.InputStream;

/**
 * Java services of the system package WmPublic that convert between XML and documents, as the
 * flows that the server generates invoke them: xmldata to node, node to document, document to
 * xmldata.
 */
public final class xml {

	/** Parses xmldata (a string), or $filestream read with encoding, into node. */
	public static final void xmlStringToXMLNode(IData pipeline) throws Exception {
		IDataCursor c = pipeline.getCursor();
		try {
			String xmldata = IDataUtil.getString(c, "xmldata");
			InputStream in = (InputStream) IDataUtil.get(c, "$filestream");
			String encoding = IDataUtil.getString(c, "encoding");
			if (xmldata == null && in == null) {
				throw new ServiceException("Specify xmldata or $filestream");
			}
			IDataUtil.put(c, "node", xmldata != null ? new Document(xmldata, null, encoding, false) : new Document(in, null, encoding, false));
		} finally {
			c.destroy();
		}
	}

	/** Binds node to document, following documentTypeName and the other options of the pipeline. */
	public static final void xmlNodeToDocument(IData pipeline) throws Exception {
		IDataCursor c = pipeline.getCursor();
		try {
			Object doc = new DocumentToRecordService(pipeline, false).bind(IDataUtil.get(c, "node"));
			IDataUtil.put(c, "document", doc instanceof CValues ? ((CValues) doc).getData() : doc);
		} finally {
			c.destroy();
		}
	}

	/** Writes document as the XML string xmldata, following documentTypeName and the other options. */
	public static final void documentToXMLString(IData pipeline) throws Exception {
		String xmldata = RecordToDocumentService.getDocument(pipeline, false);
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "xmldata", xmldata);
		c.destroy();
	}
}
