package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import com.elrerel.defaultClasses.BaseObject;

import java.util.ArrayList;

/**
 * Blog overview for menu type "Blog".
 */
public class StartGecombineerd extends BaseStart
{
    /**
     * Krijg de te tonen blog berichten volgens de data handler
     *
     * @return De te tonen blog berichten
     */
    protected ArrayList<BaseObject> getBlogBerichten()
    {
        if(blogBerichtHandler != null)
        {
            // Both flags true; the variants differ only in these two arguments.
            return blogBerichtHandler.getBlogBerichten(true, true);
        }

        return super.getBlogBerichten();
    }
}
