/*
 * Shows the media items of one album in a grid and opens the detail screen for a tapped item. The
 * album id arrives in the fragment arguments under "mediaalbumid". setData uses it to show the
 * album description and to build a MediaItemAdapter fed by that album's MediaItemHandler. After
 * that, the click listener is attached and the handler is asked to fetch items with
 * haalMediaItemOp. The adapter, handler and grid reference exist only between onActivityCreated
 * and onDestroyView, which is why the click listener checks the adapter before using it.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.ActieveSchoolMediaItemDetailsActivity;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaAlbum;
import com.elrerel.schoolpraatayundo.dataClasses.MediaItem;
import com.elrerel.schoolpraatayundo.handlers.MediaAlbumHandler;
import com.elrerel.schoolpraatayundo.handlers.MediaItemHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class MediaItemsOverzicht extends SchoolPraatFragment {

    /*****************************************   PRIVATE   *****************************************/
    private GridView gridView;
    private MediaItemAdapter mediaItemAdapter;
    private MediaItemHandler itemHandler;


    /*****************************************   LIFE CYCLE  *****************************************/

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rootView != null) {
            gridView = (GridView) findViewById(R.id.fragmentActieveSchoolMediaItemsGridView);
        }
        // The grid has to be found before setData, which hands it the adapter. setData must in
        // turn run before getDataVanDeServer, which needs the handler that setData creates.
        setData();
        setListeners();
        getDataVanDeServer();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_actieveschool_mediaitems_overzicht, inflater, container);
    }

    @Override public void onDestroyView() {
        if (mediaItemAdapter != null) {
            // The adapter is told its view is gone so it can drop its drawables before the
            // fragment forgets it.
            mediaItemAdapter.viewHasBeenDestroyed();
            mediaItemAdapter = null;
        }
        itemHandler = null;
        // The listener is detached from the grid too; a later onActivityCreated on this instance
        // attaches it again.
        if (gridView != null) {
            gridView.setOnItemClickListener(null);
        }
        gridView = null;

        super.onDestroyView();
    }


    /*****************************************   PUBLIC METHODS   *****************************************/
    @Override protected void setActivtyDataGoed() {
        super.setActivtyDataGoed();

        // The base class sets up the activity data first, and only then is the normal navigation
        // action switched off for this screen.
        setNormaleNavigatieActie(false);
    }


    /*****************************************   PRIVATE METHODS   *****************************************/
    private void getDataVanDeServer() {
        // When the fragment has no arguments, setData leaves itemHandler null, so no request is
        // made.
        if (itemHandler != null) {
            itemHandler.haalMediaItemOp();
        }
    }

    private void setData() {
        Bundle bundle = getArguments();
        // Without arguments the fragment shows an empty grid with no description, adapter, handler
        // or fetch.
        if (bundle != null) {
            MediaAlbumHandler mediaAlbumHandler = Factory.getMediaAlbumHandlerInstance(school.getID());
            // Bundle.getInt returns 0 when the key is absent, so the lookup then uses id 0; a null
            // album only skips the description, and the item grid is still built.
            MediaAlbum album = (MediaAlbum) mediaAlbumHandler.getObjectByID(bundle.getInt("mediaalbumid"));
            if (album != null) {
                TextView naam = (TextView) findViewById(R.id.fragmentActieveSchoolMediaItemsOmschrijving);
                if (naam != null) {
                    naam.setText(album.getOmschrijving());
                }
            }

            itemHandler = Factory.getMediaItemHandlerInstance(bundle.getInt("mediaalbumid"));
            mediaItemAdapter = new MediaItemAdapter();
            // The adapter is registered with the handler as a data-changed listener first, and is
            // then filled with the handler's getAllObjectsSortedCloned result.
            mediaItemAdapter.setBaseHandlerDataChangedListener(itemHandler);
            mediaItemAdapter.setObjects(itemHandler.getAllObjectsSortedCloned());
            if (gridView != null) {
                gridView.setAdapter(mediaItemAdapter);
            }
        }
    }

    private void setListeners() {
        if (gridView != null) {
            gridView.setOnItemClickListener(onItemClickListener);
        }
    }


    /*****************************************   LISTENERS   ******************************************/
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mediaItemAdapter != null) {
                // The tapped position maps directly to the adapter's item. The item's getKindid
                // value is sent as the source id and its own id as the selected id.
                MediaItem data = (MediaItem) mediaItemAdapter.getItem(position);
                if (data != null) {
                    Intent intent = new Intent(SchoolPraatModel.getContext(), ActieveSchoolMediaItemDetailsActivity.class);
                    intent.putExtra("KEY_MEDIA_VIEWER_SOURCE", "VALUE_MEDIA_VIEWER_SOURCE_MEDIA_ALBUM");
                    intent.putExtra("KEY_MEDIA_VIEWER_SOURCE_ID", data.getKindid());
                    intent.putExtra("KEY_MEDIA_VIEWER_SELECTED_ID", data.getID());
                    // The activity is told not to finish before the detail activity starts. With
                    // no activity, the intent is built but never sent.
                    if (activity != null) {
                        activity.setStopTheFinishOfAnActiviy(true);
                        MediaItemsOverzicht.this.startActivity(intent);
                    }
                }
            }
        }
    };
}
