package com.elrerel.defaultClasses;

import android.database.Cursor;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the objects of one data class in memory, keyed by id, loads them from the database, merges
 * the server responses into them and reports the results to the UI.
 */
public abstract class BaseHandler {
	/**
	 * Changes of the map are made while holding syncObjectObjects, so subclasses that iterate it
	 * under that lock see a stable map. The map itself may also be read without the lock.
	 */
	protected Map<Integer, BaseObject> objects = new ConcurrentHashMap<>();
	protected final Object syncObjectObjects = new Object();
	protected CallCollectorListener callCollectorListener;
	/** Parent id (kindid) of the objects, for handlers that keep the objects of one parent. */
	protected int parentId;

	private Class<? extends BaseObject> objectClass;
	/**
	 * parseJSONObject reads the id of incoming JSON under this key, so it must match the server
	 * field name.
	 */
	private String nameOfTheMainIDFieldOfTheClass = "veldid";
	/**
	 * Copy-on-write lists, so listeners can be added or removed while a notification loop runs.
	 */
	private final List<HandlerListener> handlerListeners = new CopyOnWriteArrayList<>();
	private final List<BaseHandlerDataChangedListener> dataChangedListeners = new CopyOnWriteArrayList<>();

	public BaseHandler() {
		setup();
	}

	/**
	 * Loads every stored object of the class.
	 */
	public BaseHandler(Class<? extends BaseObject> objectClass, String nameOfTheMainIDFieldOfTheClass) {
		this();
		// Runs inside the base constructor, before the field initializers of the subclass, so
		// loading may rely only on the fields of this class.
		loadFromDatabase(objectClass, nameOfTheMainIDFieldOfTheClass);
	}

	public BaseHandler(Class<? extends BaseObject> objectClass, String nameOfTheMainIDFieldOfTheClass, String where) {
		this();
		loadFromDatabase(objectClass, nameOfTheMainIDFieldOfTheClass, where);
	}

	/**
	 * Runs from the constructor, before the constructor of the subclass.
	 */
	protected void setup() {
		setCallCollectorListener();
	}

	/**
	 * Registers callCollectorListener. Subclasses assign it first and then call this.
	 */
	protected void setCallCollectorListener() {
		// From the base constructor the field is still null unless an overridden setup assigned
		// it, so nothing is registered there.
		if (callCollectorListener != null) {
			CallCollector.addCallCollectorListener(callCollectorListener);
		}
	}

	protected void loadFromDatabase(Class<? extends BaseObject> objectClass, String nameOfTheMainIDFieldOfTheClass) {
		loadFromDatabase(objectClass, nameOfTheMainIDFieldOfTheClass, "");
	}

	/**
	 * Creates an object through the (Cursor, String) constructor of the class for every row of its
	 * table. where is appended as is and starts with " WHERE".
	 */
	protected void loadFromDatabase(Class<? extends BaseObject> objectClass, String nameOfTheMainIDFieldOfTheClass, String where) {
		this.objectClass = objectClass;
		this.nameOfTheMainIDFieldOfTheClass = nameOfTheMainIDFieldOfTheClass;

		// Paired with the false in finally, which also runs when the class has no matching
		// constructor.
		BaseModel.setDatabaseStillNeeded(true);
		Cursor cursor = null;
		try {
			// Looked up before the query, so a class without a public (Cursor, String) constructor
			// fails without opening a cursor.
			Constructor<? extends BaseObject> constructor = objectClass.getConstructor(Cursor.class, String.class);
			cursor = BaseModel.executeQuery("SELECT * FROM " + objectClass.getSimpleName() + where);
			// The cursor is already on its first row.
			if (cursor != null && cursor.getCount() > 0) {
				do {
					BaseObject object = constructor.newInstance(cursor, nameOfTheMainIDFieldOfTheClass);
					synchronized (syncObjectObjects) {
						// A row whose id is already loaded replaces the earlier object.
						objects.put(object.getID(), object);
					}
				} while (cursor.moveToNext());
			}
		} catch (ReflectiveOperationException e) {
			// A failing row stops the loading; the objects read before it stay loaded.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			BaseModel.setDatabaseStillNeeded(false);
		}
	}

	public BaseObject getObjectByID(int id) {
		return objects.get(id);
	}

	/**
	 * Adds the object and saves it.
	 */
	public void addObject(BaseObject object) {
		addObject(object, true);
	}

	public void addObject(BaseObject object, boolean save) {
		if (object == null) {
			return;
		}
		synchronized (syncObjectObjects) {
			// Replaces any object with the same id, so getID must already give the final id here.
			objects.put(object.getID(), object);
		}
		if (save) {
			object.saveDataToDatabase();
		}
	}

	/**
	 * Removes the object from memory and from the database, together with its children and files.
	 */
	public void removeObjectByID(int id) {
		BaseObject object;
		synchronized (syncObjectObjects) {
			// Removed under the lock but cleaned up outside it, so the database and listener calls
			// never run while syncObjectObjects is held.
			object = objects.remove(id);
		}
		if (object != null) {
			object.objectIsBeingRemoved(true);
			object.removeFromDatabase();
			notifyDatasetHasChanged();
		}
	}

