package com.elrerel.upload;

import com.elrerel.listeners.UploadListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends uploads one after the other on a background thread, so chat messages keep their order.
 * The listeners are called on that thread.
 */
public class UploadHandler {

	private static final CopyOnWriteArrayList<UploadListener> listeners = new CopyOnWriteArrayList<>();
	private static ExecutorService executor;

	public static void addUploadListener(UploadListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public static void removeUploadListener(UploadListener listener) {
		listeners.remove(listener);
	}

	public static synchronized void uploadFile(final Upload upload) {
		if (upload == null) {
			return;
		}
		// Listeners hear of the upload right away, though it may wait behind others.
		for (UploadListener listener : listeners) {
			listener.fileRegisterdToBeUploaded(upload);
		}
		if (executor == null) {
			// One thread, so uploads are sent in the order they were queued.
			executor = Executors.newSingleThreadExecutor();
		}
		// The runnable registers itself for OAuth, so it is made only when its turn comes
		executor.execute(() -> new UploadRunnable(upload).run());
	}

	/**
	 * Drops the queued uploads.
	 */
	public static synchronized void onAppClose() {
		if (executor != null) {
			// Interrupts the running upload and drops the queued ones; a later uploadFile starts a
			// new executor.
			executor.shutdownNow();
			executor = null;
		}
	}

	static void broadcastUploadListenerTotalUploadSize(Upload upload, int totalBytes) {
		for (UploadListener listener : listeners) {
			listener.uploadAboutToBegin(upload, totalBytes);
		}
	}

	static void broadcastUploadListenerProgress(Upload upload, int bytes) {
		for (UploadListener listener : listeners) {
			listener.uploadProgress(upload, bytes);
		}
	}

	static void broadcastUploadListenerStatus(Upload upload) {
		for (UploadListener listener : listeners) {
			// Failure listeners get the percentage sent, not a byte count.
			if (upload.isSuccessful()) {
				listener.uploadSuccesful(upload);
			} else {
				listener.uploadFailure(upload, upload.getProgress());
			}
		}
	}
}
