package com.elrerel.callCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One batch of queued actions that is sent in a single request, with or without OAuth.
 */
public class ActionObject {
    /**
     * Keyed by name; each entry holds one map per queued call, and such a map may be null.
     */
    private final Map<String, ArrayList<HashMap<String, Object>>> callCollection;
    private final boolean useingOAuth;

    /**
     * The map is kept as given; CallCollectorRunnable passes a copy that nothing else holds.
     */
    public ActionObject(Map<String, ArrayList<HashMap<String, Object>>> callCollection, boolean useingOAuth) {
        this.callCollection = callCollection;
        this.useingOAuth = useingOAuth;
    }

    public Map<String, ArrayList<HashMap<String, Object>>> getCallCollection() {
        return callCollection;
    }

    public boolean isUseingOAuth() {
        return useingOAuth;
    }
}
