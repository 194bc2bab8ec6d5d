package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import com.elrerel.defaultClasses.BaseObject;

import java.util.ArrayList;

/**
 * Blog overview for menu type "AlgemeenBlog".
 */
public class StartAlgemeen extends BaseStart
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
            // The flag pair (true, false) selects this variant; StartGecombineerd passes (true,
            // true) and StartGroepen (false, true).
            return blogBerichtHandler.getBlogBerichten(true, false);
        }

        return super.getBlogBerichten();
    }
}
