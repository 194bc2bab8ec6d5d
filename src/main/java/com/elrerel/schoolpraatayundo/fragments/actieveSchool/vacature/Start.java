/*
 * Placeholder screen for a menu item: once the view exists it writes "placeholder: " followed by
 * the menu's name into a TextView. The text is left unchanged when the root view, the TextView or
 * the menu is missing.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.vacature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Start extends SchoolPraatFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(rootView != null){
            final TextView tekstPlaceholder = (TextView) findViewById(R.id.placeholder);

            if(tekstPlaceholder != null){
                // menu is inherited from SchoolPraatFragment; when it is null the layout's own
                // text stays.
                if(menu != null){
                    tekstPlaceholder.setText("placeholder: " + menu.getNaam());
                }
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_start_placeholder, inflater, container);
    }

}
