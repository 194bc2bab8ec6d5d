package com.elrerel.defaultClasses;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elrerel.callCollector.JSON;
import com.elrerel.download.Download;
import com.elrerel.upload.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Base of every data class. Each object is one row of the table named after its class: the columns
 * are the non-static, non-transient fields of the class and of this class (veldid, kindid, epoch),
 * and Database reads them through the getters ("get" + field name). The bookkeeping fields here are
 * transient so they never become columns.
 */
public class BaseObject implements Comparable<BaseObject> {
	/**
	 * Values of databaseAction; the empty string means the object was neither loaded from a row
	 * nor queued yet.
	 */
	public static final String DATABASE_ACTION_ADD = "DATABASE_ACTION_ADD";
	public static final String DATABASE_ACTION_UPDATE = "DATABASE_ACTION_UPDATE";
	public static final String DATABASE_ACTION_DELETE = "DATABASE_ACTION_DELETE";

	/**
	 * The method caches of the subclasses are plain HashMaps, while the database worker and the UI
	 * thread both reflect, so every access goes through this lock.
	 */
	private static final Object methodCacheLock = new Object();

	/**
	 * Stored columns; renaming one changes the column name and the getter that Database calls.
	 */
	protected int veldid;
	protected int kindid;
	/** Server change time of the record, in seconds. */
	protected int epoch;

	private transient String nameOfTheMainIDFieldOfTheClass;
	/**
	 * Starting empty lets saveDataToDatabase choose ADD for a new object.
	 */
	private transient String databaseAction = "";

	public BaseObject() {
		this("veldid");
	}

	public BaseObject(String nameOfTheMainIDFieldOfTheClass) {
		this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;
	}

	public BaseObject(Cursor cursor) {
		this(cursor, "veldid");
	}

	/**
	 * Fills the fields from the current row of the cursor; loadFromDatabase of the handlers creates
	 * every stored object this way.
	 */
	public BaseObject(Cursor cursor, String nameOfTheMainIDFieldOfTheClass) {
		this(nameOfTheMainIDFieldOfTheClass);
		loadDataWithCursor(cursor);
	}

	public BaseObject(JSONObject jsonObject) {
		this(jsonObject, "veldid");
	}

	/**
	 * Calls the overridden loadDataWithJSONObject, which in most subclasses also saves the object.
	 */
	public BaseObject(JSONObject jsonObject, String nameOfTheMainIDFieldOfTheClass) {
		this(nameOfTheMainIDFieldOfTheClass);
		if (jsonObject != null) {
			// Runs inside the base constructor: the subclass fields are not initialized yet, and
			// their initializers run afterwards and can overwrite what was loaded.
			loadDataWithJSONObject(jsonObject);
		}
	}

	public BaseObject(Object source, boolean flag) {
		this(source, "veldid", flag);
	}

	/**
	 * Loads from a Cursor or a JSONObject, like the matching constructor. The flag has no effect.
	 */
	public BaseObject(Object source, String nameOfTheMainIDFieldOfTheClass, boolean flag) {
		this(nameOfTheMainIDFieldOfTheClass);
		if (source instanceof Cursor) {
			loadDataWithCursor((Cursor) source);
		} else if (source instanceof JSONObject) {
			loadDataWithJSONObject((JSONObject) source);
		}
	}

	/**
	 * Default order for classes without their own: most recently changed first, then the highest
	 * id first.
	 */
	@Override
	public int compareTo(BaseObject another) {
		if (epoch != another.epoch) {
			// Negative means this object sorts first, e.g. epoch 200 before epoch 100.
			return epoch > another.epoch ? -1 : 1;
		}
		// Arguments are swapped for descending order, e.g. id 9 before id 4.
		return Integer.compare(another.getID(), getID());
	}

	public int getVeldid() {
		return veldid;
	}

	public void setVeldid(int veldid) {
		this.veldid = veldid;
	}

	public int getKindid() {
		return kindid;
	}

	public void setKindid(int kindid) {
		this.kindid = kindid;
	}

