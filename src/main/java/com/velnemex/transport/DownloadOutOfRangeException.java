/*
 * Checked exception FileDownloader throws when downloaded bytes disagree with Content-Length.
 */
package com.velnemex.transport;

/**
 * Package-private, so only this package's code can throw or catch it by type.
 */
class DownloadOutOfRangeException extends java.lang.Exception{
	public DownloadOutOfRangeException(String msg) {
		super(msg);
	}
}
