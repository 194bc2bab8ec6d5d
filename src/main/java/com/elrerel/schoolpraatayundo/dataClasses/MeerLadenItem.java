/*
 * Carries one arbitrary data object, set through a chainable setter, alongside the same JSON and
 * Cursor constructors as the other data classes. MeerLadenItemHolder pairs a data object with a
 * TextView.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class MeerLadenItem extends BaseObject
{
	private Object data;
	
	public MeerLadenItem()
	{
		super("veldid");
	}
	
	////////////////////////////////////
	
	public MeerLadenItem (JSONObject jsonObject)
	{
		super(jsonObject, "veldid");
	}
	
	////////////////////////////////////
	
	public MeerLadenItem (JSONObject jsonObject, String addedValue)
	{
		// addedValue is passed to the base constructor where the other constructors pass "veldid".
		super(jsonObject, addedValue);
	}
	
	////////////////////////////////////
	
	public MeerLadenItem (Cursor cursor)
	{
		super(cursor, "veldid");
	}
	
	////////////////////////////////////
	
	public MeerLadenItem (Cursor cursor, String addedValue)
	{
		super(cursor, addedValue);
	}
	
	
	
//	GETTER EN SETTER METHODEN
	
	public Object getData ()
	{
		return data;
	}
	
	////////////////////////////////////
	
	public MeerLadenItem setData (Object dataObject)
	{
		// Returns this, so setData can be chained directly onto construction.
		data = dataObject;
		return this;
	}
	
	
	
	
	/**
	 * A non-static inner class, so each holder needs an enclosing MeerLadenItem instance to be
	 * created.
	 */
	public class MeerLadenItemHolder
	{
		public Object data;
		public TextView meerLadenTitel;
	}
	
	
	
	
//	CACHE METHODEN
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(33);
	
	/**
	 * The map is static, so all MeerLadenItem instances share one cache.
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
		if (methodCache != null)
		{
			return methodCache.get(methodName);
		}
		return null;
	}
}
