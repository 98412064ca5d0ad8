package com.velnemex.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File original;
  private byte[] content;

  /** Records the callbacks; cancels the transfer at its first progress callback when told to. */
  private static class Listener implements FileTransferListener
  {
    final List<String> events = new ArrayList<>();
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
    assertEquals(List.of("upload complete"), listener.events);
    assertEquals(original.getAbsolutePath(), listener.summary.getUploadedFilename());
    assertFalse(Arrays.equals(content, Files.readAllBytes(StubServer.store.resolve("secret/original.bin")))); // stored encrypted

    File copy = new File(temp.getRoot(), "copy.bin");
    FileDownloader downloader = new FileDownloader();
    downloader.downloadFile(urlOf("/secret"), copy.getPath(), listener, true, key, iv);
    downloader.join();
    assertEquals(List.of("upload complete", "download complete"), listener.events);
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
