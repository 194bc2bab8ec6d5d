package com.elrerel.callCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The collector thread: takes the batches flushed by CallCollector and sends each on its own
 * thread. An OAuth batch can wait there for a token refresh that travels in a later no-OAuth
 * batch, so batches must never be sent one after another on this thread.
 */
public class CallCollectorRunnable implements Runnable {
    private final LinkedList<ActionObject> actionObjects = new LinkedList<ActionObject>();
    /**
     * Both are read and written only under the actionObjects lock. stopped is set once, when the
     * loop ends, and never cleared; after that addCall starts batches itself.
     */
    private boolean allowedToRun = true, stopped;

    public CallCollectorRunnable() {
    }

    /**
     * Called by CallCollector while it holds its maps, which it clears right after, so the batch
     * is copied. Never blocks; an empty map is skipped.
     */
    public void addCall(Map<String, ArrayList<HashMap<String, Object>>> calls, boolean useOAuth) {
        if (calls == null || calls.isEmpty()) {
            return;
        }
        // Maps and lists are copied so that clearing the caller's collections cannot change this
        // batch; the values inside each map are shared.
        Map<String, ArrayList<HashMap<String, Object>>> copy = new HashMap<String, ArrayList<HashMap<String, Object>>>(calls.size());
        for (Map.Entry<String, ArrayList<HashMap<String, Object>>> entry : calls.entrySet()) {
            ArrayList<HashMap<String, Object>> inner = new ArrayList<HashMap<String, Object>>(entry.getValue().size());
            for (HashMap<String, Object> extraInformation : entry.getValue()) {
                inner.add(extraInformation != null ? new HashMap<String, Object>(extraInformation) : null);
            }
            copy.put(entry.getKey(), inner);
        }
        ActionObject actionObject = new ActionObject(copy, useOAuth);
        synchronized (actionObjects) {
            if (!stopped) {
                actionObjects.add(actionObject);
                actionObjects.notifyAll();
                return;
            }
        }
        // this thread has already finished; send the batch anyway rather than lose it
        start(actionObject);
    }

    public void setAllowedToRun(boolean allowedToRun) {
        synchronized (actionObjects) {
            this.allowedToRun = allowedToRun;
            actionObjects.notifyAll();
        }
    }

    /**
     * Batches already handed over are still sent after running is no longer allowed; the loop
     * ends once none are left.
     */
    @Override
    public void run() {
        while (true) {
            ActionObject actionObject;
            synchronized (actionObjects) {
                while (actionObjects.isEmpty() && allowedToRun) {
                    try {
                        actionObjects.wait();
                    } catch (InterruptedException e) {
                        // An interrupt counts as a stop request: the queue is still drained, then
                        // the loop ends.
                        allowedToRun = false;
                    }
                }
                // The queue can only be empty here once running is no longer allowed.
                if (actionObjects.isEmpty()) {
                    stopped = true;
                    break;
                }
                actionObject = actionObjects.removeFirst();
            }
            // Started outside the lock, so addCall is never held up by thread creation.
            start(actionObject);
        }
        // Reached only after stopped is set, so no batch can still be queued and left behind.
        CallCollector.threadCleanUp();
    }

    private static void start(final ActionObject actionObject) {
        new Thread(() -> new CallCollectorActionRunnable(actionObject).run(), "callCollectorActionRunnable").start();
    }
}