	public int getEpoch() {
		return epoch;
	}

	public void setEpoch(int epoch) {
		this.epoch = epoch;
	}

	/**
	 * The value of the main id field, which is veldid for every stored class.
	 */
	public int getID() {
		// veldid is read directly, so the common case needs no reflection.
		if (!"veldid".equals(nameOfTheMainIDFieldOfTheClass)) {
			Object value = getValueFromObjectWithFieldName(nameOfTheMainIDFieldOfTheClass);
			// A missing getter or a value that is not an int falls back to veldid.
			if (value instanceof Integer) {
				return (Integer) value;
			}
		}
		return veldid;
	}

	public Object getObjectID() {
		return Integer.valueOf(getID());
	}

	public String getNameOfTheMainIDFieldOfTheClass() {
		return nameOfTheMainIDFieldOfTheClass;
	}

	public String getDatabaseAction() {
		return databaseAction;
	}

	public String getExtraWhereForSelectQuery() {
		return "";
	}

	/**
	 * Appended right after the id comparison, so a non-empty value must start with a space.
	 */
	public String getExtraWhereForDeleteQuery() {
		return "";
	}

	/**
	 * Calls the getter "get" + field name with the first letter in upper case, e.g. eMail gives
	 * getEMail. Returns null when there is no such getter.
	 */
	public Object getValueFromObjectWithFieldName(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		}
		// getMethod finds only public getters, inherited ones included.
		String methodName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		Method method;
		synchronized (methodCacheLock) {
			method = getMethodViaCache(methodName);
			if (method == null) {
				try {
					method = getClass().getMethod(methodName);
				} catch (NoSuchMethodException e) {
					// A missing getter is not cached, so it is looked up again on every call.
					return null;
				}
				addMethodToCache(methodName, method);
			}
		}
		try {
			// Invoked outside the lock, so a slow getter never blocks the reflection of other
			// threads.
			return method.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queues the object for the database worker, which adds or updates its row.
	 */
	public void saveDataToDatabase() {
		// "" or DELETE gives ADD, so a deleted object that is saved again is added back; ADD or
		// UPDATE gives UPDATE.
		if (databaseAction.isEmpty() || databaseAction.equals(DATABASE_ACTION_DELETE)) {
			databaseAction = DATABASE_ACTION_ADD;
		} else {
			databaseAction = DATABASE_ACTION_UPDATE;
		}
		Database.executeQueryWithObjectInDatabase(this);
	}

	/**
	 * Writes the object right away on the calling thread.
	 */
	public void saveDataToDatabaseForced() {
		databaseAction = DATABASE_ACTION_UPDATE;
		Database.addOrUpdateWithObjectInDatabaseForced(this);
	}

	/**
	 * Queues the deletion of the row. Subclasses remove their files first.
	 */
	public void removeFromDatabase() {
		databaseAction = DATABASE_ACTION_DELETE;
		Database.executeQueryWithObjectInDatabase(this);
	}

	/**
	 * Called by the handler when the object leaves it. With deep set, subclasses also remove their
	 * children and files.
	 */
	public void objectIsBeingRemoved(boolean deep) {
	}

	public void updateObjectWithJSONObject(JSONObject jsonObject) {
		if (jsonObject != null) {
			loadDataWithJSONObject(jsonObject);
		}
	}

	/**
	 * Subclasses fill their fields from the server data here and call this last.
	 */
	protected void loadDataWithJSONObject(JSONObject jsonObject) {
	}

	/**
	 * Sets the field when the JSON has a key with the field's name. Static and transient fields and
	 * types that are not stored are skipped.
	 */
	protected void setValueInFieldFromJSONObject(JSONObject jsonObject, Field field) {
		int modifiers = field.getModifiers();
		String name = field.getName();
		// hasKey also rejects a null jsonObject, so the direct optBoolean and optLong calls below
		// never get null.
		if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !JSON.hasKey(jsonObject, name)) {
			return;
		}
		Class<?> type = field.getType();
		try {
			// Needed for the private and protected fields of the subclasses.
			field.setAccessible(true);
			if (type.equals(Integer.TYPE)) {
				field.setInt(this, JSON.getIntFromJSONObject(jsonObject, name));
			} else if (type.equals(String.class)) {
				field.set(this, JSON.getStringFromJSONObject(jsonObject, name));
			} else if (type.equals(Boolean.TYPE)) {
				// true, 1 or "1" give true; false, 0 and anything else give false.
				field.setBoolean(this, jsonObject.optBoolean(name) || JSON.getIntFromJSONObject(jsonObject, name) != 0);
			} else if (type.equals(Long.TYPE)) {
				// A missing or non-numeric value gives 0.
				field.setLong(this, jsonObject.optLong(name));
			} else if (type.equals(Float.TYPE)) {
				field.setFloat(this, (float) jsonObject.optDouble(name, 0));
			} else if (type.equals(Double.TYPE)) {
				field.setDouble(this, jsonObject.optDouble(name, 0));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every subclass keeps its own static cache; these are only the fallbacks without a cache.
	 */
	protected void addMethodToCache(String key, Method method) {
	}

	protected Method getMethodViaCache(String key) {
		return null;
	}

	/**
	 * File name, without directory, for a downloaded file of this object, e.g. Agenda_12 or
	 * School_172_logo.
	 */
	public String getDefaultFileName() {
		return getDefaultFileName("");
	}

	public String getDefaultFileName(String suffix) {
		return getClass().getSimpleName() + "_" + getID() + suffix;
	}

	/**
	 * Deletes the file and returns the value to store back in the path field: "" once the file is
	 * gone, or the path when it could not be deleted.
	 */
	public String removeFile(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return "";
		}
		BaseModel.removeFile(filePath);
		return new File(filePath).exists() ? filePath : "";
	}

	/**
	 * Removes the local file when the server has a newer version of it (newEpoch above oldEpoch) or
	 * no longer has a file, so it is downloaded again. Returns the value for the path field.
	 */
	public String removeFileWithEpochCheck(int oldEpoch, int newEpoch, String localPath, String onlineName) {
		// e.g. oldEpoch 100 and newEpoch 120 remove the file; equal epochs with an online name
		// keep it.
		if (newEpoch > oldEpoch || onlineName == null || onlineName.isEmpty()) {
			return removeFile(localPath);
		}
		return localPath;
	}

	/**
	 * Subclasses delete their files once the record is 90 days old and call this first.
	 */
	public void removeFilesThatHitTheRetentionLimit() {
	}

	public void handleDownloadedFile(Download download) {
	}

	public void handleUploadedFile(Upload upload) {
	}

	/**
	 * Called before the file of the upload is read, so the object can prepare it.
	 */
	public void processFileBeforeUpload(Upload upload) {
	}

	/**
	 * Scales an image down to at most maxWidth by maxHeight pixels (0 means no limit) and applies
	 * its EXIF rotation. The result is written to targetPath, or over the file of the upload when
	 * targetPath is empty. A file that needs no change is left as it is.
	 */
	protected void processFileBeforeUpload(Upload upload, String sourcePath, String targetPath, int maxWidth, int maxHeight, boolean enlarge) {
		if (sourcePath == null || !new File(sourcePath).isFile()) {
			return;
		}
		File target;
		if (targetPath != null && !targetPath.isEmpty()) {
			target = new File(targetPath);
		} else if (upload != null && upload.getFileToBeUploaded() != null) {
			target = upload.getFileToBeUploaded();
		} else {
			target = new File(sourcePath);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, options);
		// A width or height of 0 or below means the file could not be read as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return;
		}
		int rotation = BaseModel.getRotationFromImage(sourcePath);
		// At 90 or 270 degrees width and height swap, so the limits apply to the image as shown.
		boolean turned = rotation % 180 != 0;
		int width = turned ? options.outHeight : options.outWidth;
		int height = turned ? options.outWidth : options.outHeight;

		// Starts without a limit and each given limit lowers it, e.g. 4000x3000 with maxWidth and
		// maxHeight 1000 gives min(0.25, 0.333) = 0.25.
		float scale = Float.MAX_VALUE;
		if (maxWidth > 0) {
			scale = (float) maxWidth / width;
		}
		if (maxHeight > 0) {
			scale = Math.min(scale, (float) maxHeight / height);
		}
		// No limit, or an enlargement without enlarge, keeps the original size.
		if (scale == Float.MAX_VALUE || (scale > 1f && !enlarge)) {
			scale = 1f;
		}
		// Skipped only when nothing changes and the output would overwrite the source; another
		// target path still gets a newly encoded copy.
		if (scale == 1f && rotation == 0 && target.getAbsolutePath().equals(new File(sourcePath).getAbsolutePath())) {
			return;
		}

		// Decode at the smallest power-of-two reduction that is still at least the target size.
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = 1;
		// e.g. scale 0.25 gives inSampleSize 4; scale 0.3 gives 2, because 4 would shrink the
		// image below the target.
		while (scale * decodeOptions.inSampleSize * 2 <= 1f) {
			decodeOptions.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeFile(sourcePath, decodeOptions);
		if (decoded == null) {
			return;
		}
		int decodedWidth = turned ? decoded.getHeight() : decoded.getWidth();
		// Brings the sampled bitmap to the exact target width as shown, e.g. width 4000 at scale
		// 0.25 with a decoded width of 1000 gives 1.0. Math.max keeps at least one pixel.
		float matrixScale = Math.max(1, Math.round(width * scale)) / (float) decodedWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(matrixScale, matrixScale);
		matrix.postRotate(rotation);
		Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

		// Only a png extension keeps PNG; every other file is written as JPEG at quality 90.
		boolean png = BaseModel.getFileExtension(sourcePath, true).equalsIgnoreCase("png");
		// Written next to the target first, so a failed write never leaves a broken file behind.
		File temp = new File(target.getAbsolutePath() + ".tmp");
		boolean written;
		try (FileOutputStream outputStream = new FileOutputStream(temp)) {
			written = result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}
		// createBitmap can return decoded itself, which must then be recycled only once.
		if (result != decoded) {
			result.recycle();
		}
		decoded.recycle();
		// If the write or the rename fails, the temp file is deleted and the target keeps its old
		// content.
		if (!written || !temp.renameTo(target)) {
			temp.delete();
		}
	}

	/**
	 * Fills the stored fields of the class and of its direct superclass from the columns with the
	 * same name, like Database builds the table.
	 */
	private void loadDataWithCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		// A row from the database already exists, so a later save queues an update instead of an
		// add.
		databaseAction = DATABASE_ACTION_UPDATE;
		setValuesFromCursor(cursor, getClass().getDeclaredFields());
		// Only the class and its direct superclass are read, e.g. veldid, kindid and epoch for a
		// direct subclass of BaseObject.
		if (getClass().getSuperclass() != null) {
			setValuesFromCursor(cursor, getClass().getSuperclass().getDeclaredFields());
		}
	}

	private void setValuesFromCursor(Cursor cursor, Field[] fields) {
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
				continue;
			}
			int index = cursor.getColumnIndex(field.getName());
			// A field without a matching column keeps its current value.
			if (index < 0) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				field.setAccessible(true);
				if (type.equals(Integer.TYPE)) {
					field.setInt(this, cursor.getInt(index));
				} else if (type.equals(String.class)) {
					// A NULL column gives null here, while the JSON path gives "".
					field.set(this, cursor.getString(index));
				} else if (type.equals(Boolean.TYPE)) {
					// Booleans are stored as integers; any value other than 0 is true.
					field.setBoolean(this, cursor.getInt(index) != 0);
				} else if (type.equals(Long.TYPE)) {
					field.setLong(this, cursor.getLong(index));
				} else if (type.equals(Float.TYPE)) {
					field.setFloat(this, cursor.getFloat(index));
				} else if (type.equals(Double.TYPE)) {
					field.setDouble(this, cursor.getDouble(index));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
