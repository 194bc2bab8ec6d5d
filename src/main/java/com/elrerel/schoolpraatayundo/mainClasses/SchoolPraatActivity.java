package com.elrerel.schoolpraatayundo.mainClasses;

import com.elrerel.defaultClasses.BaseActivity;

/**
 * Basis class van de activity's voor School Praat App
 */
public class SchoolPraatActivity extends BaseActivity {

}
