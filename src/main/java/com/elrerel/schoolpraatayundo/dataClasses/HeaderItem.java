/*
 * Holds a title string as a BaseObject, built empty, from JSON or from a cursor, with veldid as
 * the default id column. setTitle returns the instance for chaining, and the nested holder class
 * carries one public TextView field; reflective method lookups use a static cache shared by the
 * class.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class HeaderItem extends BaseObject
{
    private String title;
    private static final HashMap<String, Method> methodCache = new HashMap<>(33);

    public HeaderItem()
    {
        super("veldid");
    }

    public HeaderItem(final JSONObject jsonObject)
    {
        super(jsonObject, "veldid");
    }

    public HeaderItem(final JSONObject jsonObject, final String columnToLookForId)
    {
        super(jsonObject, columnToLookForId);
    }

    public HeaderItem(final Cursor cursor)
    {
        super(cursor, "veldid");
    }

    public HeaderItem(final Cursor cursor, final String columnToLookForId)
    {
        super(cursor, columnToLookForId);
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Returns this so a header can be created and titled in one expression, such as new
     * HeaderItem().setTitle(text).
     */
    public HeaderItem setTitle(final String title)
    {
        this.title = title;
        return this;
    }

    @Override
    protected void addMethodToCache(final String methodName, final Method method)
    {
        if(methodCache != null)
        {
            methodCache.put(methodName, method);
        }
    }

    @Override
    protected Method getMethodViaCache(final String methodName)
    {
        return methodCache != null ? methodCache.get(methodName) : null;
    }

    /**
     * Inner and not static, so each holder can only be created through an existing HeaderItem
     * instance.
     */
    public class HeaderItemHolder
    {
        public TextView headerTitle;
    }
}
