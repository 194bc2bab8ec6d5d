/*
 * Holds a single name string as a BaseObject, with veldid as its id column. The fluent setter
 * returns the same instance, and reflective method lookups go to a static cache shared by the
 * class.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ChatGesprekBerichtNaam extends BaseObject
{
    protected String naam;
    private static final HashMap<String, Method> methodCache = new HashMap<>(33);

    public ChatGesprekBerichtNaam()
    {
        super("veldid");
    }

    public String getNaam()
    {
        return naam;
    }

    /**
     * Returns this so an instance can be created and named in one expression.
     */
    public ChatGesprekBerichtNaam setNaam(final String naam)
    {
        this.naam = naam;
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
}
