/*
 * Holds a titel and tekst pair identified by veldid, built from a cursor or a JSON object.
 * loadDataWithJSONObject copies epoch, tekst, titel and veldid from the JSON, saves the record,
 * and only then hands the same JSON to the superclass. There is no image handling, retention
 * override or ordering of its own.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Teksten extends BaseObject {

    /**
     * Static, so one map of reflection Method lookups serves every Teksten instance.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(36);
    private String tekst;
    private String titel;

    public Teksten() {
        super("veldid");
    }

    public Teksten(Cursor cursor) {
        super(cursor, "veldid");
    }

    public Teksten(Cursor cursor, String idFieldName) {
        super(cursor, idFieldName);
    }

    public Teksten(JSONObject jsonObject) {
        super(jsonObject, "veldid");
    }

    public String getTekst() {
        return tekst;
    }

    public String getTitel() {
        return titel;
    }

    public void setTekst(String value) {
        tekst = value;
    }

    public void setTitel(String value) {
        titel = value;
    }

    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
        tekst = JSON.getStringFromJSONObject(jsonObject, "tekst");
        titel = JSON.getStringFromJSONObject(jsonObject, "titel");
        veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");

        // Runs after all four fields are read, so the saved record holds the new values.
        saveDataToDatabase();

        super.loadDataWithJSONObject(jsonObject);
    }

    protected void addMethodToCache(String key, Method method) {
        if (methodCache != null) {
            methodCache.put(key, method);
        }
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    protected Method getMethodViaCache(String key) {
        if (methodCache != null) {
            return methodCache.get(key);
        } else {
            return null;
        }
    }

}
