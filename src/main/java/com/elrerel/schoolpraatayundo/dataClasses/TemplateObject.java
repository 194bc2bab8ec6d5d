/*
 * Skeleton BaseObject subclass without data fields: its constructors pass BaseObject either the id
 * field name "nameOfTheMainIDFieldOfTheClass" or one given by the caller, the retention override
 * only delegates, and it keeps its own reflection method cache.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class TemplateObject extends BaseObject {

    /**
     * Static, so one map serves every TemplateObject instance and stays separate from other
     * subclasses.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(30);

    public TemplateObject() {
        super("nameOfTheMainIDFieldOfTheClass");
    }

    public TemplateObject(Cursor cursor) {
        super(cursor, "nameOfTheMainIDFieldOfTheClass");
    }

    public TemplateObject(Cursor cursor, String idFieldName) {
        super(cursor, idFieldName);
    }

    public TemplateObject(JSONObject jsonObject) {
        super(jsonObject, "nameOfTheMainIDFieldOfTheClass");
    }

    /**
     * Unlike the other three classes here, offers a JSON constructor that takes an explicit id
     * field name.
     */
    public TemplateObject(JSONObject jsonObject, String idFieldName) {
        super(jsonObject, idFieldName);
    }

    /**
     * Adds no work of its own; a subclass with local files would delete them here after this call.
     */
    public void removeFilesThatHitTheRetentionLimit() {
        super.removeFilesThatHitTheRetentionLimit();
    }

    protected void addMethodToCache(String key, Method method) {
        if (methodCache != null) {
            methodCache.put(key, method);
        }
    }

    protected Method getMethodViaCache(String key) {
        if (methodCache != null) {
            return methodCache.get(key);
        } else {
            return null;
        }
    }

}
