/*
 * Represents one menu entry from the server: name, kind, closed value, submenus string, external
 * URL and ordering value. loadDataWithJSONObject fills these fields plus the base epoch, kindid
 * and veldid, saves them, and then passes the JSON to the base class. The kind string drives
 * hasBadge, isChatModule and isBlogModule, and menus sort by volgorde. There is no image or
 * download handling here.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Menu extends BaseObject
{
	/**
	 * Kept as a string as read from JSON, not converted to a boolean.
	 */
	private String afgesloten;
	private String naam;
	private String soort;
	/**
	 * Held as one string; nothing in this class parses it.
	 */
	private String submenus;
	private int volgorde;
	private String externeurl;
	
	public Menu()
	{
		super("veldid");
	}
	
	////////////////////////////////////
	
	public Menu (JSONObject jsonObject)
	{
		super(jsonObject, "veldid");
	}
	
	////////////////////////////////////
	
	public Menu (Cursor cursor)
	{
		super(cursor,"veldid");
	}
	
	////////////////////////////////////
	
	public Menu (Cursor cursor, String externalKeyField)
	{
		super(cursor, externalKeyField);
	}
	
	
	
	
//	GETTER METHODEN
	
	public String getAfgesloten ()
	{
		return afgesloten;
	}
	
	////////////////////////////////////
	
	public String getExterneurl ()
	{
		return externeurl;
	}
	
	////////////////////////////////////
	
	public String getNaam ()
	{
		return naam;
	}
	
	////////////////////////////////////
	
	public String getSoort ()
	{
		return soort;
	}
	
	////////////////////////////////////
	
	public String getSubmenus ()
	{
		return submenus;
	}
	
	////////////////////////////////////
	
	public int getVolgorde ()
	{
		return volgorde;
	}
	
	
	
	public boolean hasBadge ()
	{
		// Exact, case-sensitive match on "Chat", the same test as isChatModule, so chat menus and
		// only chat menus report a badge; a null kind gives false.
		return soort != null && soort.equals("Chat");
	}
	
	////////////////////////////////////
	
	public boolean isBlogModule ()
	{
		// True for exactly three case-sensitive kinds: "Blog", "GroepsBlog" and "AlgemeenBlog";
		// "blog" in lower case or a null kind gives false.
		return soort != null && (soort.equals("Blog") || soort.equals("GroepsBlog") || soort.equals("AlgemeenBlog"));
	}
	
	////////////////////////////////////
	
	public boolean isChatModule ()
	{
		// Null kind gives false.
		return soort != null && soort.equals("Chat");
	}
	
	
	
	
//	SETTER METHODEN
	
	public void setAfgesloten (String afgesloten)
	{
		this.afgesloten = afgesloten;
	}
	
	////////////////////////////////////
	
	public void setExterneurl (String externeurl)
	{
		this.externeurl = externeurl;
	}
	
	////////////////////////////////////
	
	public void setNaam (String naam)
	{
		this.naam = naam;
	}
	
	////////////////////////////////////
	
	public void setSoort (String soort)
	{
		this.soort = soort;
	}
	
	////////////////////////////////////
	
	public void setSubmenus (String submenus)
	{
		this.submenus = submenus;
	}
	
	////////////////////////////////////
	
	public void setVolgorde (int volgorde)
	{
		this.volgorde = volgorde;
	}
	
	
	
	
//	OVERIGE METHODEN
	
	@Override
	protected void loadDataWithJSONObject (JSONObject jsonObject)
	{
		// No previous value is compared before loading; every field is simply overwritten.
		afgesloten = JSON.getStringFromJSONObject(jsonObject, "afgesloten");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		naam = JSON.getStringFromJSONObject(jsonObject, "naam");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		soort = JSON.getStringFromJSONObject(jsonObject, "soort");
		submenus = JSON.getStringFromJSONObject(jsonObject, "submenus");
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
		volgorde = JSON.getIntFromJSONObject(jsonObject, "volgorde");
		externeurl = JSON.getStringFromJSONObject(jsonObject, "externeurl");
		
		// Saved before the base class receives the JSON.
		saveDataToDatabase();
		super.loadDataWithJSONObject(jsonObject);
	}
	
	////////////////////////////////////
	
	
	@Override
	public int compareTo (BaseObject object)
	{
		// Ascending by volgorde, returning -1, 0 or 1, e.g. 2 against 2 gives 0; the cast throws
		// ClassCastException for a non-Menu argument.
		return (volgorde > ((Menu) object).getVolgorde() ? 1 : (volgorde < ((Menu) object).getVolgorde() ? -1 : 0));
	}

	
	
	
//	CACHE METHODEN
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(48);
	
	/**
	 * Static cache shared by every Menu instance.
	 */
	@Override
	protected void addMethodToCache (String methodName, Method method)
	{
		if (methodCache != null)
		{
			methodCache.put(methodName, method);
		}
	}
	
	////////////////////////////////////
	
	@Override
	protected Method getMethodViaCache (String methodName)
	{
		// Null for a method name that is not cached.
		if (methodCache != null)
		{
			return methodCache.get(methodName);
		}
		return null;
	}
}
