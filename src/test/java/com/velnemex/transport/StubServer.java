package com.velnemex.transport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.StorageServiceStub;

/** Starts the storage service stand-in once for all tests and points Transport at it. */
final class StubServer
{
  static final Path STORE;
  static final String HOST;

  static
  {
    try
    {
      STORE = Files.createTempDirectory("velnemex-store");
      HOST = "localhost:" + StorageServiceStub.start(0, STORE).getAddress().getPort();
    }
    catch (IOException e)
    { throw new UncheckedIOException(e); }
    // read once, when Transport is first used
    System.setProperty("transport.api.host", HOST);
  }

  private StubServer()
  { }
}
