package com.elrerel.download;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.listeners.DownloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue of downloads, run on a few background threads. A download whose identifier is already
 * queued or running is skipped. The listeners are called on the download threads.
 */
public class DownloadHandler {

	/**
	 * At most three downloads run at once; later ones wait in the executor queue.
	 */
	private static final int NUMBER_OF_THREADS = 3;

	/**
	 * Copy-on-write so listeners can be added or removed while download threads iterate.
	 */
	private static final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();
	/** Queued and running downloads by identifier. */
	private static final Map<String, Download> downloads = new ConcurrentHashMap<>();
	private static ExecutorService executor;

	public static void addDownloadListener(DownloadListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public static void removeDownloadListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	public static boolean isDownloadInQueueWithDownloadIdentifier(String identifier) {
		return identifier != null && downloads.containsKey(identifier);
	}

	/**
	 * Queues the download unless one with the same identifier is queued or running. Null is
	 * ignored.
	 */
	public static synchronized void downloadFile(final Download download) {
		// putIfAbsent checks and registers in one step, so a duplicate identifier is dropped
		// before any listener hears of it.
		if (download == null || download.getIdentifier() == null || downloads.putIfAbsent(download.getIdentifier(), download) != null) {
			return;
		}
		for (DownloadListener listener : listeners) {
			listener.fileRegisterdToBeDownloaded(download);
		}
		// Created lazily, and again after onAppClose dropped the old pool.
		if (executor == null) {
			executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
		}
		executor.execute(() -> run(download));
	}

	/**
	 * Cancels the queued and running downloads; they report nothing more.
	 */
	public static synchronized void onAppClose() {
		// Emptying the map makes run find its entry gone, so cancelled downloads send no
		// fileDownloaded.
		downloads.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	static void broadcastProgress(Download download, int bytes) {
		for (DownloadListener listener : listeners) {
			listener.downloadProgress(download, bytes);
		}
	}

	private static void run(Download download) {
		// Paired with the false in finally, once per running download.
		BaseModel.setActivityStillNeeded(true);
		try {
			download.start();
			// not cancelled by onAppClose
			if (downloads.get(download.getIdentifier()) == download) {
				broadcastDownloaded(download);
			}
		} finally {
			// Removes only this instance: after onAppClose a new download with the same identifier
			// may already be queued.
			downloads.remove(download.getIdentifier(), download);
			BaseModel.setActivityStillNeeded(false);
		}
	}

	/**
	 * fileDownloaded goes to the listeners in order until one returns true (it handled the file);
	 * then every other listener gets fileDownloadedButAlreadyHandled.
	 */
	private static void broadcastDownloaded(Download download) {
		List<DownloadListener> others = new ArrayList<>();
		boolean handled = false;
		for (DownloadListener listener : listeners) {
			if (!handled && listener.fileDownloaded(download)) {
				handled = true;
			} else {
				others.add(listener);
			}
		}
		if (handled) {
			for (DownloadListener listener : others) {
				listener.fileDownloadedButAlreadyHandled(download);
			}
		}
	}
}
