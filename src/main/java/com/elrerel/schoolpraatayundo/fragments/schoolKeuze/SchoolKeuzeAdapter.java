/*
 * Shows each School's name in a row of the full school list, reusing rows through a holder kept as
 * the view tag.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.School;

public class SchoolKeuzeAdapter extends BaseAdapterEigen {

    public SchoolKeuzeAdapter() {
        super();
    }

    @Override
    public View getView(int position, View givenView, ViewGroup parent) {
        View view = super.getView(position, givenView, parent);
        School school = (School) getItem(position);
        // A row is inflated and given a holder only when the base adapter returns no view. Reused
        // rows read the holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_schoolkeuze, parent, false);
            SchoolKeuzeView schoolKeuzeView = new SchoolKeuzeView();
            schoolKeuzeView.schoolNaam = (TextView) view.findViewById(R.id.schoolkeuzeSchoolnaam);
            view.setTag(schoolKeuzeView);
        }
        SchoolKeuzeView schoolKeuzeView = (SchoolKeuzeView) view.getTag();
        // The name is set on every bind because a recycled row still shows the last school it
        // held.
        if (school != null && schoolKeuzeView != null)
            schoolKeuzeView.schoolNaam.setText(school.getNaam());

        return view;
    }

    private class SchoolKeuzeView {
        public TextView schoolNaam;
    }
}
