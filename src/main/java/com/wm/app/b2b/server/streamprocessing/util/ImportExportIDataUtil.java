/*
 * Converts between XML text and IData in both directions. XML to IData parses the stream with one
 * shared document coder and XML store, both built on first use and used under the class lock.
 * DocumentToRecordService then binds the parsed node into IData, and a top-level "fakeRootNode"
 * wrapper is unwrapped. IData to XML places the document and an optional type name in a pipeline
 * and passes it to RecordToDocumentService. Both directions log failures to the journal and then
 * rethrow them.
 */
package com.wm.app.b2b.server.streamprocessing.util;

import com.wm.app.b2b.server.parsing.XMLStoreBaseImpl;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.cacheddom.CachedDocumentCoderImpl;
import com.wm.cacheddom.CachedDocumentImpl;
import com.wm.cacheddom.XMLStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ImportExportIDataUtil
{
  /**
   * Created lazily on first parse and reused after that. They are set up and used for parsing
   * only while holding the class lock.
   */
  static XMLStore _xmlStore       = null;
  static CachedDocumentCoderImpl _dc      = null;

  private ImportExportIDataUtil()
  {
    // static class cannot be instantiated
  }


  /**
   * The text is encoded as UTF-8, which matches the default the three-argument overload applies
   * when no encoding is given.
   */
  public static IData getIDataFromXmlString(String xml) throws WMDocumentException, WattReferenceException, IOException
  {
    return getIDataFromXmlString(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }


  public static IData getIDataFromXmlString(InputStream xmlStream) throws WMDocumentException, WattReferenceException, IOException
  {
    return getIDataFromXmlString(xmlStream, null, null);
  }


  public static IData getIDataFromXmlString(InputStream xmlStream, String documentTypeName, String encoding)
      throws WMDocumentException, WattReferenceException, IOException
  {
    Object ret = null;
    IData result = null;

    try
    {
      CachedDocumentImpl impl;
      // The class lock covers both the lazy creation and the parse, so concurrent callers parse
      // one at a time with the shared coder and store.
      synchronized (ImportExportIDataUtil.class)
      {
      if (_xmlStore == null)
      {
        _xmlStore = getXmlStore();
      }

      if (_dc == null)
      {
        _dc = new CachedDocumentCoderImpl();
        _dc.setInputIsSupportingExternalEntities(false);
        _dc.setInputSupportDTD(false);
        setEnhancedInputOptions(_dc);
      }

      // A null or empty encoding falls back to UTF-8.
      if (encoding == null || encoding.length() == 0)
      {
        encoding = "UTF-8"; //$NON-NLS-1$
      }

      impl = _dc.parse(xmlStream, encoding, _xmlStore);
      }
      // The stream is closed after the lock is released, once parsing has returned.
      xmlStream.close();

      IData helper = IDataFactory.create();
      IDataCursor ic = helper.getCursor();
      IDataUtil.put(ic, "node", impl); //$NON-NLS-1$
      // The type name and makeArrays "false" are added to the binding input only for a non-empty
      // name; otherwise the binder gets just the node.
      if (documentTypeName != null && documentTypeName.length() > 0)
      {
        IDataUtil.put(ic, "documentTypeName", documentTypeName); //$NON-NLS-1$
        IDataUtil.put(ic, "makeArrays", "false"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      DocumentToRecordService dtrs = new DocumentToRecordService(helper, false);
      dtrs.setIsXTD(true);
      ret = dtrs.bind(impl);
    }
    catch (Exception e)
    {
      JournalLogger.logError(998, 179, "Error occurred converting XML string to IData: " + e.getMessage()); //$NON-NLS-1$
      throw e;
    }

    // A null result from bind() makes this method return null.
    if (ret != null)
    {
      result = (IData) ret;
      IDataCursor ic = result.getCursor();
      // When the bound IData has a top-level "fakeRootNode" entry, its nested IData replaces the
      // result; otherwise the bound IData is returned unchanged.
      if (ic.first("fakeRootNode")) //$NON-NLS-1$
      {
        result = IDataUtil.getIData(ic);
      }
    }

    return result;
  }


  public static String getXMLStringFromIData(IData data) throws Exception
  {
    return getXMLStringFromIData(data, null);
  }


  public static String getXMLStringFromIData(IData data, String documentTypeName) throws Exception
  {
    String xmlStr = null;
    IData pipeline = IDataFactory.create();
    IDataCursor ic = pipeline.getCursor();
    IDataUtil.put(ic, "document", data); //$NON-NLS-1$

    // An empty type name is treated the same as null and left out of the pipeline.
    if (documentTypeName != null && documentTypeName.length() > 0)
    {
      IDataUtil.put(ic, "documentTypeName", documentTypeName); //$NON-NLS-1$
    }

    try
    {
      xmlStr = RecordToDocumentService.getDocument(pipeline, false);
    }
    catch (Exception e)
    {
      JournalLogger.logError(998, 179, "Error occurred converting IData to XML string: " + e.getMessage()); //$NON-NLS-1$
      throw e;
    }
    return xmlStr;
  }

  /**
   * These options apply to every later parse, because the coder is built once and reused.
   */
  private static void setEnhancedInputOptions(CachedDocumentCoderImpl dc)
  {
    dc.setInputIsCoalescing(false);// Do not merge CDATA sections into text nodes
    dc.setInputIsNamespaceAware(true); // We want namespace information
    dc.setInputIsValidating(false);// Do no validating against DTDs
    dc.setInputIsReplacingEntityReferences(true);// Do not keep entity
                                                 // references as individual
                                                 // nodes, but resolve them.
    dc.setInputIsSupportingExternalEntities(false);
    dc.setInputSupportDTD(false); // Ignore DTDs
    dc.setPartitionSize(-1);
  }

  /**
   * initialize() runs after all settings are applied, so the store is configured before its first
   * use.
   */
  private static XMLStore getXmlStore(){
    XMLStoreBaseImpl xmlStore = new XMLStoreBaseImpl();
    xmlStore.setDefaultPartitionBytes(1000);
    xmlStore.setUseCache(true);
    xmlStore.setUseBigMemory(false);
    xmlStore.setOverflowToDisk(true);
    xmlStore.initialize();
    return xmlStore;
    }
}
