package com.velnemex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class TransferTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File original;
  private byte[] content;

  /** Records the callbacks; cancels the transfer at its first progress callback when told to. */
  private static class Listener implements FileTransferListener
  {
    final List<String> events = new CopyOnWriteArrayList<>();
    UploadSummary summary;
    Runnable onFirstProgress;

    private void progress()
    {
      if (onFirstProgress != null)
        onFirstProgress.run();
      onFirstProgress = null;
    }

    public void updateUploadProgress(int percentage) { progress(); }
    public void updateDownloadProgress(int percentage) { progress(); }
    public void notifyUploadComplete(UploadSummary summary) { this.summary = summary; events.add("upload complete"); }
    public void notifyDownloadComplete() { events.add("download complete"); }
    public void notifyUploadCancelled() { events.add("upload cancelled"); }
    public void notifyDownloadCancelled() { events.add("download cancelled"); }
    public void notifyUploadException(Exception e) { events.add("upload exception"); }
    public void notifyDownloadException(Exception e) { events.add("download exception"); }
    public void notifyDebugInformation(String message) { }
  }

  @BeforeClass
  public static void startStandIn() throws Exception
  {
    StubServer.start();
  }

  @Before
  public void makeFile() throws Exception
  {
    content = new byte[2_500_000]; // three chunks
    new Random(7).nextBytes(content);
    original = temp.newFile("original.bin");
    Files.write(original.toPath(), content);
  }

  private static StorageNode uploadNode(String folder) throws Exception
  {
    return new StorageNode(Transport.executeCommand("upload", "GetUploadNode",
        new APIParam[] { new APIParam("destFolderPath", folder) }, false));
  }

  private static String urlOf(String folder)
  {
    return "http://" + StubServer.host + folder + "/original.bin";
  }

  /** An upload host that fails the first chunk, with the given response code or, when it is 0, by closing the connection unanswered; it keeps each body. */
  private static String flakyUploadHost(int firstCode, List<String> bodies) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
    server.createContext("/", exchange -> {
      bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
      if (bodies.size() == 1 && firstCode == 0)
      {
        exchange.close();
        return;
      }
      byte[] xml = ("<Response><ResponseCode>" + (bodies.size() == 1 ? firstCode : 0)
          + "</ResponseCode><ErrorMessage>Try again.</ErrorMessage></Response>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, xml.length);
      exchange.getResponseBody().write(xml);
      exchange.close();
    });
    server.start();
    return "localhost:" + server.getAddress().getPort();
  }

  /**
   * A raw HTTP host for the content. Its first answer has no Content-Length when cutAt is 0, else it is
   * cut off after cutAt bytes by a connection reset; later answers give the part that their Range asks for.
   */
  private String rawHost(int cutAt) throws IOException
  {
    ServerSocket server = new ServerSocket(0);
    Thread thread = new Thread(() -> {
      try
      {
        for (boolean first = true; ; first = false)
          try (Socket socket = server.accept())
          {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            int from = 0;
            for (String line; !(line = in.readLine()).isEmpty(); )
              if (line.startsWith("Range: bytes="))
                from = Integer.parseInt(line.substring("Range: bytes=".length(), line.indexOf('-')));
            OutputStream out = socket.getOutputStream();
            if (first && cutAt == 0)
              out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            else if (first)
              out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            else
              out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (content.length - from) + "\r\nContent-Range: bytes "
                  + from + "-" + (content.length - 1) + "/" + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(content, from, (first && cutAt > 0 ? cutAt : content.length) - from);
            out.flush();
            if (first && cutAt > 0)
            {
              Thread.sleep(500); // lets the downloader take in what was sent
              socket.setSoLinger(true, 0);
            }
          }
      }
      catch (Exception e)
      { }
    });
    thread.setDaemon(true);
    thread.start();
    return "http://localhost:" + server.getLocalPort() + "/original.bin";
  }

  @Test
  public void plainUploadInTheCallersThreadComesBackWhole() throws Exception
  {
    StorageNode node = uploadNode("/plain");
    new FileUploader().uploadFile(original, "/plain", false, node.getHost(), node.getUploadToken());

    File copy = new File(temp.getRoot(), "copy.bin");
    new FileDownloader().downloadFile(urlOf("/plain"), copy.getPath(), null, false);
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void encryptedThreadedUploadAndDownloadGiveTheOriginal() throws Exception
  {
    SecretKeySpec key = new AES().GenerateKey();
    IvParameterSpec iv = new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
    StorageNode node = uploadNode("/secret");
    Listener listener = new Listener();
    FileUploader uploader = new FileUploader(listener);
    uploader.uploadFile(original, "/secret", true, node.getHost(), node.getUploadToken(), key, iv);
    uploader.join();
    uploader.uploadFile(original, "/secret", true, node.getHost(), node.getUploadToken(), key, iv); // again, in a new thread
    while (listener.events.size() < 2)
      Thread.sleep(10);
    assertEquals(List.of("upload complete", "upload complete"), listener.events);
    assertEquals(original.getAbsolutePath(), listener.summary.getUploadedFilename());
    assertFalse(Arrays.equals(content, Files.readAllBytes(StubServer.store.resolve("secret/original.bin")))); // stored encrypted

    File copy = new File(temp.getRoot(), "copy.bin");
    FileDownloader downloader = new FileDownloader();
    downloader.downloadFile(urlOf("/secret"), copy.getPath(), listener, true, key, iv);
    downloader.join();
    assertEquals(List.of("upload complete", "upload complete", "download complete"), listener.events);
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void cancelFromTheFirstProgressCallbackStopsTheTransfer() throws Exception
  {
    StorageNode node = uploadNode("/cancel");
    Listener listener = new Listener();
    FileUploader uploader = new FileUploader(listener);
    listener.onFirstProgress = uploader::cancelUpload;
    uploader.uploadFile(original, "/cancel", false, node.getHost(), node.getUploadToken());
    assertEquals(List.of("upload cancelled"), listener.events);

    Files.createDirectories(StubServer.store.resolve("stored"));
    Files.write(StubServer.store.resolve("stored/original.bin"), content);
    File copy = new File(temp.getRoot(), "copy.bin");
    FileDownloader downloader = new FileDownloader();
    listener.onFirstProgress = downloader::cancelDownload;
    downloader.downloadFile(urlOf("/stored"), copy.getPath(), listener, false);
    assertEquals(List.of("upload cancelled", "download cancelled"), listener.events);
    assertFalse(copy.exists());

    downloader.downloadFile(urlOf("/stored"), copy.getPath(), listener, false); // the same downloader again
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void aChunkThatFailsOnceIsSentAgain() throws Exception
  {
    File small = temp.newFile("small.bin");
    Files.write(small.toPath(), Arrays.copyOf(content, 1000));
    List<String> bodies = new CopyOnWriteArrayList<>();
    new FileUploader().uploadFile(small, "/f", false, flakyUploadHost(70121, bodies), "token");
    assertEquals(2, bodies.size());
    assertEquals(bodies.get(0), bodies.get(1));

    List<String> encryptedBodies = new CopyOnWriteArrayList<>(); // the failed chunk is the last, padded one
    new FileUploader().uploadFile(small, "/f", false, flakyUploadHost(0, encryptedBodies), "token", new AES().GenerateKey(), new IvParameterSpec(new byte[16]));
    assertEquals(2, encryptedBodies.size());
    assertEquals(encryptedBodies.get(0), encryptedBodies.get(1));
  }

  @Test
  public void aDownloadCutOffMidwayResumesAndOneWithoutContentLengthCompletes() throws Exception
  {
    File copy = new File(temp.getRoot(), "copy.bin");
    // 1 MB is written and the rest held in the buffer when the connection resets; it resumes after 30 s
    new FileDownloader().downloadFile(rawHost(1_500_000), copy.getPath(), null, false);
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

    new FileDownloader().downloadFile(rawHost(0), copy.getPath(), null, false);
    assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void aTokenNeverIssuedOrAMissingFileFails() throws Exception
  {
    try
    {
      new FileUploader().uploadFile(original, "/plain", false, StubServer.host, "never-issued");
      fail("expected a VelnemexException");
    }
    catch (VelnemexException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("not issued"));
    }

    File copy = new File(temp.getRoot(), "copy.bin");
    try
    {
      new FileDownloader().downloadFile(urlOf("/missing"), copy.getPath(), null, false);
      fail("expected the download to fail");
    }
    catch (Exception e)
    {
      assertFalse(copy.exists());
    }
  }
}
