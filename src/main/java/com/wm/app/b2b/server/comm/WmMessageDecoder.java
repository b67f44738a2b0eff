package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_XML;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MimeTypes;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.DocumentMessage;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.net.HttpHeader;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The utility class for decoding the document types of WmMessage into IData.
 */
public class WmMessageDecoder {

	public static final boolean log = false;

	/** Decode a Message object into IData, using the given content handler*/
	public static IData decodeMessage(WmMessage msg, ContentHandler cHandler)
			throws Exception {
		// decode input
		int type = msg.getMsgType();
		// Type 3 messages already carry IData and are returned as is; any type other than 4 takes
		// the same path through the default branch.
		switch (type) {
		case 3:
			return msg.getData();
		case 4:
			DocumentMessage docMsg = (DocumentMessage) msg;
			byte[] rawInput = docMsg.getDocBody();
			// A null body with a handler still yields the out-of-band data alone; without a
			// handler the result is null even when out-of-band data exists.
			if (rawInput != null && cHandler != null) {
				ByteArrayInputStream docData = new ByteArrayInputStream(rawInput);
				// pass docData to the content handler
				Values inAdd = cHandler.getInputValues(docData, InvokeState
						.getCurrentState());
				// check if there is embedded xml data
				if (inAdd != null && inAdd.get("$xmldata") != null) {

					// hand the embedded xml to the XML content handler
					ContentHandler ch = ServerAPI.getContentHandler("text/xml");
					String xml = inAdd.getString("$xmldata");
					Values newIn = null;
					// The result of getEmbeddedInput is assigned to newIn, which is copied below
					// when present.
					if (ch instanceof ContentHandler_XML){
						newIn = ( (ContentHandler_XML) ch).getEmbeddedInput(
							xml, InvokeState.getCurrentState());
					}
					if (newIn != null) {
						// transfer everything from embedded input
						inAdd.copyFrom(newIn);
					}
				}
				return addOOBData((DocumentMessage) msg, inAdd);
			} else if (cHandler != null) {
				return addOOBData((DocumentMessage) msg, null);
			} else {
				return null;
			}
		default:
			return msg.getData();
		}
	}

	/**
	 * Returns null only when both the decoded values and the out-of-band data are absent;
	 * otherwise $wmdocoob is added, overwriting any key of that name.
	 */
	protected static IData addOOBData(DocumentMessage msg, Values in) {
		// add $wmdocoob if present
		IData oob = msg.getOutOfBand();
		if (oob != null) {
			if (in == null) {
				in = new Values();
			}
			in.put("$wmdocoob", oob);
		}
		if (in != null) {
			return in.getIData();
		} else {
			return null;
		}
	}

	public static void encodeMessage(WmMessage msg, IData output,
			ContentHandler cHandler) throws IOException {
		int type = msg.getMsgType();
		switch (type) {
		case 3:
			msg.setData(output);
			break;
		case 4:
			DocumentMessage docMsg = (DocumentMessage) msg;

			/**
			 * Encode the output and insert it into the WmMessage.
			 */
			InvokeState state = InvokeState.getCurrentState();
			// The handler writes into a buffer first so the body can be set as a byte array in one
			// step.
			ByteOutputBuffer tempOut = new ByteOutputBuffer();
			// put output values
			cHandler.putOutputValues(tempOut, Values.use(output), InvokeState
					.getCurrentState());
			docMsg.setDocBody(tempOut.toByteArray());

			// Without a current invoke state, no response headers are set and raw output bytes
			// cannot replace the body.
			if (state != null) {
				// fetch the response protocol headers and set them in the
				// DocumentMessage
				ProtocolInfoIf pi = InvokeState.getCurrentState()
						.getProtocolInfoIf();
				if (pi != null) {
					// check if there is an HttpHeader and convert it
					HttpHeader responseHdrs = (HttpHeader) pi
							.getProtocolProperty("Res_Header");
					IData resHdrData = null;
					IDataCursor resHdrDataCr = null;
					// convert response headers into IData
					resHdrData = IDataFactory.create();
					if (responseHdrs != null) {
						resHdrDataCr = resHdrData.getCursor();
						int numFields = responseHdrs.getNumFields();
						// store the response code sent by the service
						int returnCode = responseHdrs.getResponseCode();
						// Only a non-200 code is recorded, as the code, a space and the message,
						// for example "404 Not Found"; a null message gives "404 ".
						if (returnCode != 200) {
							String respMessage = responseHdrs
									.getResponseMessage();
							if (respMessage == null)
								respMessage = "";
							resHdrDataCr.insertAfter("ReturnCode", String
									.valueOf(returnCode)
									+ " " + respMessage);
						}
						for (int i = 0; i < numFields; i++) {
							resHdrDataCr.insertAfter(responseHdrs
									.getFieldName(i), responseHdrs
									.getFieldValue(i));
						}
						resHdrDataCr.destroy();
					}
					// add any additional response protocol headers set using
					// setProtocolProperty
					IData protocolResponseHdrs = pi
							.getResponseProtocolProperties();
					if (protocolResponseHdrs != null) {
						if (resHdrData != null) {
							IDataUtil.merge(protocolResponseHdrs, resHdrData);
						} else{
							resHdrData = protocolResponseHdrs;
						}
					}
					// set the resulting IData into the DocumentMessage
					docMsg.setResponseHeaders(resHdrData);
				}
				// Raw bytes stored under $msgBytesOut win over the encoded body and also skip the
				// content type step below.
				byte[] raw = (byte[]) state.getPrivateData("$msgBytesOut");
				if (raw != null) {
					// raw output bytes replace the encoded body
					docMsg.setDocBody(raw);
					return;
				}
			}

			if (output != null) {
				IDataCursor cr = output.getCursor();
				String temptype = null;

				// determine mime type based on user input
				if (cr.first("$temptype")) {
					temptype = (String) cr.getValue();
					String mt = null;
					if (temptype != null) {
						// look up the mime type for the given extension
						mt = MimeTypes.getTypeFromExtension(temptype
								.toUpperCase());
					}
					if (mt != null) {
						msg.setContentType(mt);
					}

				} else {
					// use the content handler's type
					msg.setContentType(cHandler.getContentType());
				}
				cr.destroy();
			}

			break;
		}
	}
}
