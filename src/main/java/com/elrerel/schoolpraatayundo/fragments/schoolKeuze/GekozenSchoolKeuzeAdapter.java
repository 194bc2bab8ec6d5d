/*
 * Binds each chosen School to a row with its name, a delete button and an optional badge count.
 * The fragment supplies the delete listener at construction and the badge map later through
 * setBadgeNummers. Each delete button carries its school's ID as a tag, so one listener serves
 * every row.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class GekozenSchoolKeuzeAdapter extends BaseAdapterEigen {

    /**
     * Maps a school's veldid to its badge count; it stays null until the fragment passes in the
     * "52" reply.
     */
    private SparseIntArray badgeNummers;
    private View.OnClickListener verwijderClickListener;

    public GekozenSchoolKeuzeAdapter(View.OnClickListener verwijderClickListener) {
        this.verwijderClickListener = verwijderClickListener;
    }

    /**
     * Drops the listener so the adapter no longer holds onto the fragment after its view is gone.
     */
    @Override
    public void viewHasBeenDestroyed() {
        verwijderClickListener = null;
        super.viewHasBeenDestroyed();
    }

    @Override
    public View getView(int position, View givenView, ViewGroup parent) {
        View view = super.getView(position, givenView, parent);
        final School school = (School) getItem(position);
        // A row is inflated only when the base adapter gives no view. Its holder is stored as the
        // tag so recycled rows skip the lookups, and the shared listener is attached once here.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_gekozenschoolkeuze, parent, false);
            SchoolKeuzeView schoolKeuzeView = new SchoolKeuzeView();
            schoolKeuzeView.schoolNaam = (TextView) view.findViewById(R.id.gekozenschoolkeuzeSchoolnaam);
            schoolKeuzeView.badgeNummer = (TextView) view.findViewById(R.id.gekozenschoolkeuzeBadge);
            schoolKeuzeView.verwijderKnop = view.findViewById(R.id.gekozenschoolkeuzeSchoolVerwijderen);
            schoolKeuzeView.verwijderKnop.setOnClickListener(verwijderClickListener);
            view.setTag(schoolKeuzeView);
        }
        final SchoolKeuzeView schoolKeuzeView = (SchoolKeuzeView) view.getTag();
        if (school != null && schoolKeuzeView != null) {
            SchoolPraatModel.log("school id: " + school.getID());
            SchoolPraatModel.log("school naam: " + school.getNaam());
            schoolKeuzeView.schoolNaam.setText(school.getNaam());
            // Set on every bind; otherwise a recycled row would keep the previous school's ID.
            schoolKeuzeView.verwijderKnop.setTag(school.getID());
            // The badge is set to GONE for a zero, missing or empty count, since a recycled row
            // may still show an earlier badge.
            if (badgeNummers != null && badgeNummers.size() > 0) {
                final int aantal = badgeNummers.get(school.getVeldid(), 0);
                if (aantal > 0) {
                    SchoolPraatModel.setViewVisible(schoolKeuzeView.badgeNummer);
                    schoolKeuzeView.badgeNummer.setText(String.valueOf(aantal));
                }
                else {
                    SchoolPraatModel.setViewInvisibleWithGone(schoolKeuzeView.badgeNummer);
                }
            }
            else {
                SchoolPraatModel.setViewInvisibleWithGone(schoolKeuzeView.badgeNummer);
            }
        }
        return view;
    }

    /**
     * Replaces the whole map and redraws through notifyDataSetChangedThreadSafe, because it is
     * called from a CallCollector callback.
     */
    public void setBadgeNummers(SparseIntArray badgeNummers) {
        this.badgeNummers = badgeNummers;
        notifyDataSetChangedThreadSafe();
    }

    private class SchoolKeuzeView {
        public TextView schoolNaam;
        public TextView badgeNummer;
        public View verwijderKnop;
    }
}
