/*
 * Queues named actions and their optional parameter maps in two static maps, one for calls sent
 * with OAuth and one without, and flushes both to a background CallCollectorRunnable. addAction
 * starts that worker thread lazily, stores the entry and calls startCallAction. startCallAction
 * either runs executeCall at once or posts it with a delay, and a smaller later delay can bring a
 * pending flush forward. parseCall turns such a map into form fields for the request: fixed app
 * and device fields, OAuth fields, each action's parameters and a comma-separated "actions" list.
 * Listeners get response and no-connection notifications, each on a new thread. addAction ignores
 * everything until onAppActive has set threadIsAllowedToRun, which starts false.
 */
package com.elrerel.callCollector;

import android.content.ContentValues;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class CallCollector{
    /**
     * Synchronized list; iterating it still needs the list's own lock, which is why
     * noInternetConnection and notifyOnActionResponse hold it.
     */
    private static final List<CallCollectorListener> listeners = Collections.synchronizedList(new ArrayList<CallCollectorListener>());
    /**
     * Maps action name to one parameter map per addAction call, in call order; an entry is null
     * when the action was added without extra information. Holds the actions sent with OAuth.
     */
    private static final Map<String, ArrayList<HashMap<String, Object>>> callCollection = Collections.synchronizedMap(new HashMap<String, ArrayList<HashMap<String, Object>>>());
    /**
     * Same layout as callCollection, for actions added with useOAuth false.
     */
    private static final Map<String, ArrayList<HashMap<String, Object>>> callCollectionNoOauth = Collections.synchronizedMap(new HashMap<String, ArrayList<HashMap<String, Object>>>());
    private static CallCollectorRunnable callCollectorRunnable;
    private static Thread thread;
    /**
     * runnableIsRunning is true while a delayed executeCall is posted and not yet run.
     */
    private static boolean runnableIsRunning = false, threadIsAllowedToRun;
    /**
     * Start time and delay of the pending post, used to work out how much of its wait remains.
     */
    private static long runnableDuration, runnableStartTime;
    /**
     * aantalThreads only makes notification thread names unique; actionsAdded counts entries since
     * the last threshold reset; a threshold of 0 turns the count-based flush off.
     */
    private static int aantalThreads = 0, actionsAdded = 0, executeImmediatlyAfterNumberOfActions = 0;
    /**
     * One shared instance, so removeCallbacks can cancel exactly what postDelayed scheduled.
     */
    private static Runnable runnable = CallCollector::executeCall;

    public CallCollector() {
    }

    /**
     * Overloads without a delay pass executeImmediatly true and flush at once; those with a delay
     * pass false and schedule the flush.
     */
    public static void addAction(String actionName) {
        addAction(actionName, null, 0.0F, true, false);
    }

    public static void addAction(String actionName, boolean useOAuth) {
        addAction(actionName, null, 0.0F, true, useOAuth);
    }

    public static void addAction(String actionName, HashMap<String, Object> extraInformation) {
        addAction(actionName, extraInformation, 0.0F, true, false);
    }

    public static void addAction(String actionName, HashMap<String, Object> extraInformation, boolean useOAuth) {
        addAction(actionName, extraInformation, 0.0F, true, useOAuth);
    }

    public static void addAction(String actionName, float delayTimeInSeconds) {
        addAction(actionName, null, delayTimeInSeconds, false, false);
    }

    public static void addAction(String actionName, float delayTimeInSeconds, boolean useOAuth) {
        addAction(actionName, null, delayTimeInSeconds, false, useOAuth);
    }

    public static void addAction(String actionName, HashMap<String, Object> extraInformation, float delayTimeInSeconds) {
        addAction(actionName, extraInformation, delayTimeInSeconds, false, false);
    }

    public static void addAction(String actionName, HashMap<String, Object> extraInformation, float delayTimeInSeconds, boolean useOAuth) {
        addAction(actionName, extraInformation, delayTimeInSeconds, false, useOAuth);
    }

    /**
     * The contains check keeps a listener from being registered twice and notified twice.
     */
    public static void addCallCollectorListener(CallCollectorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public static void noInternetConnection() {
        synchronized(listeners) {
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
                CallCollectorListener listener = (CallCollectorListener)iterator.next();
                // Each listener runs on its own new thread, so a slow listener neither blocks the
                // caller nor delays the others.
                Runnable runnable = listener::noInternetConnection;
                (new Thread(runnable, "noInternetConnection")).start();
            }

        }
    }

    public static void notifyOnActionResponse(String actionName, String notificationOrErrorName, Object extraData) {
        ArrayList tempListeners;
        synchronized(listeners) {
            // A snapshot copy, so listeners added or removed while the notification thread runs do
            // not affect it.
            tempListeners = new ArrayList(listeners);
        }
        ++aantalThreads;
        (new Thread(new CallCollectorActionResponseRunnable(actionName, notificationOrErrorName, extraData, tempListeners), "notifyOnActionResponse_" + aantalThreads)).start();
    }

    /**
     * Re-enables queuing and tells any existing worker runnable it may run again.
     */
    public static void onAppActive() {
        threadIsAllowedToRun = true;
        if (callCollectorRunnable != null) {
            callCollectorRunnable.setAllowedToRun(true);
        }

    }

    /**
     * Drops queued actions and all listeners; a flush already posted is not cancelled here.
     */
    public static void onAppClosedReleaseAll() {
        cleanCallCollectionMap();
        synchronized(listeners) {
            listeners.clear();
        }

        aantalThreads = 0;
    }

    /**
     * Stops queuing and cancels a pending delayed flush; actions already queued stay in the maps.
     */
    public static void onAppClose() {
        actionsAdded = 0;
        threadIsAllowedToRun = false;
        if (callCollectorRunnable != null) {
            callCollectorRunnable.setAllowedToRun(false);
        }

        BaseModel.removeCallbacks(runnable);
        runnableIsRunning = false;
    }

    /**
     * Wraps one action in a one-entry map, e.g. ("login", {user=x}) becomes {login=[{user=x}]},
     * and reuses the map version.
     */
    public static synchronized ContentValues parseCall(String actionName, HashMap<String, Object> extraInformation) {
        HashMap<String, ArrayList<HashMap<String, Object>>> temp = new HashMap(1);
        ArrayList<HashMap<String, Object>> inner = new ArrayList(1);
        inner.add(extraInformation);
        temp.put(actionName, inner);
        return parseCall(temp);
    }

    /**
     * Returns null for a null map; otherwise the size is only a capacity hint for the
     * ContentValues.
     */
    public static synchronized ContentValues parseCall(Map<String, ArrayList<HashMap<String, Object>>> callCollection) {
        ContentValues contentValues = null;
        if (callCollection != null) {
            contentValues = new ContentValues(10 + callCollection.size());
            StringBuilder acties = new StringBuilder();
            StringBuilder debugMessageBuilder = new StringBuilder();
            contentValues.put("huidigeversie", BaseModel.getStringFromResources(R.string.app_version_number));
            contentValues.put("appOS", "OS_ANDROID");
            contentValues.put("device", BaseModel.getStringFromResources(R.string.deviceType));
            contentValues.put("appnaam", BaseModel.getStringFromResources(R.string.app_name_call_collector));
            contentValues.put("gebruiktHttps", "j");
            debugMessageBuilder.append("huidigeversie:").append(BaseModel.getStringFromResources(R.string.app_version)).append("\n");
            debugMessageBuilder.append("os:").append("OS_ANDROID").append("\n");
            debugMessageBuilder.append("appnaam:").append(BaseModel.getStringFromResources(R.string.app_name_call_collector)).append("\n");
            // OAuth fields go in before the action parameters, so an action parameter with the
            // same key replaces them.
            Factory.getoAuthHandler().addOauthFieldsToCall(contentValues);
            Set actionNames = callCollection.keySet();
            Iterator actionNameIterator = actionNames.iterator();

            while(actionNameIterator.hasNext()) {
                String actionName = (String)actionNameIterator.next();
                debugMessageBuilder.append("getJSONForAction: ").append(actionName).append("\n");
                // Separates names with commas, e.g. keys a and b give "a,b"; the order is the
                // map's iteration order, not the order actions were added.
                if (acties.length() > 0) {
                    acties.append(",");
                }

                acties.append(actionName);
                getJSONForAction(contentValues, actionName, callCollection.get(actionName), debugMessageBuilder);
            }

            contentValues.put("actions", acties.toString());
            BaseModel.logCallCollector(debugMessageBuilder.toString());
        }

        return contentValues;
    }

    /**
     * Removes only the oldest queued entry of the action from each map, e.g. [A, B] becomes [B];
     * the key is dropped once its list is empty.
     */
    public static void removeAction(String actionName) {
        removetAction(actionName, callCollection);
        removetAction(actionName, callCollectionNoOauth);
    }

    private static void removetAction(String actionName, Map<String, ArrayList<HashMap<String, Object>>> tempCallCollection) {
        ArrayList inner;
        if (tempCallCollection != null && tempCallCollection.containsKey(actionName)) {
            inner = (ArrayList)tempCallCollection.get(actionName);
            if (inner.size() > 0) {
                inner.remove(0);
            }

            if (inner.size() == 0) {
                tempCallCollection.remove(actionName);
            }
        }

    }

    public static void removeCallCollectorListener(CallCollectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Resetting actionsAdded makes the threshold count from this call on; startCallAction sets the
     * threshold back to 0 once it fires.
     */
    public static void setExecuteImmediatlyAfterNumberOfActions(int executeImmediatlyAfterNumberOfActions) {
        CallCollector.executeImmediatlyAfterNumberOfActions = executeImmediatlyAfterNumberOfActions;
        actionsAdded = 0;
    }

    public static void startCallAction(boolean executeImmediatly) {
        startCallAction(executeImmediatly, 0);
    }

    /**
     * With thread null again, the next accepted addAction creates and starts a new worker.
     */
    public static void threadCleanUp() {
        callCollectorRunnable = null;
        thread = null;
    }

    /**
     * Ignored when the name is empty or before onAppActive; otherwise the entry is appended to the
     * OAuth or non-OAuth list for that name.
     */
    public static synchronized void addAction(String actionName, HashMap<String, Object> extraInformation, float delayTimeInSeconds, boolean executeImmediatly, boolean useOAuth) {
        if (!actionName.equals("") && threadIsAllowedToRun) {
            if (thread == null) {
                callCollectorRunnable = new CallCollectorRunnable();
                thread = new Thread(callCollectorRunnable, "callCollectorRunnable");
                thread.start();
            }

            ArrayList inner;
            // Both branches lock callCollection, and executeCall takes the same lock first, so
            // adding an action and flushing never interleave.
            synchronized(callCollection) {
                if (useOAuth) {
                    if (!callCollection.containsKey(actionName)) {
                        inner = new ArrayList();
                        inner.add(extraInformation);
                        callCollection.put(actionName, inner);
                        ++actionsAdded;
                    } else {
                        ((ArrayList)callCollection.get(actionName)).add(extraInformation);
                        ++actionsAdded;
                    }
                } else if (!callCollectionNoOauth.containsKey(actionName)) {
                    inner = new ArrayList();
                    inner.add(extraInformation);
                    callCollectionNoOauth.put(actionName, inner);
                    ++actionsAdded;
                } else {
                    ((ArrayList)callCollectionNoOauth.get(actionName)).add(extraInformation);
                    ++actionsAdded;
                }

                // Seconds become milliseconds, e.g. 1.5 gives 1500.
                startCallAction(executeImmediatly, (int)(1000.0F * delayTimeInSeconds));
            }

        }
    }

    private static void cleanCallCollectionMap() {
        synchronized(callCollection) {
            callCollection.clear();
        }

        synchronized(callCollectionNoOauth) {
            callCollectionNoOauth.clear();
        }

    }

    /**
     * Does nothing when no worker runnable exists; otherwise hands over the non-OAuth map, then
     * the OAuth map, and clears both, locking callCollection before callCollectionNoOauth.
     */
    private static void executeCall() {
        if (callCollectorRunnable != null) {
            synchronized(callCollection) {
                synchronized(callCollectionNoOauth) {
                    callCollectorRunnable.addCall(callCollectionNoOauth, false);
                }

                callCollectorRunnable.addCall(callCollection, true);
                reset();
            }
        }

    }

    /**
     * Every entry writes into the one shared ContentValues, each value as a string and null as "",
     * so a key found in several entries keeps the last value: [{id=1}, {id=2}] gives id=2.
     */
    private static synchronized void getJSONForAction(ContentValues contentValues, String actionName, ArrayList<HashMap<String, Object>> actionData, StringBuilder debugMessageBuilder) {
        JSONArray actionArray = new JSONArray();
        int actionDataSize = actionData.size();
        debugMessageBuilder.append("actionData.size(): ").append(actionData.size()).append("\n");

        for(int i = 0; i < actionDataSize; ++i) {
            HashMap<String, Object> hashmapPosition = (HashMap)actionData.get(i);
            // actions added without extra information carry no fields
            if (hashmapPosition == null) {
                continue;
            }
            Set keyset = hashmapPosition.keySet();
            Iterator keyIterator = keyset.iterator();

            while(keyIterator.hasNext()) {
                String str = (String)keyIterator.next();
                Object object = hashmapPosition.get(str);
                if (object != null) {
                    contentValues.put(str, object.toString());
                } else {
                    contentValues.put(str, "");
                }
            }
        }

        debugMessageBuilder.append("Action: ").append(actionName).append("\n");
        System.gc();
    }

    /**
     * Empties both maps and marks that no flush is pending, so the next delayed request posts
     * again.
     */
    private static void reset() {
        cleanCallCollectionMap();
        runnableIsRunning = false;
    }

    /**
     * With a threshold of 3, the third added entry forces an immediate flush and clears the
     * threshold and counter.
     */
    private static void startCallAction(boolean executeImmediatly, int delay) {
        if (executeImmediatlyAfterNumberOfActions != 0 && actionsAdded >= executeImmediatlyAfterNumberOfActions) {
            executeImmediatlyAfterNumberOfActions = 0;
            actionsAdded = 0;
            executeImmediatly = true;
        }

        // The first delayed request posts the flush and records when it started and how long it
        // waits.
        if (!executeImmediatly && !runnableIsRunning) {
            runnableIsRunning = true;
            BaseModel.postDelayed(runnable, delay);
            runnableStartTime = System.currentTimeMillis();
            runnableDuration = (long)delay;
        } else if (executeImmediatly) {
            runnableIsRunning = false;
            BaseModel.removeCallbacks(runnable);
            runnable.run();
        } else if (runnableIsRunning && runnableStartTime + runnableDuration - System.currentTimeMillis() > (long)delay && (long)delay < runnableDuration) {
            // a shorter delay than the remaining wait reschedules the pending call
            BaseModel.removeCallbacks(runnable);
            // E.g. a 5000 ms post made at t=0 and a 2000 ms request at t=1000: 4000 ms remain,
            // which exceeds 2000, and 2000 < 5000, so the flush is reposted for 2000 ms.
            BaseModel.postDelayed(runnable, delay);
        }

    }
}
