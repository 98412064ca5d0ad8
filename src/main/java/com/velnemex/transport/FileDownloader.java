package com.velnemex.transport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileDownloader extends Thread {
	
	private long fileSize = 0; // size of file for download
	
	private int MAX_RETRIES = 10;
	private int READ_TIMEOUT = 180000; // read timeout in ms
	private int RETRY_WAIT_SOCKET_FAILURE = 30000; // wait in ms before retrying after a socket failure
	private int RETRY_WAIT_SOCKET_READ_TIMEOUT = 1000; // wait in ms before retrying after a read timeout
	
	private long bytesDownloaded = 0; // how many bytes have been downloaded
	
	private volatile boolean isDownloadInProgress = false; 	
	private volatile boolean isDownloadCancelled = false; 	
	
	private String completeLocalPath = null;
	private FileTransferListener downloadListener = null;
	private boolean threadedDownload = true;
	private String fileURL = null;
	private SecretKeySpec skeySpec = null;
	private IvParameterSpec initialVector = null;

	public FileDownloader() {
		downloadListener = null;
	}

	public FileDownloader(FileTransferListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public int getPercentageDownloaded() {
		if (isDownloadInProgress == false || fileSize <= 0) {
			return 0;
		} else {
			return (int) ((bytesDownloaded * 100) / fileSize);
		}
	}

	public void cancelDownload() {
		isDownloadCancelled = true;
	}

	/*
	 * internal method, used to check thread
	 */
	public boolean isDownloadInProgress() {
		return isDownloadInProgress;
	}

	/*
	 * internal method, don't call directly
	 */
	public void run() { // start in new thread
		try {
			download();
		} catch (Exception ex) {
			if (downloadListener != null) {
				downloadListener.notifyDownloadException(ex);
			}
		}
	}

	/*
	 * internal method, don't call directly
	 */
	private void download() throws SDKException, Exception { // called from run or from downloadFile
		if (completeLocalPath == null) {
			isDownloadInProgress = false;
			throw new SDKException("You must include a valid local path.");
		}
		
		isDownloadInProgress = true; // set status
		isDownloadCancelled = false;
		bytesDownloaded = 0;
		
		BufferedOutputStream outputStream = null;
		HttpURLConnection conn = null;
		InputStream isConn = null;
		int retryCount = 0;
		long totalBytesWritten = 0; // over all attempts, so a resumed download counts what came before

		try {
			while (retryCount < MAX_RETRIES) {
				try {
					conn = (HttpURLConnection) new URL(fileURL).openConnection();
					
					if (retryCount > 0) { // set range header if bytes were already downloaded
						bytesDownloaded = totalBytesWritten; // resume after the last written byte, not after bytes lost in the buffer
						StringBuilder sb = new StringBuilder();
						sb.append("bytes=");
						sb.append(bytesDownloaded);
						sb.append("-");
						sb.append(fileSize);
						conn.setRequestProperty("Range", sb.toString());						
						
						try {
							if (outputStream != null){
								outputStream.close();
							}
						} catch(IOException io){
							// ignore
						}
						// append to existing bytes
						outputStream = new BufferedOutputStream(new FileOutputStream(this.completeLocalPath, true)); 
					} else { // overwrite any existing bytes here
						outputStream = new BufferedOutputStream(new FileOutputStream(this.completeLocalPath, false));
					}
					
					conn.setReadTimeout(READ_TIMEOUT);
					
					try {
						if (isConn != null){
							isConn.close();
						}
					} catch(IOException io){
						// ignore
					}
					isConn = conn.getInputStream();
					
					try {
						// get length of content in bytes on the first attempt
						if (retryCount == 0) {
							fileSize = Long.parseLong(conn.getHeaderField("Content-Length")); 
						}
					} catch (NumberFormatException nfe) {
						if (downloadListener != null) {
							downloadListener.notifyDownloadException(new Exception(
									"Unable to determine Content-Length for download, using 0."));
						}
						fileSize = 0;
					}
					
					byte[] resultBuff = new byte[MAX_BUFFER_SIZE];	
					int lastPercent = 0;
					
					if (downloadListener != null) {
						downloadListener.updateDownloadProgress(lastPercent);
					}

					int offset = 0; // bytes collected in the buffer so far
					int bytesRead;  // bytes that will be written
					while ((bytesRead = isConn.read(resultBuff, offset, (MAX_BUFFER_SIZE - offset))) >= 0) {
						bytesDownloaded += bytesRead;
						offset += bytesRead;

						// keep filling the buffer until it is full or the whole content has arrived
						if (offset < MAX_BUFFER_SIZE && bytesDownloaded < fileSize) {
							continue;
						}

						if (skeySpec != null) { // decrypt encrypted file
							ByteArrayInputStream bais = new ByteArrayInputStream(resultBuff);
							byte[] decryptionBuff = new byte[MAX_BUFFER_SIZE];
							int decryptOffset = 0;  // bytes that will be decrypted
							int bytesReadThisRound = 0;
							
							while (decryptOffset < MAX_BUFFER_SIZE && offset > decryptOffset) {
								if (offset == MAX_BUFFER_SIZE) {
									bytesReadThisRound = bais.read(decryptionBuff, decryptOffset, (MAX_BUFFER_SIZE - decryptOffset));									
								} else {
									bytesReadThisRound = bais.read(decryptionBuff, decryptOffset, (offset - decryptOffset));
								}

								if (bytesReadThisRound >= 0) {
									decryptOffset += bytesReadThisRound;
								} else {
									break;
								}
							}
							
							// a full buffer is an inner block without padding, a partial one is the last block
							if (decryptOffset == MAX_BUFFER_SIZE) {
								resultBuff = (new AES()).Decrypt("AES/CBC/NoPadding", skeySpec,	decryptionBuff, decryptOffset, initialVector);
							} else {
								resultBuff = (new AES()).Decrypt("AES/CBC/PKCS5Padding", skeySpec, decryptionBuff, decryptOffset, initialVector);
							}
							bytesRead = resultBuff.length;
						} else {
							// write everything collected in the buffer, not only the last read
							if (offset > bytesRead){
								bytesRead = offset;
							}
						}					
						
						offset = 0;

						try {
							if (isDownloadCancelled == true) {
								outputStream.close();
								File completeLocalFile = new File(completeLocalPath); // delete partially downloaded file
								if (completeLocalFile.exists()) {
									completeLocalFile.delete();
								}

								if (downloadListener != null) {
									downloadListener.notifyDownloadCancelled();
								}

								return;
							} else {
								if (fileSize > 0 && bytesDownloaded > fileSize)
									throw new DownloadOutOfRangeException("Bytes read more than Content-Length.");

								outputStream.write(resultBuff, 0, bytesRead);
								resultBuff = new byte[MAX_BUFFER_SIZE];
								totalBytesWritten += bytesRead;
								retryCount = 0; // success mark retry at 0
							}
						} catch (IOException e) {
							if (downloadListener != null) {
								downloadListener.notifyDownloadException(e);
							}
							throw e;
						}						

						if (downloadListener != null) {
							if (getPercentageDownloaded() > lastPercent) { // only when percent changed
								lastPercent = getPercentageDownloaded();
								downloadListener.updateDownloadProgress(lastPercent);
							}
						}
					}
				} catch (java.net.SocketTimeoutException socketTimeoutException) {
					++retryCount;
					++retryCount; // force it to be more aggressive for timeouts
					if (retryCount > MAX_RETRIES) {
						throw new RetryException(socketTimeoutException); 
					} else {				
						Thread.sleep(this.RETRY_WAIT_SOCKET_READ_TIMEOUT); // sleep then retry
					}
					continue;
				} catch (java.net.SocketException socketException) { // indicates failure
					++retryCount;
					try {
						String range = conn.getHeaderField("Content-Range");
						if (range != null) {
							range = range.substring(range.lastIndexOf("/")+1); // a total size of 0 means the file was already received
							if (range.equals("0")){
								break;
							}
						}
					} catch(Exception ec){
						//ignore
					}				
					++retryCount; // force more aggressive retry on complete failures
					if (retryCount > MAX_RETRIES) {
						throw new RetryException(socketException); 
					} else {
						Thread.sleep(this.RETRY_WAIT_SOCKET_FAILURE); // wait then retry
					}
					continue;
				}

				if (totalBytesWritten < fileSize && skeySpec == null) {
					throw new DownloadOutOfRangeException("Bytes read less than Content-Length.");
				}
				
				if (downloadListener != null) {
					downloadListener.notifyDownloadComplete();
				}

				break; // success, exit loop
			}
		} catch (Exception e) {
			File completeLocalFile = new File(completeLocalPath); // delete partially downloaded file
			if (completeLocalFile.exists()) {
				completeLocalFile.delete();
			}
			
			if (downloadListener != null) {
				downloadListener.notifyDownloadException(e);
			}
			if (this.threadedDownload == false){ // bubble up to calling app
				throw new Exception("Error downloading file.", e);				
			}
		} finally {
			try {if (isConn != null) isConn.close();} catch (IOException e){}
			try {if (outputStream != null) outputStream.close();} catch (IOException e){}
			isDownloadInProgress = false;
		}
	}


	/**
	 * Downloads a file at the HTTP URL to the given local path
	 * */
	public void downloadFile(String fileURL, String localPath, FileTransferListener downloadListener, boolean threadedDownload) throws IOException, VelnemexException, SDKException, Exception{
		downloadFile(fileURL, localPath, downloadListener, threadedDownload, null, null);
	}

	/**
	 * Downloads a file at the HTTP URL to the given local path that was encrypted with AES
	 * */
	public void downloadFile(String fileURL, String localPath, FileTransferListener downloadListener, boolean threadedDownload, SecretKeySpec skeySpec)  throws IOException, VelnemexException, SDKException, Exception{
		downloadFile(fileURL, localPath, downloadListener, threadedDownload, skeySpec, null);
	}

	/**
	 * Downloads a file at the HTTP URL to the given local path that was encrypted with AES in CBC mode
	 * using the given key and initial vector
	 * */
	public void downloadFile(String fileURL, String completeLocalPath, FileTransferListener downloadListener, boolean threadedDownload, SecretKeySpec skeySpec, IvParameterSpec initialVector)  throws IOException, VelnemexException, SDKException, Exception{
		if (isDownloadInProgress) {
			throw new SDKException("A download is already in progress.");
		}

		isDownloadInProgress = true; 
		isDownloadCancelled = false;

		this.skeySpec = skeySpec;
		this.initialVector = initialVector;

		this.downloadListener = downloadListener;
		this.completeLocalPath = completeLocalPath;
		this.fileURL = fileURL;
		this.threadedDownload = threadedDownload;
		if (threadedDownload) { 
			if (getState() == State.NEW) { super.start(); } else { new Thread(this).start(); } // run download from run; a thread starts only once
		} else {
			download(); // run download inline
		}
	}

	private static final int MAX_BUFFER_SIZE = 1048576; // 1mb max size

}
