/*
 * Holds the name parts of a school account and fills them by reflection: loadDataWithJSONObject
 * passes every field declared on this class and on its direct superclass to
 * setValueInFieldFromJSONObject, then hands the JSON to the base class. Each account owns a set of
 * ScholenAccountsValues, reached through a handler keyed by this account's veldid, which
 * objectIsBeingRemoved empties.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ScholenAccounts extends BaseObject
{
	private String achternaam;
	private String naam;
	private String tussenvoegsel;
	private String voornaam;

	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(42);

    public ScholenAccounts()
    {
        super("veldid");
    }

    public ScholenAccounts(JSONObject json)
    {
        super(json, "veldid");
    }

    public ScholenAccounts(android.database.Cursor cursor)
    {
        super(cursor, "veldid");
    }
    public ScholenAccounts(android.database.Cursor cursor, String idVeldName)
    {
        super(cursor, idVeldName);
    }

	@Override
	public void objectIsBeingRemoved(boolean onlyRemovedInDatabase)
	{
		// The account's key/value objects are removed as well only when the removal is limited to
		// the database; otherwise only the base class is told.
		if (onlyRemovedInDatabase)
			Factory.getScholenAccountsValuesHandler(getVeldid()).removeAllObjects();

		super.objectIsBeingRemoved(onlyRemovedInDatabase);
	}

	//region GET
	public String getAchternaam() {
		return achternaam;
	}
	public String getNaam() {
		return naam;
	}
	public String getTussenvoegsel() {
		return tussenvoegsel;
	}
	public String getVoornaam() {
		return voornaam;
	}
	//endregion

	//region SET
	public void setAchternaam(String achternaam) {
		this.achternaam = achternaam;
	}
	public void setNaam(String naam) {
		this.naam = naam;
	}
	public void setTussenvoegsel(String tussenvoegsel) {
		this.tussenvoegsel = tussenvoegsel;
	}
	public void setVoornaam(String voornaam) {
		this.voornaam = voornaam;
	}
	//endregion

    @Override
    protected void loadDataWithJSONObject(JSONObject json) {
		// getDeclaredFields lists only this class's own fields, including the static methodCache,
		// so the second loop is needed for the superclass's fields. Classes further up are not
		// reached. Unlike the hand-written loaders in the other data classes, no
		// saveDataToDatabase call is made here.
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