	/**
	 * Removes every object but id 0, the local object the server does not know (the Menu icon),
	 * which removeObjectsWhereIDsNotInProvidedArray keeps too.
	 */
	public void removeAllObjects() {
		List<BaseObject> removed;
		synchronized (syncObjectObjects) {
			removed = new ArrayList<>(objects.values());
			// When there is no id 0, get gives null and the list stays unchanged.
			removed.remove(objects.get(0));
			// retainAll on the key set removes the entries from the map itself.
			objects.keySet().retainAll(List.of(0));
		}
		for (BaseObject object : removed) {
			object.objectIsBeingRemoved(true);
			object.removeFromDatabase();
		}
		// The listeners are told even when nothing was removed.
		notifyDatasetHasChanged();
	}

	/**
	 * Removes the objects whose id the server no longer lists. An empty list means none is valid.
	 * With a parentId only objects of that parent are checked, and id 0 (a local object the server
	 * does not know, such as the Menu icon) is always kept.
	 */
	public void removeObjectsWhereIDsNotInProvidedArray(JSONArray validIDs) {
		if (validIDs == null) {
			return;
		}
		List<Integer> valid = new ArrayList<>();
		int length = validIDs.length();
		for (int i = 0; i < length; i++) {
			// Entries that are not numbers become 0, which changes nothing because id 0 is never
			// removed.
			valid.add(JSON.getIntFromJSONArray(validIDs, i));
		}
		List<Integer> toRemove = new ArrayList<>();
		// Ids are collected first and removed afterwards, so the map is not changed while it is
		// iterated.
		for (BaseObject object : objects.values()) {
			int id = object.getID();
			// e.g. with parentId 5, an object with kindid 7 is kept even when its id is not
			// listed.
			if (id != 0 && !valid.contains(id) && (parentId == 0 || object.getKindid() == parentId)) {
				toRemove.add(id);
			}
		}
		for (Integer id : toRemove) {
			// Each removal notifies the listeners on its own, so removing three objects gives
			// three notifications.
			removeObjectByID(id);
		}
	}

	public int getNumberOfObject() {
		return objects.size();
	}

	/**
	 * The highest epoch of the objects, 0 without objects. The server returns only what changed
	 * after it.
	 */
	public int getHighestEpoch() {
		int highest = 0;
		for (BaseObject object : objects.values()) {
			// e.g. epochs 100, 250 and 0 give 250.
			highest = Math.max(highest, object.getEpoch());
		}
		return highest;
	}

	public HashMap<String, Object> getActionDataWithOnlyEpoch() {
		HashMap<String, Object> data = new HashMap<>(1);
		data.put("epoch", getHighestEpoch());
		return data;
	}

	public List<BaseObject> getAllObjects() {
		// Always a new list, so the caller may change it without touching objects.
		return getAllObjectsCloned();
	}

	public List<BaseObject> getAllObjectsCloned() {
		synchronized (syncObjectObjects) {
			return new ArrayList<>(objects.values());
		}
	}

	public List<BaseObject> getAllObjectsSorted() {
		List<BaseObject> list = getAllObjectsCloned();
		// Uses compareTo of the objects: by default the newest epoch first, then the highest id.
		Collections.sort(list);
		return list;
	}

	/**
	 * A new sorted list that the caller may change.
	 */
	public List<BaseObject> getAllObjectsSortedCloned() {
		return getAllObjectsSorted();
	}

	/**
	 * Runs the retention check of every object. The flag has no effect; the check always runs right
	 * away on the calling thread.
	 */
	public void removeFilesThatHitTheRetentionLimit(boolean flag) {
		removeFilesThatHitTheRetentionLimit(flag, getAllObjectsCloned());
	}

	public void removeFilesThatHitTheRetentionLimit(boolean flag, boolean secondFlag) {
		removeFilesThatHitTheRetentionLimit(flag, getAllObjectsCloned());
	}

	public void removeFilesThatHitTheRetentionLimit(boolean flag, List<BaseObject> objectsToCheck) {
		if (objectsToCheck == null) {
			return;
		}
		for (BaseObject object : objectsToCheck) {
			// Runs on the copy, so an object removed in the meantime can still be checked.
			object.removeFilesThatHitTheRetentionLimit();
		}
	}

	/**
	 * Adds or updates every object of the array data[key] and then removes the objects that are not
	 * in data["valideids"], when the response has that list.
	 */
	public void parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(JSONObject data, String key, Class<? extends BaseObject> objectClass) {
		parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(data, key, objectClass, true);
	}

