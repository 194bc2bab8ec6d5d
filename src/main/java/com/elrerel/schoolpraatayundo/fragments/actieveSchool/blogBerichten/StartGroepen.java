package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import com.elrerel.defaultClasses.BaseObject;

import java.util.ArrayList;

/**
 * Blog overview for menu type "GroepsBlog".
 */
public class StartGroepen extends BaseStart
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
            // Flags (false, true); the variants differ only in these two arguments.
            return blogBerichtHandler.getBlogBerichten(false, true);
        }

        return super.getBlogBerichten();
    }
}
