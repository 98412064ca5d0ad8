package com.velnemex.transport;

/**
 * <p/> Interface used for notification of upload and download events.  
 *         When using the uploadFile and downloadFile methods,
 *         threadedTransfer should be used to indicate the return style
 *         of the method.
 *         <br/>
 *         - If threadedTransfer is set to true the operation once started will
 *           call back to this listener with its progress either using updateUploadProgress 
 *           or updateDownloadProgress depending on which method has been
 *           called.  The respective notifyUploadComplete or notifyDownloadComplete
 *           methods will be called if the call has not been stopped using 
 *           cancelUpload or cancelDownload.
 *         - If threadedTransfer is set to false the operation once started will
 *           complete in the same thread of execution.
 */
public interface FileTransferListener {  
	
    // listener methods
    public void updateUploadProgress(int percentage); 
    
    public void updateDownloadProgress(int percentage); 
    
    public void notifyUploadComplete(UploadSummary summary);

    public void notifyDownloadComplete();
    
    public void notifyUploadCancelled();

    public void notifyDownloadCancelled();
    
    public void notifyUploadException(Exception e);
    
    public void notifyDownloadException(Exception e);
	
	public void notifyDebugInformation(String message);
}
