/*
 * Uploads a file to a storage host in chunks of up to 1 MB, each sent as its own multipart POST
 * with a Content-Range header and AES-encrypted first when a key is given. uploadFile stores the
 * file, destination, host, token and key in fields, then either calls upload directly or starts
 * this object as a Thread whose run calls it. upload posts each chunk to the URL from getUploadURL
 * and parses the XML reply. On socket errors or server code 70121 it rolls its offsets back and
 * resends the chunk with the overwrite flag. Progress, debug text, cancellation and results go to
 * the optional FileTransferListener, and isUploading allows one upload per instance at a time.
 */
package com.velnemex.transport;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nu.xom.Builder;
import nu.xom.Element;

public class FileUploader
        extends Thread
{
    /**
     * In milliseconds, and used as both the connect and the read timeout of every chunk request.
     */
    private final static int READ_TIMEOUT = 180000; // 180 seconds
    /**
     * Each POST carries at most this many plaintext bytes, and the channel read buffer and the
     * encryption copy are both this size.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024; //Maximum buffer size 1MB
    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    private static final String boundary =  "***********vdvuiBIOG&#(RO#$Bkjdbvsdbebr"; //Defines boundary parameter
    /**
     * contentBoundary opens the single form part and endingBoundary, with its trailing "--",
     * closes the body; both lengths go into the Content-Length sum.
     */
    private static final String contentBoundary = twoHyphens + boundary + lineEnd;
    private static final String endingBoundary = twoHyphens + boundary + twoHyphens + lineEnd;
    /**
     * A debug statement is emitted when its level is at least verbosity, so with verbosity at
     * VERBOSITY_DETAILED (1) statements of every level pass.
     */
    private static final int VERBOSITY_DETAILED = 1;
    private static final int VERBOSITY_MEDIUM = 2;
    private static final int VERBOSITY_STANDARD = 3;
    private int verbosity = VERBOSITY_DETAILED;
    private long progressTotal = 0;
    /**
     * Counts bytes sent so far, which are ciphertext bytes when a key is set; the retry handlers
     * subtract a chunk's length again before it is resent.
     */
    private long bytesUploaded = 0;
    private long totalBytes = 0;
    private String filePath;
    private String destinationPath;
    private boolean isUploading = false;
    private FileTransferListener uploadListener = null;
    private StorageNode uploadNode = null;
    /**
     * Volatile because cancelUpload is called from another thread while the upload loop reads this
     * flag.
     */
    private volatile boolean isCancelled = false;
    private boolean overwrite = false;
    private String consumerIP = null;
    private SecretKeySpec skeySpec = null;
    private IvParameterSpec initialVector = null;
    private boolean IPRestricted = false;
    private int firstByteExpiration = 0;
    private int lastByteExpiration = 0;
    private int MAXRETRYATTEMPTS = 10;
    /**
     * Pause in milliseconds before a chunk is resent after a socket error.
     */
    private int RETRY_WAIT_SOCKET_READ_TIMEOUT = 2000;

    /**
     * Instantiate an instance of this object for asynchronous upload execution <p>
     *
     * @param uploadListener - The FileTransferListener in order to receive callbacks during execution
     */
    public FileUploader(FileTransferListener uploadListener)
    {
        // With a null listener, no progress, debug or result callbacks are made.
        this.uploadListener = uploadListener;
    }

    /**
     * Instantiate an instance of this object
     */
    public FileUploader()
    {
        this.uploadListener = null;
    }

    /**
     * Returns the destination path of the current upload.
     *
     * @return String
     */
    public String getDestinationPath()
    {
        return destinationPath;
    }

    /**
     * Returns true if there is an upload currently running
     *
     * @return boolean
     */
    public boolean isUploading()
    {
        return isUploading;
    }

    /**
     * Cancels a currently running upload; callback FileTransferListener.notifyUploadCancelled
     */
    public void cancelUpload()
    { isCancelled = true; }

    /**
     * Integer percentage of the file's length counted in bytesUploaded, e.g. 3145728 of 4194304
     * bytes gives 75; it returns 0 when no upload runs or the length is 0, which also avoids
     * dividing by zero.
     */
    public int getPercentageUploaded()
    {
        if ((isUploading) && (totalBytes != 0))
        { return (int)(bytesUploaded * 100 / totalBytes); }
        else
        { return 0; }
    }

    /**
     * Formats the current time and passes the text to the listener; nothing happens without a
     * listener.
     */
    private void writeDebugStatement(int debugLevel, String debugStatement)
    {
        if ((uploadListener != null) && (debugLevel >= this.verbosity))
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssZ");
            Date date = new Date();
            uploadListener.notifyDebugInformation(dateFormat.format(date) + ": " + debugStatement);
        }
    }

    /**
     * Form-encodes the whole path and then turns encoded slashes back into "/" so folder
     * separators survive, e.g. "a b/c" becomes "a+b/c".
     */
    private String urlEncodePath(String _path)
    {
        String path = "";
        try
        {
            path = URLEncoder.encode(_path, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException usee) { }

        return (path.replace("%2F", "/"));
    }

    /**
     * Construct the upload URL.
     *
     * @param overwrite If true, adds rangeOverwrite=true to the query string.
     * @return URL
     */
    public URL getUploadURL(boolean overwrite, String uploadHost, String uploadToken)
            throws java.net.MalformedURLException
    {
        // Reads this.destinationPath, so uploadFile must have set it; the token is appended as
        // given.
        String path = uploadHost + "/Upload.ashx" +
                "?uploadToken=" + uploadToken +
                "&destFolderPath=" + urlEncodePath(this.destinationPath);

        if (overwrite)
        { path += "&rangeOverwrite=true"; }

        // Passing through UriBuilder adds an "http" scheme when uploadHost has none and lowercases
        // any scheme it has.
        UriBuilder uriBuilder = new UriBuilder(path);
        writeDebugStatement(VERBOSITY_DETAILED, "Uploading to URI: " + uriBuilder.toString());

        return new URL(uriBuilder.toString());
    }

    /**
     * Thread entry point for asynchronous uploads; a VelnemexException from upload is handed to
     * the listener because run cannot throw it.
     */
    public void run()
    {
        try
        { upload(); }
        catch (VelnemexException e)
        {
            if (uploadListener != null)
            { uploadListener.notifyUploadException(e); }
        }
    }

    private void upload()
            throws VelnemexException
    {
        writeDebugStatement(VERBOSITY_DETAILED, "Starting FileUploader.java - upload()");

        // Counters are reset so a reused instance starts each upload from zero.
        progressTotal = 0;
        bytesUploaded = 0;
        // used during upload
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        FileInputStream fileInputStream = null;
        try
        {
            File file = new File(filePath);
            writeDebugStatement(VERBOSITY_MEDIUM, "Prepping file: " + file.getAbsolutePath());
            if ((!file.isFile()) && uploadListener != null)
            {
                uploadListener.notifyUploadException(new java.io.IOException("File does not exist - " + file.getPath()));
            }

            writeDebugStatement(VERBOSITY_DETAILED, "Opening file stream to: " + file.getAbsolutePath());
            fileInputStream = new FileInputStream(file);
            // Chunks are read with positional reads at srcPosition, so rewinding for a resend only
            // needs srcPosition to be lowered.
            FileChannel fileChannel = fileInputStream.getChannel();

            int bytesRead = 0;
            long srcPosition = 0;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            ByteBuffer byteBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);

            // This local, not the field of the same name, is what getUploadURL receives; it turns
            // true only while a chunk is being resent.
            boolean overwrite = false;
            // Offset in the byte stream the server receives, which counts ciphertext when
            // encrypting; srcPosition counts plaintext file bytes, and the two differ by any
            // padding.
            long serverbyte = 0;

            int retryAttempt = 0;

            String uploadHost = this.uploadNode.getHost();
            String uploadToken = this.uploadNode.getUploadToken();

            // The read returns -1 once srcPosition reaches the file's end, which ends the loop; an
            // empty file sends no request and completes with 0 bytes.
            while ((bytesRead = fileChannel.read(byteBuffer, srcPosition)) >= 0)
            {
                int srcBytesRead = bytesRead; // bytesRead becomes the encrypted length, which may be padded
                srcPosition += bytesRead;
                try
                {
                    writeDebugStatement(VERBOSITY_DETAILED, "Upload Chunk Start: " + file.getAbsolutePath());

                    long contentLength = contentBoundary.length();

                    // encrypt the chunk if encryption keys are available
                    byte[] encryptedBuffer = null;
                    byte[] bufferCopy = null;

                    // make a copy of the byteArray since we're filling it up
                    if (skeySpec != null)
                    {
                        // The chunk's bytesRead bytes are copied through a ByteArrayInputStream
                        // into a fresh array, and bytesRead is then set to the number actually
                        // copied.
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array(), 0, bytesRead);
                        bufferCopy = new byte[MAX_BUFFER_SIZE];
                        int copied = 0;
                        while (copied < bytesRead)
                        {
                            int loopRead;
                            if (bytesRead == MAX_BUFFER_SIZE)
                            {
                                loopRead = byteArrayInputStream.read(bufferCopy, copied, MAX_BUFFER_SIZE - copied);
                            }
                            else
                            {
                                loopRead = byteArrayInputStream.read(bufferCopy, copied, bytesRead);
                            }
                            if (loopRead < 0)
                            {
                                break;
                            }
                            copied += loopRead;
                        }
                        encryptedBuffer = bufferCopy;
                        bytesRead = copied;
                    }
                    else
                    {
                        encryptedBuffer = byteBuffer.array();
                    }

                    // clear only resets position and limit, so in the unencrypted case the array
                    // that encryptedBuffer refers to keeps this chunk's bytes until the next read.
                    byteBuffer.clear();

                    if (skeySpec != null)
                    {
                        if (bytesRead != -1)
                        {
                            AES aes = new AES();
                            // A full chunk of 1048576 bytes is a whole number of 16-byte AES
                            // blocks and goes through the no-padding transformation; only a
                            // shorter final chunk uses PKCS5 padding.
                            if (bytesRead == MAX_BUFFER_SIZE)
                            {
                                encryptedBuffer = aes.Encrypt("AES/CBC/NoPadding", skeySpec, encryptedBuffer, bytesRead, initialVector);
                            }
                            else
                            {
                                encryptedBuffer = aes.Encrypt("AES/CBC/PKCS5Padding", skeySpec, encryptedBuffer, bytesRead, initialVector);
                            }
                            // From here on bytesRead is the ciphertext length, which grows for a
                            // padded final chunk.
                            bytesRead = encryptedBuffer.length;

                        }
                    }

                    String content = "Content-Disposition: form-data; name=\"uploadFile\"; filename=\"" + file.getPath() + "\"" + lineEnd;
                    content += "Content-Type: application/octet-stream" + lineEnd;

                    //if we're encrypting we don't know max content length
                    if (skeySpec != null)
                    {
                        // With encryption the total size is unknown in advance: the last chunk
                        // (srcPosition equal to the file length) states the true total, and
                        // earlier chunks state one more than the bytes sent so far.
                        content += ("Content-Range: " + Long.toString(serverbyte) + "-" + Long.toString(serverbyte + bytesRead - 1) + "/");
                        if (srcPosition == file.length())
                        {
                            content += (Long.toString(serverbyte + bytesRead) + lineEnd);
                        }
                        else
                        {
                            content += (Long.toString(serverbyte + bytesRead + 1) + lineEnd);
                        }
                        content += lineEnd;
                    }
                    else
                    {
                        // Example: the second chunk of a 2621440-byte file gives "Content-Range:
                        // 1048576-2097151/2621440".
                        content += "Content-Range: " + Long.toString(serverbyte) + "-" + Long.toString(serverbyte + bytesRead - 1) + "/" + Long.toString(file.length()) + lineEnd;
                        content += lineEnd;
                    }

                    writeDebugStatement(VERBOSITY_DETAILED, "Chunk Header for file " + file.getAbsolutePath() + ": " + content);

                    // Counters advance before the request is sent, which is why every retry
                    // handler subtracts the chunk again.
                    if (bytesRead != -1)
                    {
                        contentLength = contentLength + bytesRead;
                        serverbyte += bytesRead;
                        bytesUploaded += bytesRead;
                    }

                    // The sum equals the bytes written below, because writeBytes writes one byte
                    // per character of each string.
                    contentLength += content.length();
                    contentLength += lineEnd.length();
                    contentLength += endingBoundary.length();

                    // A new connection is opened for every chunk, carrying the current overwrite
                    // flag in its query string.
                    conn = (HttpURLConnection) getUploadURL(overwrite, uploadHost, uploadToken).openConnection();
                    conn.setDoInput(true); // Allow Inputs
                    conn.setDoOutput(true); // Allow Outputs
                    conn.setUseCaches(false); // Don't use a Cached Copy
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setRequestProperty("Transfer-Encoding", "chunked");
                    conn.setRequestProperty("User-Agent", "Velnemex Java SDK/1.3 JDK/1.5");
                    conn.setRequestProperty("Content-Length", Long.toString(contentLength));
                    // A chunk length of 0 selects HttpURLConnection's default chunk size.
                    conn.setChunkedStreamingMode(0);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(READ_TIMEOUT);

                    writeDebugStatement(VERBOSITY_DETAILED, "Connect Start: " + file.getAbsolutePath());
                    conn.connect();

                    // submit the POST data
                    dos = new DataOutputStream(conn.getOutputStream());
                    // Body order: opening boundary, part headers and blank line, chunk bytes,
                    // CRLF, closing boundary.
                    dos.writeBytes(contentBoundary);
                    dos.writeBytes(content);
                    if (bytesRead != -1)
                    {
                        dos.write(encryptedBuffer, 0, bytesRead);
                    }
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(endingBoundary);

                    // update the listener that we made it this far
                    if (uploadListener != null)
                    { uploadListener.updateUploadProgress(getPercentageUploaded()); }

                    // check the response from the server
                    writeDebugStatement(VERBOSITY_DETAILED, "Getting upload response from InputStream.");
                    is = (InputStream) conn.getContent();
                    Builder builder = new Builder();
                    Element responseElement = builder.build(is).getRootElement();
                    // A ResponseCode of 0 means the chunk was accepted; any other value is thrown
                    // with the reply's ErrorMessage and handled by the catch blocks below.
                    int responseCode = Integer.parseInt(responseElement.getFirstChildElement("ResponseCode").getValue());
                    if (responseCode != 0)
                    {
                        String responseMsg = responseElement.getFirstChildElement("ErrorMessage").getValue();
                        throw new VelnemexException(responseCode, responseMsg);
                    }
                    // After an accepted chunk the retry count restarts and the next chunk is sent
                    // without the overwrite flag.
                    retryAttempt = 0;
                    overwrite = false;
                    // update the bytes uploaded
                    progressTotal += serverbyte;

                    // support for cancel
                    if (isCancelled)
                    {
                        // Cancellation is checked only after a chunk is accepted, so it takes
                        // effect at the next chunk boundary.
                        writeDebugStatement(VERBOSITY_STANDARD, "Upload request cancelled.");
                        fileInputStream.close();
                        if (uploadListener != null) { uploadListener.notifyUploadCancelled(); }
                        // Returning here skips the completion callback; the finally block still
                        // runs and clears isUploading.
                        return;
                    }

                }
                catch (java.net.SocketTimeoutException ste)
                {
                    //roll back to the original offset
                    serverbyte -= bytesRead;
                    bytesUploaded -= bytesRead;
                    // srcPosition is lowered by the plaintext count, not by the possibly padded
                    // bytesRead, so the same file bytes are read again.
                    srcPosition -= srcBytesRead;

                    //resend the chunk with range overwrite
                    overwrite = true;

                    // The count is compared before it is incremented: with MAXRETRYATTEMPTS at 10,
                    // failures 1 to 11 are retried and the 12th in a row throws.
                    if (retryAttempt++ > MAXRETRYATTEMPTS)
                    {
                        throw new RetryException(file, ste);
                    }
                    // After the pause the while loop rereads the same chunk.
                    Thread.sleep(RETRY_WAIT_SOCKET_READ_TIMEOUT);
                }
                catch (java.net.SocketException se)
                {
                    //roll back to the original offset
                    serverbyte -= bytesRead;
                    bytesUploaded -= bytesRead;
                    srcPosition -= srcBytesRead;

                    //resend the chunk with range overwrite
                    if (retryAttempt++ > MAXRETRYATTEMPTS)
                    {
                        throw new RetryException(file, se);
                    }
                    else
                    {
                        overwrite = true;
                    }
                    Thread.sleep(RETRY_WAIT_SOCKET_READ_TIMEOUT);
                }
                catch (VelnemexException ve)
                {
                    writeDebugStatement(VERBOSITY_STANDARD, "Upload Exception.");
                    // Only code 70121 is retried, and without the pause used for socket errors;
                    // every other server code is rethrown.
                    if (ve.getErrorCode() == 70121)
                    {
                        //roll back to the original offset and resend the chunk with range overwrite
                        serverbyte -= bytesRead;
                        bytesUploaded -= bytesRead;
                        srcPosition -= srcBytesRead;
                        overwrite = true;

                        if (retryAttempt++ > MAXRETRYATTEMPTS)
                        {
                            throw new RetryException(file, ve);
                        }
                    }
                    else
                    { throw ve; }
                }
            }  // end while
            fileInputStream.close();
        }
        catch (java.lang.Exception e)
        {
            // Every failure, including RetryException and server errors, ends here: the listener
            // is notified and a VelnemexException with code -1 and the original's text is thrown.
            writeDebugStatement(VERBOSITY_STANDARD, "Upload Exception.");
            if (uploadListener != null)
            { uploadListener.notifyUploadException(e); }
            throw new VelnemexException(-1, e.toString());
        }
        finally
        {
            writeDebugStatement(VERBOSITY_DETAILED, "Upload Finally block.");
            // Clearing the flag lets the instance accept another uploadFile call.
            isUploading = false;
            try
            {
                if (fileInputStream != null)
                { fileInputStream.close(); }
                if (dos != null)
                {
                    dos.flush();
                    dos.close();
                }
                if (is != null)
                { is.close(); }
            }
            catch (java.io.IOException e)
            { }
        }
        // Reached only when the loop ends normally, since exceptions and cancellation leave the
        // method earlier.
        writeDebugStatement(VERBOSITY_STANDARD, "Upload Complete.");
        if (uploadListener != null)
        { uploadListener.notifyUploadComplete(new UploadSummary(filePath, bytesUploaded)); }
    }

    /**
     * upload a file to the Velnemex system.
     *
     * @param file - The file to upload
     * @param destination - The upload destination folder
     * @param asynch - Set to true to upload the file in a separate thread.
     *
     * @throws java.io.IOException
     * @throws VelnemexException
     * @throws SDKException
     */
    public void uploadFile(File file, String destination, boolean asynch, String uploadHost, String uploadToken)
            throws java.io.IOException, VelnemexException, SDKException
    {
        // upload without encryption
        uploadFile(file, destination, asynch, uploadHost, uploadToken, null, null);
    }

    /**
     * upload a file to the Velnemex system.
     *
     * @param file - The file to upload
     * @param destination - The upload destination folder
     * @param asynch - Set to true to upload the file in a separate thread.
     * @param skeySpec - The encryption key
     *
     * @throws java.io.IOException
     * @throws VelnemexException
     * @throws SDKException
     */
    public void uploadFile(File file, String destination, boolean asynch, String uploadHost, String uploadToken, SecretKeySpec skeySpec, IvParameterSpec initialVector)
            throws java.io.IOException, VelnemexException, SDKException
    {
        // Only one upload runs per instance; a call during a running upload gets an SDKException.
        if (!this.isUploading)
        {
            this.isUploading = true;
            this.totalBytes = 0;
            this.isCancelled = false;
            this.skeySpec = skeySpec;
            this.initialVector = initialVector;

            this.destinationPath = destination;
            this.filePath = file.getAbsolutePath();
            // totalBytes is the plaintext file length, which getPercentageUploaded divides by.
            this.totalBytes += file.length();
            this.uploadNode = new StorageNode(uploadHost, uploadToken);


            // A Thread can be started only once, so after the first asynchronous upload this
            // object is wrapped in a new Thread that runs its run method.
            if (asynch) {  if (getState() == State.NEW) { this.start(); } else { new Thread(this).start(); } } // a thread starts only once
            else {  this.upload(); }
        }
        else
        { throw new SDKException("An upload is already in progress."); }
    }

}
