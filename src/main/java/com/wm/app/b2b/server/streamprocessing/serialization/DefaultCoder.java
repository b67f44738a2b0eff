package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.DefaultCoderConfig;

import java.nio.charset.StandardCharsets;

/**
 * Serialization/Deserialization logic. This class, used in conjunction with
 * {@link DefaultCoderConfig}, determines how to convert a byte array to a specified
 * object, and how to convert a specified object to a byte array. This coder does nothing
 * but pass through the byte arrays to and from the stream.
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
public class DefaultCoder extends Coder<byte[]>
{
  
  /**
   * Wraps an existing config, so getAsData and setFromData act on that same object.
   */
  public DefaultCoder(DefaultCoderConfig coder)
  {
    this._coder = coder;
  }
  
  public DefaultCoder()
  {
    _coder = new DefaultCoderConfig();
  }


  /**
   * All CoderConfig methods delegate to this config; the coder itself holds no settings.
   */
  private final DefaultCoderConfig _coder;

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
   * Encode an array of bytes into a byte array using the specific implementation
   * provided by the concrete class. This method does nothing but pass through the array
   * 
   * @param data to be encoded
   * @return the passed in array
   */
  @Override
  public byte[] encode(byte[] data) throws Exception
  {
    return data;
  }
  
  /**
   * Encode an object to a byte array using the specified implementation provided by the concrete
   * class. Only Strings and byte arrays are currently supported
   * 
   * @param data to be encoded
   * @return the array of bytes corresponding to the data
   * 
   */
  @Override
  public byte[] genericEncode(Object data) throws Exception
  {
    // Byte arrays pass through as the same instance, so a caller that changes the array afterwards
    // changes what was encoded.
    if (data instanceof byte[])
    {
      return (byte[]) data;
    }
    else if (data instanceof String)
    {
      // Strings always become UTF-8 here, whatever the config says.
      return ((String) data).getBytes(StandardCharsets.UTF_8);
    }
    // Any other type, and null, yields null rather than an exception.
    return null;
  }


  /**
   * Decode the the array of bytes into an array of bytes using the specific implementation
   * provided by the concrete class. This method does nothing but pass through the array
   * 
   * @param data to be decoded
   * @return the passed in array
   */
  @Override
  public byte[] decode(byte[] data) throws Exception
  {
    return data;
  }
}
