/*
 * Pages through the media items supplied by the hosting details activity, one EenFotoTegelijk per
 * item, and shows a "position / total" label. On activity creation it reads the item list and the
 * selected ID from ActieveSchoolMediaItemDetailsActivity. setData finds the selected index, builds
 * the adapter and jumps to that page. setListeners then registers the page listener, which updates
 * the label, trims the adapter's fragment cache and resets zoom on each newly selected page. The
 * inner adapter keeps its own sparse cache of page fragments keyed by position, and onDestroyView
 * removes the listener and throws the cache away.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.mediaViewer;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolpraatayundo.ActieveSchoolMediaItemDetailsActivity;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaViewerObject;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

import java.util.List;

public class EenFotoTegelijkViewPagerFragment extends SchoolPraatFragment {
	private List<BaseObject> mediaViewerObjects;

	private ViewPager viewPager;
	private TextView locatie;

	private Object selectedID;
	private int aantalMediaItems;
	private MediaViewerPagerAdapter adapter;

	@Override
	public View onCreateView( android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState ) {
		return super.createView( R.layout.fragment_media_viewer_een_foto_tegelijk_view_pager_fragment, inflater, container );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		if ( rootView != null ) {
			// Exact class equality, so a subclass of the details activity does not match and the
			// list stays unset.
			if ( activity != null && activity.getClass().equals( ActieveSchoolMediaItemDetailsActivity.class ) ) {
				mediaViewerObjects = ( (ActieveSchoolMediaItemDetailsActivity)activity ).getMediaViewerObjects();
				selectedID = ( (ActieveSchoolMediaItemDetailsActivity)activity ).getSelectedID();
			}

			viewPager = (ViewPager)rootView.findViewById( R.id.FragmentMediaViewerEenFotoTegelijkViewPager );

			locatie = (TextView)rootView.findViewById( R.id.FragmentMediaViewerEenFotoTegelijkLocatie );
		}

		// setData runs before the listener is attached, so the first jump does not go through
		// onPageSelected; setData sets the label and zoom for that page itself.
		setData();
		setListeners();
	}

	@Override
	public void onDestroyView() {
		mediaViewerObjects = null;

		if ( viewPager != null ) {
			// The listener is removed here, so the pager cannot call into a torn-down fragment.
			viewPager.removeOnPageChangeListener( simpleOnPageChangeListener );
			viewPager = null;
		}

		if ( adapter != null ) {
			// mediaViewerObjects is already null here, so the adapter reports a count of zero.
			adapter.notifyDataSetChanged();
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}

		selectedID = null;
		super.onDestroyView();
	}

	private void setData() {
		// Falls back to the first page when there is no selected ID or no item matches.
		int selectedIndex = 0;
		if ( selectedID != null ) {
			// The total used by the label is only set on this path.
			aantalMediaItems = mediaViewerObjects.size();
			for ( int i = 0; i < aantalMediaItems; i++ ) {
				// Example: IDs [a, b, c] with b selected gives index 1, and the label reads "2 /
				// 3".
				if ( mediaViewerObjects.get( i ).getObjectID().equals( selectedID ) ) {
					selectedIndex = i;
					break;
				}
			}
		}

		if ( viewPager != null && mediaViewerObjects.size() > 0 ) {
			if ( adapter != null ) {
				// The replaced adapter's fragment cache is discarded before a new adapter takes
				// over.
				adapter.viewHasBeenDestroyed();
			}
			adapter = new MediaViewerPagerAdapter( getChildFragmentManager() );
			viewPager.setAdapter( adapter );
			viewPager.setCurrentItem( selectedIndex );

			setLocatie( selectedIndex );

			// getItem returns the cached page fragment or creates one, and assigns its item again
			// in both cases.
			Fragment fragment = adapter.getItem( viewPager.getCurrentItem() );
			// Exact class check, because getItem returns a plain base fragment when there is no
			// list.
			if ( fragment != null && fragment.getClass().equals( EenFotoTegelijk.class ) ) {
				EenFotoTegelijk frag = (EenFotoTegelijk)fragment;
				frag.resetZoom();
			}
		}
	}

	private void setLocatie( int index ) {
		if ( locatie != null ) {
			// The index is zero-based and the label one-based, so page 0 of 3 shows "1 / 3".
			locatie.setText( ( index + 1 ) + " / " + aantalMediaItems );
		}
	}

	private void setListeners() {
		if ( viewPager != null ) {
			viewPager.addOnPageChangeListener( simpleOnPageChangeListener );
		}
	}

	private ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected( int position ) {
			if ( adapter != null ) {
				setLocatie( position );

				// Trims the cache around the new position before resetting that page's zoom.
				adapter.selectedIndex( position );

				// The cast holds because the adapter is only in place when there is a non-empty
				// list, and then getItem returns EenFotoTegelijk.
				EenFotoTegelijk fragment = (EenFotoTegelijk)adapter.getItem( position );
				if ( fragment != null ) {
					fragment.resetZoom();
				}
			}
		}
	};

	private class MediaViewerPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Page fragments keyed by pager position, kept apart from the pager's own fragment state.
		 */
		private SparseArray<EenFotoTegelijk> geladenFragments = new SparseArray<EenFotoTegelijk>();

		public MediaViewerPagerAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public int getCount() {
			if ( mediaViewerObjects != null ) {
				return mediaViewerObjects.size();
			}
			else {
				return 0;
			}
		}

		@Override public Fragment getItem( int position ) {
			Fragment fragment;

			if ( mediaViewerObjects != null ) {
				EenFotoTegelijk frag;
				// A cached page is reused, but it is still handed its item again below.
				if ( geladenFragments.get( position ) == null ) {
					frag = new EenFotoTegelijk();
					geladenFragments.put( position, frag );
				}
				else {
					frag = geladenFragments.get( position );
				}

				if ( frag != null ) {
					frag.setObject( (MediaViewerObject)mediaViewerObjects.get( position ) );
				}

				fragment = frag;
			}
			else {
				// Without a list, an empty base fragment stands in for the page.
				fragment = new SchoolPraatFragment();
			}

			return fragment;
		}

		/**
		 * Mark what item is selected so certein items can be removed from the cache
		 */
		public void selectedIndex( int item ) {
			if ( geladenFragments != null ) {
				// Only the entries exactly two positions away are dropped: selecting 5 removes 3
				// and 7 and keeps 4, 5 and 6, while entries farther away stay.
				geladenFragments.remove( item + 2 );
				geladenFragments.remove( item - 2 );
			}
		}

		public void viewHasBeenDestroyed() {
			// Called both when a new adapter replaces this one and when the view is destroyed;
			// after it, the adapter holds no page references.
			if ( geladenFragments != null ) {
				geladenFragments.clear();
				geladenFragments = null;
			}
		}
	}
}
