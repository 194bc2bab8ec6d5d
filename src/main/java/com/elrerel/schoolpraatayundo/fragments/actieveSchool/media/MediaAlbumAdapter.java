/*
 * Binds MediaAlbum entries to list rows that show an image and a title, reusing rows through the
 * Media holder stored as the row tag. The scaled size (breedte, hoogte), the placeholder, the
 * inflater and addDownload are not declared here and come from BaseAdapterEigen.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaAlbum;

public class MediaAlbumAdapter extends BaseAdapterEigen {

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        super.getView(position, convertView, parent);

        final MediaAlbum item = (MediaAlbum) getItem(position);
        Media viewHolder;

        // Only a freshly inflated row gets a new holder and a minimum image size; a recycled row
        // already carries both, and the holder sits in its tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listview_afbeelding_en_tekst_item, parent, false);
            viewHolder = new Media();
            viewHolder.afbeelding = (ImageView) convertView.findViewById(R.id.Afbeelding);
            viewHolder.text = (TextView) convertView.findViewById(R.id.Text);

            viewHolder.afbeelding.setMinimumWidth(breedte);
            viewHolder.afbeelding.setMinimumHeight(hoogte);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Media) convertView.getTag();           // fetch it
        }


        if (item != null && viewHolder != null) {
            viewHolder.text.setText(item.getTitel());
            // A local app copy of the image takes priority over the online address: it is scaled
            // to breedte by hoogte through ImageManager.fetchBitmapScaledThreaded. An online-only
            // image shows the placeholder while its download is queued, and an album with neither
            // keeps the placeholder.
            if (!item.getAfbeeldingApp().equals("")) {
                ImageManager.fetchBitmapScaledThreaded(item.getAfbeeldingApp(), breedte, hoogte, false, viewHolder.afbeelding);
            } else if (!item.getAfbeeldingOnline().equals("")) {
                // Setting the placeholder here also replaces whatever image a recycled row still
                // shows from an earlier album.
                viewHolder.afbeelding.setImageDrawable(placeholder);
                addDownload(item.getDownloadAfbeelding());
            } else {
                viewHolder.afbeelding.setImageDrawable(placeholder);
            }
        }
        return convertView;
    }

    /******************************************* SUB CLASSES ********************************************/
    public static final class Media {
        public ImageView afbeelding;
        public TextView text;
    }
}
