/*
 * Lists a school's media albums and opens the item grid of a tapped album. onActivityCreated finds
 * the list view and, only when a school is set, builds a MediaAlbumAdapter from the school's
 * MediaAlbumHandler and attaches the click listener; setData also needs a menu. A tap passes the
 * menu id and the album id to MediaItemsOverzicht, and onDestroyView releases the adapter and the
 * listener.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaAlbum;
import com.elrerel.schoolpraatayundo.handlers.MediaAlbumHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Start extends SchoolPraatFragment {

    private ListView listView;
    private MediaAlbumAdapter adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return super.createView(R.layout.fragment_actieveschool_standaard_listview, inflater, container);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (rootView != null) {
            listView = (ListView) findViewById(R.id.fragmentActieveSchoolStandaardListView);
        }

        if (school != null) {
            setData();
            setListeners();
        }
    }

    @Override public void onDestroyView() {
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        if (listView != null) {
            listView.setOnItemClickListener(null);
        }
        listView = null;

        super.onDestroyView();
    }

    private void setData() {
        // With no menu the list gets no adapter, and taps do nothing because the listener checks
        // both adapter and menu.
        if (school != null && menu != null) {
            MediaAlbumHandler mediaAlbumHandler = Factory.getMediaAlbumHandlerInstance(school.getID());
            adapter = new MediaAlbumAdapter();
            adapter.setBaseHandlerDataChangedListener(mediaAlbumHandler);
            adapter.setObjects(mediaAlbumHandler.getAllObjectsSortedCloned());

            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    private void setListeners() {
        if (listView != null) {
            listView.setOnItemClickListener(listViewItemClickListener);
        }
    }


    /*******************************************  Listeners  *****************************************/
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null && menu != null) {
                MediaAlbum data = (MediaAlbum) adapter.getItem(position);
                if (data != null) {
                    // An album opens when it has a title or an online image; an album with both
                    // empty is ignored.
                    if (!(data.getTitel().equals("") && data.getAfbeeldingOnline().equals(""))) {
                        // The bundle holds exactly these two keys, and MediaItemsOverzicht.setData
                        // reads the album id back under the same "mediaalbumid" key.
                        Bundle bundle = new Bundle(2);
                        bundle.putInt("menuid", menu.getID());
                        bundle.putInt("mediaalbumid", data.getID());
                        nextFragment(bundle, MediaItemsOverzicht.class);
                    }
                }
            }
        }
    };
}
