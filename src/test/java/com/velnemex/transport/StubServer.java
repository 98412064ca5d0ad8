package com.velnemex.transport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.StorageServiceStub;

/** The storage service stand-in, started once for all tests, with Transport pointed at it. */
final class StubServer
{
  static Path store;
  static String host;

  /** Transport reads its host once, so each test class calls this before it first uses Transport. */
  static synchronized void start() throws IOException
  {
    if (host != null)
      return;
    store = Files.createTempDirectory("velnemex-store");
    host = "localhost:" + StorageServiceStub.start(0, store).getAddress().getPort();
    System.setProperty("transport.api.host", host);
  }

  private StubServer()
  { }
}
