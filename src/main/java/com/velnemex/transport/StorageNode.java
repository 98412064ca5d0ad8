/*
 * Holds the host and upload token that FileUploader uses to build each chunk's upload URL.
 */
package com.velnemex.transport;

import nu.xom.Element;

class StorageNode
{
  private String host;
  private String uploadToken;

  public StorageNode (String host, String uploadToken)
  {
    this.host = host;
    this.uploadToken = uploadToken;
  }
  
  /**
   * Reads the UploadHost and UploadToken child elements of an XML service reply.
   */
  public StorageNode(Element response) 
  {
    this.host = response.getFirstChildElement("UploadHost").getValue();
    this.uploadToken = response.getFirstChildElement("UploadToken").getValue();
  }
  
  public String getHost() { return host; }
  public String getUploadToken() { return uploadToken; } 
}
