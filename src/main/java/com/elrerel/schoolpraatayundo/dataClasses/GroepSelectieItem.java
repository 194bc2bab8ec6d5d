/*
 * Pairs a PushGroepen with a selected flag, and only the flag can change after construction.
 * Ordering and the id both come from the wrapped group, and when no group is present both return
 * 0.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import com.elrerel.defaultClasses.BaseObject;

import java.lang.reflect.Method;
import java.util.HashMap;

public class GroepSelectieItem extends BaseObject
{
    private PushGroepen groep;
    private boolean geselecteerd;
    private static final HashMap<String, Method> methodCache = new HashMap<>(36);

    public GroepSelectieItem(final PushGroepen groep, final boolean isGeselecteerd)
    {
        this.groep = groep;
        this.geselecteerd = isGeselecteerd;
    }

    @Override
    public int compareTo(final BaseObject baseObject)
    {
        // Delegates to the group's own ordering; with no group this item compares as equal to
        // every other item.
        return groep!= null ? groep.compareTo(((GroepSelectieItem)baseObject).getGroep()) : 0;
    }

    public PushGroepen getGroep()
    {
        return groep;
    }

    public boolean isGeselecteerd()
    {
        return geselecteerd;
    }

    public void setGeselecteerd(final boolean geselecteerd)
    {
        this.geselecteerd = geselecteerd;
    }

    public int getGroepId()
    {
        // 0 when no group is wrapped, otherwise the group's veldid.
        return groep!= null ? groep.getVeldid() : 0;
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
