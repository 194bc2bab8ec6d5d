/*
 * Holds one key/value pair (sleutel, waarde) belonging to a school account, loaded from JSON by
 * reflection over the fields of this class and its direct superclass. Both the JSON and the cursor
 * constructors also accept a custom id field name in place of veldid.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ScholenAccountsValues extends BaseObject
{
	private String sleutel;
	private String waarde;

	/**
	 * Method cache shared by all instances of this class.
	 */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(36);

    public ScholenAccountsValues()
    {
        super("veldid");
    }

    public ScholenAccountsValues(JSONObject json)
    {
        super(json, "veldid");
    }
    public ScholenAccountsValues(JSONObject json, String idVeldName)
    {
        super(json, idVeldName);
    }

    public ScholenAccountsValues(android.database.Cursor cursor)
    {
        super(cursor, "veldid");
    }
    public ScholenAccountsValues(android.database.Cursor cursor, String idVeldName)
    {
        super(cursor, idVeldName);
    }

	//region GET
	public String getSleutel() {
		return sleutel;
	}
	public String getWaarde() {
		return waarde;
	}
	//endregion

	//region SET
	public void setSleutel(String sleutel) {
		this.sleutel = sleutel;
	}
	public void setWaarde(String waarde) {
		this.waarde = waarde;
	}
	//endregion

    @Override
    protected void loadDataWithJSONObject(JSONObject json) {
		// Each declared field, the static methodCache included, is handed to
		// setValueInFieldFromJSONObject. The superclass's fields need the second loop because
		// getDeclaredFields leaves them out.
		for (Field field : getClass().getDeclaredFields())
		{
			setValueInFieldFromJSONObject(json, field);
		}
		for (Field field : getClass().getSuperclass().getDeclaredFields())
		{
			setValueInFieldFromJSONObject(json, field);
		}
        super.loadDataWithJSONObject(json);
    }

	@Override
	protected void addMethodToCache(String methodName, Method method)
	{
		if (methodCache != null)
			methodCache.put(methodName, method);
	}

	@Override
	protected Method getMethodViaCache(String methodName)
	{
		if (methodCache != null)
			return methodCache.get(methodName);
		else
			return null;
	}
}
