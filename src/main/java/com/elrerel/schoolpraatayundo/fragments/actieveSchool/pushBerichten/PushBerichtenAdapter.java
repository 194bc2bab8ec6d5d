/*
 * Binds each push message in the adapter's dataset to one list row, showing its day and date with
 * time, the groups it went to and the message text. Rows are reused: a layout is inflated only
 * when Android passes no convertView, and its three text views are kept in a PushBerichtView
 * stored as the row's tag, so later calls skip the findViewById lookups.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.pushBerichten;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.PushBericht;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class PushBerichtenAdapter extends BaseAdapterEigen {
    public final class PushBerichtView {
        public TextView text;
        public TextView datum;
        public TextView groep;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        PushBericht pushBericht = (PushBericht) getItem(position);

        if (convertView == null) {
            // laad de custom layout
            convertView = inflater.inflate(R.layout.listview_push_bericht_item, parent, false);

            PushBerichtView pushBerichtView = new PushBerichtView();
            pushBerichtView.datum = (TextView) convertView.findViewById(R.id.pushBerichtDatum);
            pushBerichtView.groep = (TextView) convertView.findViewById(R.id.pushBerichtGroep);
            pushBerichtView.text = (TextView) convertView.findViewById(R.id.pushBerichtTekst);
            convertView.setTag(pushBerichtView);
        }

        // haal de bewaarde views van de hergebruikte view uit de tag
        PushBerichtView pushBerichtView = (PushBerichtView) convertView.getTag();

        // If the holder or the item is null, the row is returned unchanged and keeps any text it
        // showed before.
        if (pushBerichtView != null && pushBericht != null) {
            String dagEnDatum = SchoolPraatModel.getDagEnDatumVanDatumString(pushBericht.getDatum(), "");
            // A day-and-date string D from the helper and a time T give the text "D, T uur".
            pushBerichtView.datum.setText(dagEnDatum + ", " + pushBericht.getTijdstip() + " uur");

            pushBerichtView.groep.setText(pushBericht.getGroepen());
            pushBerichtView.text.setText(pushBericht.getBericht());
       }

        return convertView;
    }
}
