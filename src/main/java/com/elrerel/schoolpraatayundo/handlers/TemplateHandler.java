package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.schoolpraatayundo.dataClasses.TemplateObject;

/**
 * Beheer van de Template
 *
 */
public class TemplateHandler extends BaseHandler{

    /**
     * Creates the base for the handler class
     * - set the dataBaseNaam = [YourClassName].class
     * - set the nameOfTheMainIDFieldOfTheClass to the name of the ID field in your data class
     */
    public TemplateHandler() {
        // Passes the data class and the name of its ID field to the base class, which loads and
        // stores objects by that field.
        super(TemplateObject.class,"nameOfTheMainIDFieldOfTheClass");
    }

    @Override
    protected void setCallCollectorListener() {
        super.setCallCollectorListener();
    }
}
