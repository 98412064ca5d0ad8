/*
 * Checked exception that upload throws after too many failed resends, holding the failure it wraps
 * and, when known, the file.
 */
package com.velnemex.transport;

import java.io.File;

class RetryException
    extends java.lang.Exception
{
  private File file;
  
  public RetryException(File file, Exception e)
  {
    super(e);
    this.file = file;
  }
  
  public RetryException(Exception e)
  {
    super(e);
    // Without a file, getFile returns null.
    this.file = null;
  }

  public File getFile()
  { return file; }
}
