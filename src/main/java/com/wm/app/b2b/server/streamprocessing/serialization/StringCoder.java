package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.StringCoderConfig;

/**
 * Serialization/Deserialization logic. This class, used in conjunction with
 * {@link StringCoderConfig}, determines how to convert a byte array to a specified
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
public class StringCoder extends Coder<String>
{
  
  public StringCoder()
  {
    _coder = new StringCoderConfig();
  }

  /**
   * Keeps the given config; the charset is read from it on every call, so later changes to it take
   * effect.
   */
  public StringCoder(StringCoderConfig coder)
  {
    this._coder = coder;
  }
  
  
  private final StringCoderConfig _coder;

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
   * Encode the string into a byte array.
   * 
   * @param data to be encoded
   * @return the array of bytes corresponding to the string
   * 
   */
  @Override
  public byte[] encode(String data) throws Exception
  {
    if (data == null)
    {
      return null;
    }
    // Use the configured charset so that decode() reads back the same text
    String charsetName = _coder.getCharsetName();
    // With no charset configured, the platform default charset is used, so decode() must resolve
    // to the same charset for the text to read back unchanged.
    return (charsetName == null) ? data.getBytes() : data.getBytes(charsetName);
  }


  @Override
  public byte[] genericEncode(Object data) throws Exception
  {
    if (data instanceof String)
    {
      // Unlike encode(), this passes the charset name straight on, so a null name is not replaced
      // by the platform default.
      return ((String) data).getBytes(_coder.getCharsetName());
    }
    // Only Strings are accepted; anything else, including null, gives null.
    return null;
  }

  /**
   * Decode the the array of bytes into a String
   * 
   * @param data to be decoded
   * @return a string decoded from data.
   */
  @Override
  public String decode(byte[] data) throws Exception
  {
    // The bytes are read with the configured charset, so they must have been written with that
    // same charset.
    String charsetName = _coder.getCharsetName();
    if (data == null)
    {
      return null;
    }
    return (charsetName == null) ? new String(data) : new String(data, charsetName);
  }


}
