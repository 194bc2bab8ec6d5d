/*
 * Holds one push group: a name, a sort position (volgorde) and the ids of up to three GroepNiveau
 * levels. loadDataWithJSONObject fills the fields from JSON and saves. The level getters turn a
 * level number from 1 to 3 into either the raw id or the GroepNiveau looked up through the handler
 * that Factory returns for this object's kindid. compareTo sorts groups by volgorde, ascending.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushGroepen extends BaseObject
{
	private int volgorde;

	/**
	 * Ids of the GroepNiveau objects for levels 1 to 3, resolved in getGroepNiveau.
	 */
	private int groepsniveau_1;
	private int groepsniveau_2;
	private int groepsniveau_3;

	private String naam;

	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(36);

    public PushGroepen()
    {
        super("veldid");
    }
    /**
     * Creates an object and loads all contents.
     *
     * @param json
     *            Information about the object.
     */
    public PushGroepen(JSONObject json)
    {
        super(json, "veldid");
    }

    /**
     * Creates an object and loads all contents.
     *
     * @param cursor
     *            Information about the object.
     */
    public PushGroepen(android.database.Cursor cursor)
    {
        super(cursor, "veldid");
    }
    public PushGroepen(android.database.Cursor cursor, String idVeldName)
    {
        super(cursor, idVeldName);
    }

	//region SET
	public void setVolgorde(int volgorde) {
		this.volgorde = volgorde;
	}
	public void setGroepsniveau_1(int groepsniveau_1) {
		this.groepsniveau_1 = groepsniveau_1;
	}
	public void setGroepsniveau_2(int groepsniveau_2) {
		this.groepsniveau_2 = groepsniveau_2;
	}
	public void setGroepsniveau_3(int groepsniveau_3) {
		this.groepsniveau_3 = groepsniveau_3;
	}
	public void setNaam(String naam) {
		this.naam = naam;
	}
	//endregion


	//region GET
	public int getVolgorde() {
		return volgorde;
	}
	public int getGroepsniveau_1() {
		return groepsniveau_1;
	}
	public int getGroepsniveau_2() {
		return groepsniveau_2;
	}
	public int getGroepsniveau_3() {
		return groepsniveau_3;
	}
	public String getNaam() {
		return naam;
	}

	/**
	 * Returns "" rather than null when the level is outside 1 to 3 or no GroepNiveau comes back,
	 * so callers can concatenate the result directly.
	 */
	public String getNaamNiveau(int niveau) {
		GroepNiveau groepNiveau = getGroepNiveau(niveau);

		if (groepNiveau != null)
			return groepNiveau.getNaam();

		return "";
	}
	/**
	 * Joins the level name and the group name: a level name "A" and a group name "B" give "A - B",
	 * while an empty level name gives just "B".
	 */
	public String getNaamNiveauAfhankelijk(int niveau) {
		String naam = getNaamNiveau(niveau);

		if (naam != null && !naam.isEmpty())
			naam += " - " + getNaam();
		else
			naam = getNaam();

		return naam;
	}
	/**
	 * The handler is chosen by the inherited kindid and searched by the stored level id. Any level
	 * other than 1, 2 or 3 returns null without a lookup.
	 */
	public GroepNiveau getGroepNiveau(int niveau) {
		switch (niveau) {
			case 1:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_1());
			case 2:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_2());
			case 3:
				return (GroepNiveau) Factory.getGroepNiveauHandler(kindid).getObjectByID(getGroepsniveau_3());
			default:
				return null;
		}
	}
	/**
	 * Same switch as getGroepNiveau but without the lookup; any other level gives 0.
	 */
	public int getNiveauId(int niveau) {
		switch (niveau) {
			case 1:
				return getGroepsniveau_1();
			case 2:
				return getGroepsniveau_2();
			case 3:
				return getGroepsniveau_3();
			default:
				return 0;
		}
	}
	//endregion


	@Override
    protected void loadDataWithJSONObject(JSONObject json) {
        epoch = JSON.getIntFromJSONObject(json, "epoch");
        naam = JSON.getStringFromJSONObject(json, "naam");
        kindid = JSON.getIntFromJSONObject(json, "kindid");
        veldid = JSON.getIntFromJSONObject(json, "veldid");
        volgorde = JSON.getIntFromJSONObject(json, "volgorde");
        groepsniveau_1 = JSON.getIntFromJSONObject(json, "groepsniveau_1");
        groepsniveau_2 = JSON.getIntFromJSONObject(json, "groepsniveau_2");
        groepsniveau_3 = JSON.getIntFromJSONObject(json, "groepsniveau_3");

        // Saving happens after all eight fields are set and before the base class gets the JSON.
        saveDataToDatabase();
        super.loadDataWithJSONObject(json);
    }

    @Override
    public int compareTo(BaseObject o1)
    {
        // Ascending by volgorde: 2 against 5 gives -1, so the group with volgorde 2 comes first.
        // The argument must be a PushGroepen, or the cast throws ClassCastException.
        if (volgorde > ((PushGroepen)o1).getVolgorde()) {
            return 1;
        } else if (volgorde < ((PushGroepen)o1).getVolgorde()) {
            return -1;
        } else {
            return 0;
        }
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
