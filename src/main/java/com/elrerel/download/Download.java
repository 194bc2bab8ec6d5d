package com.elrerel.download;

import android.content.ContentValues;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file to fetch: either a plain URL (GET) or a server action POSTed to the call collector,
 * whose response body is the file. The file is stored as BaseModel.getAbsolutePath()+"/"+fileName.
 * Two downloads are equal when they have the same identifier.
 */
public class Download {

	/**
	 * Read buffer for copy; each progress event reports at most this many bytes.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Monitor for waitForOAuth and wakeUp; canProceed and wakeUpCalled are only touched while
	 * holding it.
	 */
	private final Object waitObject = new Object();
	private final String fileName;
	/** null for a server action */
	private String url;
	private final String actionName;
	private final HashMap<String, Object> params;
	private final String identifier;
	private final boolean useOAuth;
	private Object instance;

	/**
	 * Volatile: written on the download thread, may be read from other threads through the
	 * getters.
	 */
	private volatile boolean gelukt;
	private volatile int amountDownloadedSoFar;
	private volatile int fileSize;
	private String fileNameAndDirectory = "";

	private boolean canProceed, wakeUpCalled;
	/**
	 * Registered only while start runs; canProceed and shouldStop end the wait in waitForOAuth
	 * with true or false.
	 */
	private final OAuthListener oAuthListener = new OAuthListener() {
		@Override
		public void canProceed() {
			wakeUp(true);
		}

		@Override
		public void shouldStop() {
			wakeUp(false);
		}

		@Override
		public void shouldForceLogout() {
		}
	};

	/**
	 * Plain download of a URL, which is also the identifier.
	 *
	 * @param className class of the owner, only informative
	 */
	public Download(String fileName, String className, String url) {
		// The URL doubles as identifier, so two plain downloads of one URL count as one download
		// for the queue.
		this(fileName, className, null, null, url, null, false);
		// Set after this(...) because the general constructor leaves url null, which marks a
		// server action.
		this.url = url;
	}

