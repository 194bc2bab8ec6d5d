/*
 * Holds one group level (name, level number, relation id and sort position) as a BaseObject that
 * can be built empty, from JSON or from a database cursor. Sorting uses volgorde, JSON loading
 * fills the fields by reflection, and reflective method lookups go to a static cache shared by all
 * instances.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class GroepNiveau extends BaseObject
{
    private String naam;
    private int niveau;
    private int relatieid;
    private int volgorde;
    private static final HashMap<String, Method> methodCache = new HashMap<>(42);

    public GroepNiveau()
    {
        super("veldid");
    }

    public GroepNiveau(final JSONObject jsonObject)
    {
        // The single-argument JSON and cursor forms fix veldid as the id column instead of leaving
        // the choice to the superclass.
        super(jsonObject, "veldid");
    }

    public GroepNiveau(final JSONObject jsonObject, final String columnToLookForId)
    {
        super(jsonObject, columnToLookForId);
    }

    public GroepNiveau(final Cursor cursor)
    {
        super(cursor, "veldid");
    }

    public GroepNiveau(final Cursor cursor, final String columnToLookForId)
    {
        super(cursor, columnToLookForId);
    }

    @Override public int compareTo(final BaseObject baseObject)
    {
        // The other object must be a GroepNiveau or the cast throws ClassCastException.
        final int volgordeVanOtherObject = ((GroepNiveau)baseObject).getVolgorde();
        // Explicit comparisons keep the result at -1, 0 or 1: volgorde 2 against 5 gives -1, so
        // lower volgorde sorts first.
        return volgorde > volgordeVanOtherObject ? 1 : volgorde < volgordeVanOtherObject ? -1 : 0;
    }

    public String getNaam()
    {
        return naam;
    }

    public int getNiveau()
    {
        return niveau;
    }

    public int getRelatieid()
    {
        return relatieid;
    }

    public int getVolgorde()
    {
        return volgorde;
    }

    @Override
    protected void loadDataWithJSONObject(final JSONObject jsonObject)
    {
        // Fills fields of the runtime class and then of its direct superclass from the JSON by
        // reflection, before the superclass runs its own loading.
        for(final Field field : getClass().getDeclaredFields())
        {
            setValueInFieldFromJSONObject(jsonObject, field);
        }
        for(final Field field : getClass().getSuperclass().getDeclaredFields())
        {
            setValueInFieldFromJSONObject(jsonObject, field);
        }
        super.loadDataWithJSONObject(jsonObject);
    }

    public void setNaam(final String naam)
    {
        this.naam = naam;
    }

    public void setNiveau(final int niveau)
    {
        this.niveau = niveau;
    }

    public void setRelatieid(final int relatieid)
    {
        this.relatieid = relatieid;
    }

    public void setVolgorde(final int volgorde)
    {
        this.volgorde = volgorde;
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
