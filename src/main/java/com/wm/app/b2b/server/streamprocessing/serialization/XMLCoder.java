package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.streamprocessing.util.ImportExportIDataUtil;
import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.XMLCoderConfig;

import java.io.ByteArrayInputStream;

/**
 * Serialization/Deserialization logic. This class, used in conjunction with
 * {@link XMLCoderConfig}, determines how to convert a byte array to a specified
 * object, and how to convert a specified object to a byte array.
 * 
 * <P>
 * To implement a new serialization mechanism:
 * 
 * <ol>
 * <li>
 * Create custom CoderConfig & Coder subclasses. The CoderConfig subclass
 * defines how to store serialization metadata, and defines the IData format for
 * the specifications for the coder. The Coder subclass overrides encode() and
 * decode() with the logic for the coder.
 * <li>
 * Add the new Coder instantation to Coder.newInstance().
 * <li>
 * Recompile the CoderConfig and Coder classes.
 * </ol>
 */
public class XMLCoder extends Coder<IData>
{
  public XMLCoder() {
    _coder = new XMLCoderConfig();
  }
  
  /**
   * Holds the config that supplies the document type name and the charset for both directions.
   */
  public XMLCoder(XMLCoderConfig coder)
  {
    this._coder = coder;
  }
  
  private final XMLCoderConfig _coder;

  @Override
  public CoderConfig.CoderType getCoderType()
  {
    return _coder.getCoderType();
  }
  
  @Override
  public IData getAsData()
  {
    return _coder.getAsData();
  }
  
  @Override
  public IData getTypeData()
  {
    return _coder.getTypeData();
  }
  

  @Override
  public void setFromData(IData data)
  {
    _coder.setFromData(data);
  }


  /**
   * Encode the specified IData document into a byte array encoded according to the specified character set.
   * 
   * @param document document to be encoded.
   * @return an array of bytes encoded from the document.
   * @throws Exception 
   */
  @Override
  public byte[] encode(IData document) throws Exception
  {
    // The document type name is passed on so the XML is shaped by that document type; when it is
    // null or empty, none is used.
    String encodedData = ImportExportIDataUtil.getXMLStringFromIData(document, _coder.getDocumentTypeName());
    
    //We won't worry about ? characters and such being inserted by the Java String class.
    return encodedData.getBytes(_coder.getCharsetName());
  }

  
  /**
   * Encode the specified IData document or String representation of the document into a byte array encoded
   * according to the specified character set.
   * 
   * @param data document or String representation of the document to be encoded.
   * @return an array of bytes encoded from the document.
   * @throws Exception 
   */
  @Override
  public byte[] genericEncode(Object data) throws Exception
  {
    // IData goes through the XML conversion; anything else is taken to be XML text that is already
    // formatted.
    if (data instanceof IData)
    {
      return encode((IData) data);
    }
    else //Assume String.  Get the bytes of the String, not the String
    {
      // Any non-IData value that is not a String throws ClassCastException, and null throws
      // NullPointerException.
      return ((String) data).getBytes(_coder.getCharsetName());
    }
  }

  /**
   * Decode the supplied array of bytes as a template document created with the specified
   * character encoding.
   * 
   * @param data to be decoded
   * @return document created from data parsed as the specified template document.
   */
  @Override
  public IData decode(byte[] data) throws Exception
  {
    // The charset passed here has to match the one used by encode(); if it is null or empty, the
    // parser falls back to UTF-8.
    return ImportExportIDataUtil.getIDataFromXmlString(new ByteArrayInputStream(data), _coder.getDocumentTypeName(), _coder.getCharsetName());
  }
  

}
