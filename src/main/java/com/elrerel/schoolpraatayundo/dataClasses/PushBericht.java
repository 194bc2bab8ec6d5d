/*
 * Holds one push message with its text, date, time and the groups it went to, both as a groepen
 * string and a groepids string. loadDataWithJSONObject copies each field from the JSON key of the
 * same lowercase name and sets the inherited epoch, kindid and veldid. It then saves the object
 * and passes the JSON to the base class. Unlike in Nieuws, tijdstip is kept as a String here.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushBericht extends BaseObject
{
	private String bericht;
	private String datum;
	private String groepen;
	private String groepids;
	private String tijdstip;

	/**
	 * Shared by all PushBericht instances; addMethodToCache and getMethodViaCache keep this
	 * class's reflection lookups apart from those of the other data classes.
	 */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(45);

    public PushBericht()
    {
        super("veldid");
    }

    public PushBericht(JSONObject json)
    {
        super(json, "veldid");
    }

    public PushBericht(android.database.Cursor cursor)
    {
        super(cursor, "veldid");
    }
    public PushBericht(Cursor cursor, String idVeldName)
    {
        super(cursor, idVeldName);
    }

    public String getBericht()
    {
        return bericht;
    }
    public String getGroepen()
    {
        return groepen;
    }
	public String getGroepids()
	{
		return groepids;
	}
    public String getDatum()
    {
    	return datum;
    }
    
    public String getTijdstip()
    {
    	return tijdstip;
    }

    public void setBericht(String bericht)
    {
        this.bericht = bericht;
    }

    public void setGroepen(String groepen)
    {
        this.groepen = groepen;
    }

	public void setGroepids(String groepids)
	{
		this.groepids = groepids;
	}

	public void setDatum(String datum)
	{
		this.datum = datum;
	}
	
	public void setTijdstip(String tijdstip)
	{
		this.tijdstip = tijdstip;
	}

    @Override
    protected void loadDataWithJSONObject(JSONObject json) {
        bericht = JSON.getStringFromJSONObject(json, "bericht");
        epoch = JSON.getIntFromJSONObject(json, "epoch");
        groepen = JSON.getStringFromJSONObject(json, "groepen");
        kindid = JSON.getIntFromJSONObject(json, "kindid");
		groepids = JSON.getStringFromJSONObject(json, "groepids");
        datum = JSON.getStringFromJSONObject(json, "datum");
        veldid = JSON.getIntFromJSONObject(json, "veldid");
        tijdstip = JSON.getStringFromJSONObject(json, "tijdstip");
		
		// Saving comes after every field is set, so the stored row holds the values just read.
		saveDataToDatabase();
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
