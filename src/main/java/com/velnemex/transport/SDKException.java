package com.velnemex.transport;

/**
 * <p>Thrown when the SDK is used incorrectly, e.g. when an upload is started while another is in progress.
 */
public class SDKException
    extends java.lang.Exception
{
  public SDKException(String errorString)
  { super(errorString); }
}
