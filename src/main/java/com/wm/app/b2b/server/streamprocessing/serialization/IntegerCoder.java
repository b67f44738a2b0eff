package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.IntegerCoderConfig;

/**
 * Serialization/Deserialization logic. This class, used in conjunction with
 * {@link IntegerCoderConfig}, determines how to convert a byte array to a specified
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
public class IntegerCoder extends Coder<Integer>
{
  /**
   * Default config; the coder wraps this config and keeps no settings of its own.
   */
  public IntegerCoder()
  {
    _coder = new IntegerCoderConfig();
  }
  
  public IntegerCoder(IntegerCoderConfig coder)
  {
    this._coder = coder;
  }
  
  private final IntegerCoderConfig _coder;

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
   * Encode an Integer into a byte array. The bytes are encoded in byte order, from most to least significant.
   * Each byte is a unsigned value from 0 to 255.
   * 
   * @param data to be encoded
   * @return the array of bytes corresponding to the Integer
   * 
   */
  @Override
  public byte[] encode(Integer data) throws Exception
  {
    // Big-endian, four bytes; for example 258 becomes {0, 0, 1, 2} and -1 becomes {-1, -1, -1,
    // -1}. The unsigned shift keeps sign bits out, and the cast keeps only the low eight bits.
    return (data == null) ? null : new byte[] { (byte) (data.intValue() >>> 24), (byte) (data.intValue() >>> 16), (byte) (data.intValue() >>> 8), data.byteValue() };
  }


  /**
   * Encode the Object into a byte array. The bytes are encoded in byte order, from most to least significant.
   * Each byte is a unsigned value from 0 to 255.
   * 
   * @param data to be encoded
   * @return the array of bytes corresponding to the Integer
   * 
   */
  @Override
  public byte[] genericEncode(Object data) throws Exception
  {
    // Null in gives null out, matching encode(null).
    if (data == null)
    {
      return null;
    }
    
    if (data instanceof String)
    {
      try
      {
        // Accepts decimal text only; "12a" or a value outside the int range raises
        // NumberFormatException, reported as a wrong-format error.
        return encode(Integer.parseInt((String) data));
      }
      catch (NumberFormatException nfe)
      {
        throw new Exception("Error encoding Integer: Data is in the wrong format. Expected a valid Integer, but received " + data + ". Exception: " + nfe);
      }
    }
    else if (data instanceof Integer)
    {
      return encode((Integer) data);
    }
    // Other types, for example Long or Double, are rejected and not converted.
    throw new Exception("Error encoding Integer: Data is in the wrong format. Expected a valid Integer, but received " + data);
  }


  /**
   * Decode the array of bytes into an Integer, assuming they are encoded according to encode().
   * 
   * @param data to be decoded
   * @return the decoded Integer
   * 
   */
  @Override
  public Integer decode(byte[] data) throws Exception
  {
    if (data == null)
    {
      return null;
    }
    // Only exactly four bytes are accepted, the length encode() always produces.
    if (data.length != 4)
    {
      throw new Exception("Error decoding Integer. Length of byte array received is " + data.length + ", but expected 4");
    }
    int value = 0;
    for (byte b : data)
    {
      value <<= 8; // multiply by 256
      // The mask stops a negative byte from spreading sign bits; {0, 0, 1, 2} gives 258, and {-1,
      // -1, -1, -1} gives -1.
      value |= b & 0xFF;
    }
    return Integer.valueOf(value);
  }
}
