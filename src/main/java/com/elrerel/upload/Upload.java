package com.elrerel.upload;

import android.content.ContentValues;
import android.util.Base64;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A file sent as a server action: the file goes Base64-encoded into POST field postFieldName,
 * next to the usual call collector fields of actionName. Sent by UploadRunnable.
 */
public class Upload {

	private final String postFieldName;
	private final String actionName;
	private final HashMap<String, Object> extraInformation;
	private final String identifier;
	private final Object instance;
	private final boolean useOAuth;

	private final File fileToBeUploaded;
	/**
	 * Built again by setup for each try; null until setup has run.
	 */
	private ContentValues post;
	private boolean setupSuccesful;
	private volatile boolean successful;
	private volatile int fileSize;
	private volatile int alreadyUploaded;
	private volatile int remainingUploadSize;

	public Upload(String filePath, String postFieldName, String actionName, HashMap<String, Object> extraInformation, String identifier, Object instance, boolean useOAuth) {
		this.postFieldName = postFieldName;
		this.actionName = actionName;
		this.extraInformation = extraInformation;
		this.identifier = identifier;
		this.instance = instance;
		this.useOAuth = useOAuth;
		fileToBeUploaded = new File(filePath);
	}

	/**
	 * Builds the request again from the file; called before every (re)try. The owning object may
	 * prepare the file first (processFileBeforeUpload), e.g. scale an image.
	 */
	public void setup() {
		// Reset so a retry reports progress and outcome from zero.
		alreadyUploaded = 0;
		remainingUploadSize = 0;
		successful = false;
		setupSuccesful = false;
		// Runs before the file is read, so what it writes to the file is what gets sent.
		if (instance instanceof BaseObject) {
			((BaseObject) instance).processFileBeforeUpload(this);
		}
		byte[] data = readFile(fileToBeUploaded);
		post = CallCollector.parseCall(actionName, extraInformation);
		// A missing or unreadable file, or no call fields, leaves setupSuccesful false.
		if (data != null && post != null) {
			// NO_WRAP keeps the value on one line; Base64 grows it by 4/3, e.g. 3000 bytes become
			// 4000 characters.
			post.put(postFieldName, Base64.encodeToString(data, Base64.NO_WRAP));
			setupSuccesful = true;
		}
	}

	private static byte[] readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The whole file is read at once; an OutOfMemoryError is caught and treated as
			// unreadable.
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			return data;
		} catch (IOException | OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isSetupSuccesful() {
		return setupSuccesful;
	}

	public ContentValues getPOST() {
		return post;
	}

	public boolean isUseingOAuth() {
		return useOAuth;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Object getInstance() {
		return instance;
	}

	/**
	 * @return the file that is sent
	 */
	public File getFileToBeUploaded() {
		return fileToBeUploaded;
	}

	/**
	 * @return the size of the whole request in bytes
	 */
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void addAlreadyUploaded(int bytes) {
		alreadyUploaded += bytes;
	}

	/**
	 * @param bytes the bytes of the request not sent when the upload failed
	 */
	public void setRemainingUploadSize(int bytes) {
		remainingUploadSize = bytes;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/**
	 * @return the percentage of the request that was sent
	 */
	float getProgress() {
		// e.g. 2500 of 10000 bytes sent gives 25.0; 0 while the size is unknown.
		return fileSize > 0 ? alreadyUploaded * 100f / fileSize : 0f;
	}
}
