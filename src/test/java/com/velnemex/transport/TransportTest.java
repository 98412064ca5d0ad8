package com.velnemex.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import nu.xom.Element;

public class TransportTest
{
  @BeforeClass
  public static void startStandIn() throws Exception
  {
    StubServer.start();
  }

  @Test
  public void getUploadNodeGivesTheUploadHostAndAToken() throws Exception
  {
    Element answer = Transport.executeCommand("upload", "GetUploadNode",
        new APIParam[] { new APIParam("destFolderPath", "/dest") }, false);
    StorageNode node = new StorageNode(answer);
    assertEquals(StubServer.host, node.getHost());
    assertFalse(node.getUploadToken().isEmpty());
  }

  @Test
  public void aCallWithoutTheFolderThrowsMissingRequiredParameter() throws Exception
  {
    try
    {
      // a param without a value is left out of the POST body
      Transport.executeCommand("upload", "GetUploadNode", new APIParam[] { new APIParam("destFolderPath", null) }, false);
      fail("expected a VelnemexException");
    }
    catch (VelnemexException e)
    {
      assertEquals(ResponseCode.MissingRequiredParameter, ResponseCode.getResponseCodeByID(e.getErrorCode()));
    }
  }

  @Test
  public void anAddressWithoutAPathKeepsItsHost()
  {
    UriBuilder uri = new UriBuilder("http://example.com");
    assertEquals("example.com", uri.getHost());
    uri.setHost("localhost");
    assertEquals("http://localhost/", uri.toString());
  }
}
