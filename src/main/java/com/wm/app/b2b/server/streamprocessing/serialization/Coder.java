package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.streamprocessing.serialization.DefaultCoderConfig;
import com.wm.streamprocessing.serialization.IntegerCoderConfig;
import com.wm.streamprocessing.serialization.StringCoderConfig;
import com.wm.streamprocessing.serialization.XMLCoderConfig;

/**
 * Serialization/Deserialization logic. This class, used in conjunction with
 * {@link CoderConfig}, determines how to convert a byte array to a specified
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
public abstract class Coder<T> implements CoderConfig
{
  /**
   * Decode the the array of bytes into an instance of the type T where T is specified
   * by the concrete Coder class created by the newInstance.
   * 
   * 
   * @param data to be decoded
   * @return T if successful
   */
  public abstract T decode(byte[] data) throws Exception;

  /**
   * Encode the data as an array of bytes where T is the type specified when the
   * concrete Coder class were created by the newInstance() call.
   * 
   * @param data to be encoded.
   * @return an array of bytes encoded from data.
   */
  public abstract byte[] encode(T data) throws Exception;
  
  /**
   * Encodes a value whose static type is not known to the caller; each subclass decides which
   * runtime types it accepts and whether it returns null or throws for the rest.
   */
  public abstract byte[] genericEncode(Object data) throws Exception;

  /**
   * Creates a Coder from the specified CoderConfig using values provided to the
   * CoderConfig implementation.
   *
   * @param coder a {@link CoderConfig} object.
   */
  public static Coder<?> newInstance(CoderConfig coder) throws StreamingSubsystemException
  {
    // Order matters only if one config class extends another: a subclass config must be tested
    // before its parent or it would get the parent's coder.
    if (coder instanceof StringCoderConfig)
    {
      return new StringCoder((StringCoderConfig) coder);
    }
    else if (coder instanceof IntegerCoderConfig)
    {
      return new IntegerCoder((IntegerCoderConfig) coder);
    }
    else if (coder instanceof XMLCoderConfig)
    {
      return new XMLCoder((XMLCoderConfig) coder);
    }
    else if (coder instanceof DefaultCoderConfig)
    {
      return new DefaultCoder((DefaultCoderConfig) coder);
    }
    else
    {
      // A null config falls through every instanceof check and lands here, so null is reported as
      // an invalid configuration rather than a NullPointerException.
      String type = (coder != null) ? coder.getClass().toString() : "null";  //$NON-NLS-1$
      throw new StreamingSubsystemException(StreamingBundle.CANNOT_CREATE_CODER_INVALID_CONFIGURATION, new String[] { "Type", type });  //$NON-NLS-1$
    }
  }
  
  /**
   * Builds the config from its IData form first; any failure there, including one from the Coder
   * overload, comes back wrapped in a StreamingSubsystemException.
   */
  public static Coder<?> newInstance(IData data) throws StreamingSubsystemException
  {
    try
    {
      return newInstance(CoderConfig.newInstance(data));
    }
    catch (Exception se) // NOSONAR: This is being wrapped in a StreamingSubsystemException exception.
    {
      throw new StreamingSubsystemException(se);
    }
  }
}
