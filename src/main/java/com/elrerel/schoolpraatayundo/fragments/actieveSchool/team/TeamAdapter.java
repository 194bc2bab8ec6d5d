/*
 * Fills team grid cells with a photo and a name, reusing cells through a TeamView holder stored as
 * each cell's tag. The photo source is chosen per team, and the placeholder's minimum size, read
 * once in the constructor, is the target size for scaled app images. viewHasBeenDestroyed drops
 * the placeholder before the superclass does its own release.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.team;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Team;

public class TeamAdapter extends BaseAdapterEigen {
    private Drawable placeholder;
    private int width;
    private int height;

    public TeamAdapter() {
        // If the placeholder can't be loaded, width and height keep their default of 0, and that
        // is the size passed for scaled images.
        placeholder = ImageManager.fetchDrawableResource(R.drawable.placeholder368x368);
        if (placeholder != null) {
            width = placeholder.getMinimumWidth();
            height = placeholder.getMinimumHeight();
        }
    }

    @Override
    public void viewHasBeenDestroyed() {
        placeholder = null;

        super.viewHasBeenDestroyed();
    }

    public static final class TeamView {
        public ImageView pasFoto;
        public TextView naam;
     }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        Team team = (Team) getItem(position);

        if (convertView == null) {
            // laad de custom layout
            convertView = inflater.inflate(R.layout.listview_team_item, parent, false);

            TeamView teamView = new TeamView();
            teamView.pasFoto = (ImageView) convertView.findViewById(R.id.TeamImage);
            teamView.naam = (TextView) convertView.findViewById(R.id.TeamNaam);

            convertView.setTag(teamView);
        }

        // haal de bewaarde views van de hergebruikte view uit de tag
        TeamView teamView = (TeamView) convertView.getTag();

        // There are three cases: a non-empty app image is fetched scaled into the cell; if the app
        // path is empty but an online path exists, the placeholder is shown and a download is
        // queued; if both are empty, only the placeholder is shown.
        if (!team.getAfbeeldingApp().equals("")) {
            ImageManager.fetchBitmapScaledThreaded(team.getAfbeeldingApp(), width, height, false, teamView.pasFoto);
        } else if (!team.getAfbeeldingOnline().equals("")) {
            teamView.pasFoto.setImageDrawable(placeholder);
            // voeg de afbeelding toe aan de downloads
            addDownload(team.getDownloadAfbeelding());
        } else {
            teamView.pasFoto.setImageDrawable(placeholder);
        }

        teamView.naam.setText(team.getNaam());

        return convertView;
    }
}