	/**
	 * Download through the server action actionName with the given fields.
	 *
	 * @param className class of the owner, only informative
	 */
	public Download(String fileName, String className, String actionName, HashMap<String, Object> params, String identifier, Object instance, boolean useOAuth) {
		this.fileName = fileName;
		this.actionName = actionName;
		this.params = params;
		this.identifier = identifier;
		this.instance = instance;
		this.useOAuth = useOAuth;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	/**
	 * @return true when the file has been stored completely
	 */
	public boolean isGelukt() {
		return gelukt;
	}

	/**
	 * @return the absolute path of the stored file, or "" when the download did not succeed
	 */
	public String getFileNameAndDirectory() {
		return fileNameAndDirectory;
	}

	public int getAmountDownloadedSoFar() {
		return amountDownloadedSoFar;
	}

	/**
	 * @return the expected size in bytes, 0 when the server did not send it
	 */
	public int getFileSize() {
		return fileSize;
	}

	@Override
	public boolean equals(Object object) {
		// Matches DownloadHandler, which keys its queue by identifier.
		return object instanceof Download && identifier != null && identifier.equals(((Download) object).identifier);
	}

	@Override
	public int hashCode() {
		return identifier == null ? 0 : identifier.hashCode();
	}

	/**
	 * Fetches the file on the calling (worker) thread. With OAuth it first waits for a valid
	 * access token, and retries when the server answers "nok".
	 */
	void start() {
		// Without OAuth the loop below runs fetch once, since retry only becomes true through
		// waitForOAuth.
		OAuthHandler oAuthHandler = useOAuth ? Factory.getoAuthHandler() : null;
		if (oAuthHandler != null) {
			oAuthHandler.addOAuthListener(oAuthListener);
		}
		try {
			boolean retry = true;
			// An interrupt, for example from shutdownNow in DownloadHandler.onAppClose, also ends
			// the loop.
			while (retry && !Thread.currentThread().isInterrupted()) {
				retry = false;
				// An invalid token means waiting for the OAuthHandler's answer before any request;
				// shouldStop gives up without fetching.
				if (oAuthHandler != null && !oAuthHandler.isAccessTokenValid()) {
					retry = waitForOAuth();
				} else {
					JSONObject response = fetch();
					// The server answers with its JSON envelope instead of the file on errors
					if (response != null && oAuthHandler != null && "nok".equals(response.optString("OAuthStatus"))) {
						oAuthHandler.checkOAuthStatusInResponse(response);
						retry = waitForOAuth();
					}
				}
			}
		} finally {
			// Unregistered in every case, also on exceptions, so the handler holds no listener of
			// a finished download.
			if (oAuthHandler != null) {
				oAuthHandler.removeOAuthListener(oAuthListener);
			}
		}
	}

	/**
	 * One request. Sets gelukt and the path when the file was written.
	 *
	 * @return the response when the server sent JSON instead of a file, else null
	 */
	private JSONObject fetch() {
		// Reset per attempt so a retry counts its progress from zero.
		amountDownloadedSoFar = 0;
		fileSize = 0;
		File target = null, temp = null;
		HttpURLConnection connection = null;
		try {
			target = new File(BaseModel.getAbsolutePath(), fileName);
			// Data goes to a .part file and is renamed only when complete, so target never holds a
			// partly written file.
			temp = new File(target.getPath() + ".part");
			connection = (HttpURLConnection) new URL(url != null ? url : DefaultValues.BASE_URL_CALL_COLLECTOR).openConnection();
			// 15 s to connect, 30 s between reads; on expiry the IOException ends this attempt
			// with gelukt false.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			// Server action: POST the call collector fields form-encoded with a fixed body length.
			if (url == null) {
				byte[] body = getQuery(CallCollector.parseCall(actionName, params)).getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream request = connection.getOutputStream();
				request.write(body);
				request.close();
			}
			// Error status: nothing stored and null returned, so start does not retry.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return null;
			}
			int length = connection.getContentLength();
			// Content-Length is -1 when unknown; then the header below is tried, and 0 still means
			// unknown size.
			if (length <= 0) {
				length = connection.getHeaderFieldInt("FrisBEE-Content-Lengte-Fallback", 0);
			}
			fileSize = length;

			InputStream in = connection.getInputStream();
			String contentType = connection.getContentType();
			// Only server actions can get the JSON envelope; a plain URL serving JSON is stored as
			// a file.
			if (url == null && contentType != null && contentType.contains("json")) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				copy(in, response, false);
				BaseModel.logCallCollector("download " + actionName + ": " + response);
				return new JSONObject(response.toString("UTF-8"));
			}
			OutputStream out = new FileOutputStream(temp);
			try {
				copy(in, out, true);
			} finally {
				out.close();
			}
			// Complete means not interrupted and, with a known size, every byte read; e.g. 5000
			// bytes read for a fileSize of 8000 keeps gelukt false.
			if (!Thread.currentThread().isInterrupted() && (fileSize <= 0 || amountDownloadedSoFar == fileSize)
					&& temp.renameTo(target)) {
				fileNameAndDirectory = target.getAbsolutePath();
				gelukt = true;
			}
		} catch (IOException | JSONException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			// After a successful rename the .part path no longer exists; otherwise this removes
			// the partial data.
			if (temp != null) {
				temp.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private void copy(InputStream in, OutputStream out, boolean reportProgress) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// Stops early on interrupt; the short count then keeps gelukt false.
			while ((read = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
				out.write(buffer, 0, read);
				if (reportProgress) {
					amountDownloadedSoFar += read;
					// Progress events need a known size; amountDownloadedSoFar counts either way.
					if (fileSize > 0) {
						DownloadHandler.broadcastProgress(this, read);
					}
				}
			}
		} finally {
			// The input is closed here, also on failure; the caller closes the output.
			in.close();
		}
	}

	/**
	 * Builds key=value pairs joined by "&", URL-encoded as UTF-8; null or empty contentValues
	 * gives an empty body.
	 */
	private static String getQuery(ContentValues contentValues) throws IOException {
		StringBuilder result = new StringBuilder();
		if (contentValues != null) {
			for (String key : contentValues.keySet()) {
				if (result.length() > 0) {
					result.append("&");
				}
				result.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(contentValues.getAsString(key), "UTF-8"));
			}
		}
		return result.toString();
	}

	/**
	 * Waits for the OAuthHandler; a wake-up that came before the wait is not lost.
	 *
	 * @return true when the download may be tried again
	 */
	private boolean waitForOAuth() {
		synchronized (waitObject) {
			try {
				// A wakeUp that came before this call is used without waiting.
				if (!wakeUpCalled) {
					canProceed = false;
					waitObject.wait();
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the loop in start ends; an interrupt counts as
				// stop.
				Thread.currentThread().interrupt();
				canProceed = false;
			}
			// Cleared so the next wait blocks until a new wakeUp.
			wakeUpCalled = false;
			return canProceed;
		}
	}

	private void wakeUp(boolean proceed) {
		synchronized (waitObject) {
			canProceed = proceed;
			wakeUpCalled = true;
			// notify is enough: only the thread in start waits on this object.
			waitObject.notify();
		}
	}
}
