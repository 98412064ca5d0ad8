package com.velnemex.transport;

/**
 * <p>Thrown when a call to the Velnemex service fails; carries the service's error code (see ResponseCode).
 */
public class VelnemexException
    extends java.lang.Exception
{
  private int errorCode;

  public VelnemexException(int errorCode, String errorString)
  {
    super(errorString);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  { return errorCode; }
}
