/*
 * Example: a round trip of one file through the storage web service (or its stand-in in stubs/).
 * Gets an upload node with Transport.executeCommand, uploads the file named on the command line
 * plain and AES-encrypted with FileUploader, downloads both back with FileDownloader, decrypting
 * the encrypted one, and prints their sizes. See the README for how to run it.
 */
import java.io.File;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.velnemex.transport.AES;
import com.velnemex.transport.APIParam;
import com.velnemex.transport.FileDownloader;
import com.velnemex.transport.FileTransferListener;
import com.velnemex.transport.FileUploader;
import com.velnemex.transport.Transport;
import com.velnemex.transport.UploadSummary;

import nu.xom.Element;

public class RoundTrip
{
  public static void main(String[] args) throws Exception
  {
    File file = new File(args[0]);
    SecretKeySpec key = new AES().GenerateKey();
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    IvParameterSpec initialVector = new IvParameterSpec(iv);

    String plainUrl = upload(file, "/examples/plain", null, null);
    String encryptedUrl = upload(file, "/examples/encrypted", key, initialVector);
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    download(plainUrl, new File(tmp, "plain-" + file.getName()), null, null);
    download(encryptedUrl, new File(tmp, "decrypted-" + file.getName()), key, initialVector);
  }

  /** Uploads the file into the folder and returns the URL it can be downloaded from. */
  private static String upload(File file, String folder, SecretKeySpec key, IvParameterSpec initialVector) throws Exception
  {
    Element node = Transport.executeCommand("upload", "GetUploadNode",
        new APIParam[] { new APIParam("destFolderPath", folder) }, false);
    String host = node.getFirstChildElement("UploadHost").getValue();
    String token = node.getFirstChildElement("UploadToken").getValue();
    System.out.println("Uploading " + file + " to " + host + folder + (key == null ? "" : ", encrypted"));
    new FileUploader(LISTENER).uploadFile(file, folder, false, host, token, key, initialVector);
    return "http://" + host + folder + "/" + file.getName();
  }

  private static void download(String url, File local, SecretKeySpec key, IvParameterSpec initialVector) throws Exception
  {
    System.out.println("Downloading " + url + (key == null ? "" : ", decrypting"));
    new FileDownloader().downloadFile(url, local.getPath(), LISTENER, false, key, initialVector);
    System.out.println(local + ": " + local.length() + " bytes");
  }

  private static final FileTransferListener LISTENER = new FileTransferListener()
  {
    public void updateUploadProgress(int percentage) { System.out.println("  uploaded " + percentage + "%"); }
    public void updateDownloadProgress(int percentage) { System.out.println("  downloaded " + percentage + "%"); }
    public void notifyUploadComplete(UploadSummary summary) { System.out.println("  upload complete: " + summary.getBytesUploaded() + " bytes sent"); }
    public void notifyDownloadComplete() { System.out.println("  download complete"); }
    public void notifyUploadCancelled() { System.out.println("  upload cancelled"); }
    public void notifyDownloadCancelled() { System.out.println("  download cancelled"); }
    public void notifyUploadException(Exception e) { System.out.println("  upload failed: " + e); }
    public void notifyDownloadException(Exception e) { System.out.println("  download failed: " + e); }
    public void notifyDebugInformation(String message) { }
  };
}
