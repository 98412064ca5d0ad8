package com.velnemex.transport;

class UriBuilder
{

  private static final String DEFAULT_SCHEME = "HTTP";
  private static final int DEFAULT_PORT = -1;

  private String scheme = DEFAULT_SCHEME;
  private int port = DEFAULT_PORT;
  private String uri;

  public UriBuilder(String uri)
  {

    int scheme_index = uri.indexOf("://");
    if (scheme_index > -1)
    {
      scheme = uri.substring(0, scheme_index).toUpperCase();
      this.uri = uri.substring(scheme_index + 3);
    }
    else
      this.uri = uri;

    // try to find the port number from the url
    int port_index = this.uri.indexOf(":");
    // A colon counts as a port separator only before the first "/", so colons in the path or query
    // are left alone.
    if (port_index > 0 && (this.uri.indexOf('/') < 0 || port_index < this.uri.indexOf('/')))
    {
      StringBuilder port_string = new StringBuilder();
      port_index++;
      while (port_index < this.uri.length() && this.uri.charAt(port_index) != '/')
        port_string.append(this.uri.charAt(port_index++));

      try
      {
        this.port = Integer.parseInt(port_string.toString());
        // The port digits are cut out of uri only if they parse; otherwise uri and the default
        // port -1 stay as they were.
        this.uri = this.uri.substring(0, this.uri.indexOf(':')) + this.uri.substring(port_index);
      }
      catch (Exception e)
      {
        // ignore.
      }
    }
  }

  @Override
  public String toString()
  {
    String uri_only = uri.indexOf('/') < 0 ? "" : uri.substring(uri.indexOf('/') + 1);
    String port_string = port < 0 ? "" : ":" + port;

    return scheme.toLowerCase() + "://" + getHost() + port_string + "/" + uri_only;
  }

  public String getScheme()
  {
    return scheme;
  }

  public void setScheme(String scheme)
  {
    this.scheme = scheme;
  }

  public int getPort()
  {
    return port;

  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getHost()
  {
    int endOfUrl = uri.indexOf('/');
    return endOfUrl < 0 ? uri : uri.substring(0, endOfUrl);
  }

  public void setHost(String host)
  {
    int endOfUrl = uri.indexOf('/');
    // The existing path after the first "/" is kept and only the host part is replaced.
    uri = host + (endOfUrl < 0 ? "" : uri.substring(endOfUrl));
  }
}