	/**
	 * Like the method above; with removeInvalid false the valideids are ignored, for responses that
	 * only hold part of the objects.
	 */
	public void parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(JSONObject data, String key, Class<? extends BaseObject> objectClass,
			boolean removeInvalid) {
		JSONArray array = JSON.getJSONArrayFromData(data, key);
		int length = array.length();
		for (int i = 0; i < length; i++) {
			// Elements that are not objects become null and are skipped by parseJSONObject.
			parseJSONObject(JSON.getJSONObjectFromJSONArray(array, i), objectClass);
		}
		// Without the key nothing is removed; an empty list removes every object but id 0, within
		// the parent when parentId is set.
		if (removeInvalid && JSON.hasKey(data, "valideids")) {
			removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(data, "valideids"));
		}
	}

	public void parseJSONResponceForDatabaseAndObjectMetJSONObjectInActionData(JSONObject data, String key, Class<? extends BaseObject> objectClass) {
		parseJSONObject(JSON.getJSONObjectFromData(data, key), objectClass);
	}

	/**
	 * Updates and saves the object with the same id, or creates it through the (JSONObject)
	 * constructor of the class and adds it.
	 */
	private void parseJSONObject(JSONObject jsonObject, Class<? extends BaseObject> objectClass) {
		if (jsonObject == null) {
			return;
		}
		// An id missing from the JSON reads as 0, so such data updates the object with id 0 when
		// there is one.
		BaseObject object = getObjectByID(JSON.getIntFromJSONObject(jsonObject, nameOfTheMainIDFieldOfTheClass));
		if (object != null) {
			object.updateObjectWithJSONObject(jsonObject);
			// The update alone changes only memory; the save queues the row.
			object.saveDataToDatabase();
		} else {
			try {
				// When the constructor already saved, the save in addObject queues an update,
				// because databaseAction is no longer empty.
				addObject(objectClass.getConstructor(JSONObject.class).newInstance(jsonObject));
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
	}

	protected boolean isNotificationOK(String status) {
		// Only the exact lower-case "ok" counts as success; null is a failure.
		return "ok".equals(status);
	}

	protected void handleActionDefaultWay(String action, String status) {
		handleActionDefaultWay(action, status, null);
	}

	protected void handleActionDefaultWay(String action, String status, Object data) {
		if (isNotificationOK(status)) {
			actionCompletedSuccesfully(action, status, data);
		} else {
			actionCompletedFailure(action, status);
		}
	}

	protected void actionCompletedSuccesfully(String action, String status) {
		actionCompletedSuccesfully(action, status, null);
	}

	/**
	 * Refreshes the data listeners and then reports the success to the handler listeners.
	 */
	protected void actionCompletedSuccesfully(String action, String status, Object data) {
		notifyDatasetHasChanged();
		for (HandlerListener listener : handlerListeners) {
			listener.onActionCompleted(action, status, true, data);
		}
	}

	protected void actionCompletedFailure(String action, String status) {
		for (HandlerListener listener : handlerListeners) {
			listener.onActionCompleted(action, status, false, null);
		}
	}

	protected void actionnoInternetConnection(String action) {
		for (HandlerListener listener : handlerListeners) {
			listener.noInternetConnection(action);
		}
	}

	/**
	 * Makes sure the responses reach this handler and then queues the call.
	 */
	protected void startCall(Runnable call) {
		// Registered before every call, so a handler whose listener was removed by
		// instanceWillBeTerminated gets responses again.
		if (callCollectorListener != null) {
			CallCollector.addCallCollectorListener(callCollectorListener);
		}
		// Runs on the calling thread.
		call.run();
	}

	/**
	 * Adds a listener; several can be registered.
	 */
	public void setHandlerListener(HandlerListener listener) {
		// contains uses equals, so the same listener is never added twice.
		if (listener != null && !handlerListeners.contains(listener)) {
			handlerListeners.add(listener);
		}
	}

	public void removeHandlerListener(HandlerListener listener) {
		handlerListeners.remove(listener);
	}

	/**
	 * Adds a listener; several can be registered.
	 */
	public void setBaseHandlerDataChangedListener(BaseHandlerDataChangedListener listener) {
		if (listener != null && !dataChangedListeners.contains(listener)) {
			dataChangedListeners.add(listener);
		}
	}

	public void removeBaseHandlerDataChangedListener(BaseHandlerDataChangedListener listener) {
		dataChangedListeners.remove(listener);
	}

	/**
	 * Every listener gets its own new list, because listeners keep and change the list they get.
	 */
	protected void notifyDatasetHasChanged() {
		for (BaseHandlerDataChangedListener listener : dataChangedListeners) {
			listener.objectArrayHasChanged(getAllObjectsSortedCloned());
		}
	}

	/**
	 * Loads an older page; data is what the "load more" item carries.
	 */
	public void loadMoreData(Object data) {
	}

	/**
	 * Called when the app closes: the handler stops receiving responses and drops its listeners.
	 */
	public void instanceWillBeTerminated() {
		if (callCollectorListener != null) {
			CallCollector.removeCallCollectorListener(callCollectorListener);
		}
		handlerListeners.clear();
		dataChangedListeners.clear();
	}
}
