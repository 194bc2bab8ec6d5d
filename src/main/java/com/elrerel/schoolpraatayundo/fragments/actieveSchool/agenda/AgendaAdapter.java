/*
 * A list adapter that renders agenda rows using a view holder cached in each row's tag. The row
 * background is chosen in order of precedence: the calendar accent colour, then light green for a
 * free day, then white and grey alternating by position. The right-hand icon has two modes. With
 * no selection list it shows a read-more arrow only when the item has a description or online
 * image; once `setGekozenAgedaItems` supplies a list, it shows an on or off checkbox by ID
 * membership. Rows whose app image is still missing but which have an online image queue a
 * download.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;

public class AgendaAdapter extends BaseAdapterEigen {

    /**
     * The holder caches a row's child views so `findViewById` runs only when a row is inflated,
     * not on every recycle. It shares its simple name with the data class, which is why the item
     * is cast by its full name below.
     */
    public static final class Agenda {
        public RelativeLayout background;
        public TextView datum;
        public TextView titel;
        public TextView subTitel;
        public ImageView leesVerder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // `super.getView` runs first and its return value is ignored; this method builds its own
        // row.
        super.getView(position, convertView, parent);
        com.elrerel.schoolpraatayundo.dataClasses.Agenda agenda = (com.elrerel.schoolpraatayundo.dataClasses.Agenda)getItem(position);

        // New rows are inflated and tagged with a holder; recycled rows reuse the holder already
        // stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_agenda_item, parent, false);

            Agenda agendaItem = new Agenda();

            agendaItem.background = (RelativeLayout) convertView.findViewById(R.id.AgendaBackgroundItem);
            agendaItem.datum = (TextView) convertView.findViewById(R.id.DatumAgendaItem);
            agendaItem.titel = (TextView) convertView.findViewById(R.id.TitelAgendaItem);
            agendaItem.subTitel = (TextView) convertView.findViewById(R.id.SubtitelAgendaItem);
            agendaItem.leesVerder = (ImageView) convertView.findViewById(R.id.VerderAgendaItem);

            convertView.setTag(agendaItem);
        }

        Agenda vulAgenda = (Agenda)convertView.getTag();

        if (agenda != null && vulAgenda != null) {
            // The first matching case wins. With no accent colour and no free day, position 3
            // gives 3 % 2 = 1 and a grey row, while position 4 gives a white row.
            if (agenda.getKalender_accentkleur() != null && !agenda.getKalender_accentkleur().equals("")) {
                vulAgenda.background.setBackgroundColor(SchoolPraatModel.getColorIntegerFromRGBString(agenda.getKalender_accentkleur()));
            } else if (SchoolPraatModel.YesNoToBoolean(agenda.getVrijeDag())) {
                vulAgenda.background.setBackgroundColor(SchoolPraatModel.getColorFromResources(R.color.licht_groen));
            } else if (position % 2 == 0) {
                vulAgenda.background.setBackgroundColor(SchoolPraatModel.getColorFromResources(R.color.white));
            } else {
                vulAgenda.background.setBackgroundColor(SchoolPraatModel.getColorFromResources(R.color.grijs));
            }

            vulAgenda.datum.setText(SchoolPraatModel.getDagEnDatumVanDatumString(agenda.getDatum(), ""));
            vulAgenda.titel.setText(agenda.getTitel());
            vulAgenda.subTitel.setText(agenda.getSubTitel());

            // A null list means normal mode. Any non-null list, even an empty one, switches every
            // row to checkbox mode.
            if (gekozenAgedaItems == null) {
                if (agenda.getOmschrijving().equals("") && agenda.getAfbeeldingOnline().equals("")) {
                    // The drawable is cleared explicitly because a recycled row would otherwise
                    // keep the icon of the item it last showed.
                    SchoolPraatModel.unbindDrawables(vulAgenda.leesVerder);
                    vulAgenda.leesVerder.setImageDrawable(null);
                } else {
                    vulAgenda.leesVerder.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.leesverder_v2));
                }
            } else {
                // The checkbox follows whether the item's ID is in the list. The list is held by
                // reference, so caller changes show up the next time rows are drawn.
                if (gekozenAgedaItems.contains(agenda.getID())) {
                    vulAgenda.leesVerder.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_aan));
                } else {
                    vulAgenda.leesVerder.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_uit));
                }
            }

            // A download is queued only when there is no local app image but an online image
            // exists; `addDownload` is inherited.
            if (agenda.getAfbeeldingApp().equals("") && !agenda.getAfbeeldingOnline().equals("")) {
                addDownload(agenda.getDownloadAfbeelding());
            }
        }

        return convertView;
    }

    private ArrayList<Integer> gekozenAgedaItems;

    public void setGekozenAgedaItems(ArrayList<Integer> gekozenAgedaItems) {
        this.gekozenAgedaItems = gekozenAgedaItems;
    }
}
