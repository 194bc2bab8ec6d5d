/*
 * Grid adapter for MediaItem entries: each cell shows the item's image, and a second image view
 * shows a video icon for items that have a video address. The constructor loads the placeholder
 * and the video icon once and takes the placeholder's minimum size as the target size for scaled
 * images. getView reuses cells through the MediaItemView holder, and viewHasBeenDestroyed drops
 * both drawables when the owning fragment's view goes away.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.media;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaItem;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class MediaItemAdapter extends BaseAdapterEigen {

    /*****************************************   PRIVATE   *****************************************/
    private Drawable placeholder, iconVideo;
    /**
     * Target size for scaled images, copied from the placeholder; both stay 0 when
     * fetchDrawableResource returns null for the placeholder.
     */
    private int width, height;


    /*****************************************   CONSTRUCTOR   *****************************************/
    public MediaItemAdapter() {
        super();
        placeholder = ImageManager.fetchDrawableResource(R.drawable.placeholder368x368);
        iconVideo = ImageManager.fetchDrawableResource(R.drawable.icon_video);
        if (placeholder != null) {
            width = placeholder.getMinimumWidth();
            height = placeholder.getMinimumHeight();
        }
    }


    /*****************************************   LIFE CYCLE   *****************************************/
    @Override public void viewHasBeenDestroyed() {
        // Releases both drawables held by this adapter before the base class runs its own
        // clean-up.
        placeholder = null;
        iconVideo = null;
        super.viewHasBeenDestroyed();
    }


    /*****************************************   OVERRIDDEN METHODS   *****************************************/
    @Override public View getView(int position, View convertView, ViewGroup parent) {

        super.getView(position, convertView, parent);
        MediaItem item = (MediaItem) getItem(position);
        MediaItemView viewHolder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listview_media_item, parent, false);
            viewHolder = new MediaItemView();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.MediaItemImage);
            viewHolder.video = (ImageView) convertView.findViewById(R.id.MediaItemVideo);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MediaItemView) convertView.getTag();           // fetch it
        }

        if (item != null && viewHolder != null) {
            // An empty video address clears the video image view, unbinding its drawables first,
            // so a recycled cell does not keep the icon of an earlier video item.
            if (item.getVideoUrl().equals("")) {
                SchoolPraatModel.unbindDrawables(viewHolder.video);

                viewHolder.video.setImageDrawable(null);
            } else {
                viewHolder.video.setImageDrawable(iconVideo);
            }

            // Same order as the album adapter: the local app image is scaled to the placeholder's
            // size, an online-only image gets the placeholder plus a queued download, and
            // otherwise only the placeholder is shown.
            if (!item.getAfbeeldingApp().equals("")) {
                ImageManager.fetchBitmapScaledThreaded(item.getAfbeeldingApp(), width, height, false, viewHolder.image);
            } else if (!item.getAfbeeldingOnline().equals("")) {
                viewHolder.image.setImageDrawable(placeholder);
                addDownload(item.getDownloadAfbeelding());
            } else
                viewHolder.image.setImageDrawable(placeholder);
        }
        return convertView;
    }


    /*****************************************   INNER CLASSES   **************************************/
    public class MediaItemView {

        private ImageView image;
        private ImageView video;
    }
}
