package com.elrerel.listeners;

import com.elrerel.upload.Upload;

public interface UploadListener
{
	void fileRegisterdToBeUploaded(Upload upload);

	void uploadAboutToBegin(Upload upload, int totalBytes);

	void uploadProgress(Upload upload, int progress);

	void uploadSuccesful(Upload upload);

	/**
	 * progress is a percentage from 0 to 100, from Upload.getProgress.
	 */
	void uploadFailure(Upload upload, float progress);
}
