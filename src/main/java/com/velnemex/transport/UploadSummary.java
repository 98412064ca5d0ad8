package com.velnemex.transport;

/**
 * Result passed to the listener when an upload completes: the uploaded file's absolute path and
 * the bytes sent.
 */
public class UploadSummary
{
    private long bytesUploaded = 0;
    private String filename;

    UploadSummary(String _filename, long bytesCompleted)
    {
        filename = _filename;
        // The count includes padding bytes when the upload was encrypted.
        bytesUploaded = bytesCompleted;
    }

    public long getBytesUploaded()
    { return bytesUploaded; }

    public String getUploadedFilename()
    { return filename; }
}
