package com.elrerel.schoolpraatayundo.mainClasses;

import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;

/**
 * Uitbreiding op SchoolPraatFragment om de gebruiker alleen meer te laten zien als OAuth nog in orde is
 *
 */
public class SchoolPraatFragmentOAuth extends SchoolPraatFragment {

    /**
     * Goes back through the stored fragments to the first fragment of this menu's start class, but
     * only when an activity is attached and a start class is found for the menu.
     */
    @Override
    protected void shouldForceLogout() {
        SchoolPraatModel.log("SchoolPraatFragmentOAuth -> shouldForceLogout");
        if (this.activity != null) {
            Class firstFragmentToStartWithNewMenu = MainLoadFragment.getFragmentViaMenu(menu);
            if (firstFragmentToStartWithNewMenu != null) {
                this.runOnUiThread(() -> SchoolPraatFragmentOAuth.this.removeStoredFragmentsUntilFirstOccurenceOfFragmentAnddoBackAction(SchoolPraatFragmentOAuth.this, firstFragmentToStartWithNewMenu));
            }
        }
    }
}
