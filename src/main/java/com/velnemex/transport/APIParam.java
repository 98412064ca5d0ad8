package com.velnemex.transport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * <p>One name=value pair of a service call's form-encoded POST body.
 */
public class APIParam
{
  private String name;
  private String value;

  public APIParam(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString()
  {
    if (value == null || value.length() == 0)
      return "";
    return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
