/*
 * Builds one image fragment per image string of a news item for a view pager and caches built
 * fragments by position. setAfbeeldingen stores the strings, starts a new cache and tells the
 * pager its data changed. setNieuws supplies the news item whose ID goes into each new fragment's
 * arguments, so it must come before pages are built. getFragment creates and caches an Afbeelding
 * per position, destroyItem drops that entry, and viewHasBeenDestroyed empties and releases the
 * list and cache.
 */
package com.elrerel.schoolpraatayundo.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.Afbeelding;

import java.util.List;

/**
 * Adapter voor de viewpager met de afbeeldingen van een nieuwsbericht.
 * 
 */
public class CollectionPagerNieuwsAfbeeldingenAdapter extends FragmentStatePagerAdapter {
	
	private List<String> afbeeldingen;
	
	/**
	 * Read only when a fragment is first built; fragments already cached keep their arguments,
	 * without "id" if this was still null.
	 */
	private Nieuws nieuws;

	private SparseArray<BaseFragment> cacheFragments = new SparseArray<BaseFragment>();

    public CollectionPagerNieuwsAfbeeldingenAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removing the entry first makes the next getItem for this position build a new fragment
        // rather than return the destroyed one.
        this.removeFragmentFromCache(position);
        super.destroyItem(container, position, object);
    }

	@Override
	public Fragment getItem(int i)
	{
		return this.getFragment(i);
	}

	@Override
	public int getCount()
	{
		int aantal = 0;
		
		if(this.afbeeldingen != null)
		{
			aantal = this.afbeeldingen.size();
		}
		
		return aantal;
		
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Gives no titles of its own; every position defers to the superclass.
		return super.getPageTitle(position);
	}
	
	public void viewHasBeenDestroyed()
	{
		if(this.cacheFragments != null)
			this.cacheFragments.clear();
		if(this.afbeeldingen != null)
			this.afbeeldingen.clear();
		
		this.cacheFragments = null;
		this.afbeeldingen = null;
	}
	
	public void setAfbeeldingen(List<String> data)
	{
		this.afbeeldingen = data;
		if(this.afbeeldingen != null)
		{
			this.cacheFragments = new SparseArray<BaseFragment>(this.afbeeldingen.size());
			// Passing null stores null but neither replaces the cache nor notifies the pager.
			this.notifyDataSetChanged();
		}
	}
	
	public void setNieuws(Nieuws nieuws)
	{
		this.nieuws = nieuws;
	}
	
	private BaseFragment getFragment(int position)
	{
		BaseFragment fragment = null;
		
		if(this.cacheFragments.get(position) == null)
		{
			if(this.afbeeldingen != null)
			{
				// The string at this position becomes the "afbeelding" argument; with no list set,
				// nothing is built and null is returned.
				String afbeelding = this.afbeeldingen.get(position);
				
				fragment = new Afbeelding();
				Bundle b = new Bundle(1);
				b.putString("afbeelding", afbeelding);
				if(this.nieuws != null)
				{
					b.putInt("id", this.nieuws.getID());
				}
				fragment.setArguments(b);
				this.cacheFragments.put(position, fragment);
			}
		}
		else
		{
			fragment = this.cacheFragments.get(position);
		}
		
		return fragment;
	}
	
	private void removeFragmentFromCache(int position)
	{
		if(this.cacheFragments != null)
		{
			this.cacheFragments.remove(position);
		}
	}
}
