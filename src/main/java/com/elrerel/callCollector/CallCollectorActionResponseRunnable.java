package com.elrerel.callCollector;

import com.elrerel.listeners.CallCollectorListener;

import java.util.List;

/**
 * Delivers one action response to a copy of the listeners, on the thread that runs it.
 */
public class CallCollectorActionResponseRunnable implements Runnable {
    private final String actionName, status;
    private final Object data;
    /**
     * Iterated without a lock, so the list must not change while this runs.
     */
    private final List<CallCollectorListener> listeners;

    public CallCollectorActionResponseRunnable(String actionName, String status, Object data, List<CallCollectorListener> listeners) {
        this.actionName = actionName;
        this.status = status;
        this.data = data;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // A listener that throws ends the delivery for every listener after it.
        for (CallCollectorListener listener : listeners) {
            listener.onActionResponse(actionName, status, data);
        }
    }
}
