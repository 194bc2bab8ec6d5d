package com.elrerel.listeners;

import com.elrerel.download.Download;

public interface DownloadListener
{
	void fileRegisterdToBeDownloaded(Download download);

	/**
	 * @return true when the listener has handled the downloaded file
	 */
	boolean fileDownloaded(Download download);

	void fileDownloadedButAlreadyHandled(Download download);

	/**
	 * progress is the byte count of one read, not a running total.
	 */
	void downloadProgress(Download download, int progress);
}
