/*
 * Builds one fragment per menu for a view pager and keeps built fragments in a cache keyed by page
 * position. setMenus stores the menu list and starts a new cache, and getCount reads the page
 * count from that list. getItem goes through getFragment, which creates a MainLoadFragment by
 * reflection, gives it the menu's ID and caches it. destroyItem drops the cache entry for its
 * position, and viewHasBeenDestroyed empties and releases both the list and the cache.
 */
package com.elrerel.schoolpraatayundo.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Adapter voor de viewpager met de menu's.
 * 
 */
public class CollectionPagerAdapter extends FragmentStatePagerAdapter {
	
	private List<BaseObject> menus;
	
	/**
	 * Keyed by pager position; filled in getFragment and emptied per position in destroyItem, so a
	 * destroyed page gets a fresh fragment next time.
	 */
	private SparseArray<BaseFragment> cacheFragments = new SparseArray<BaseFragment>();
	
	public CollectionPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) 
    {
    	// Drops the cached fragment before the superclass destroys it, so a later getItem for this
    	// position builds a new instance instead of returning the destroyed one.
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
		
		if(menus != null)
		{
			aantal = menus.size();
		}
		return aantal;
		
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		Menu m = null;
		// Each entry is cast to Menu; the title is its name, falling back to the superclass when
		// there is no list or the entry is null.
		if(menus != null && (m = (Menu)menus.get(position)) != null)
		{
			return m.getNaam();
		}
		
		return super.getPageTitle(position);
	}
	
	public void viewHasBeenDestroyed()
	{
		if(cacheFragments != null)
		{
			cacheFragments.clear();
		}
		if(menus != null)
		{
			// This is the same list object passed to setMenus, so the caller's list is emptied as
			// well.
			menus.clear();
		}
		
		cacheFragments = null;
		menus = null;
	}
	
	public void setMenus(List<BaseObject> data)
	{
		this.menus = data;
		if(this.menus != null)
		{
			// Replaces the cache, sized to the menu count, so fragments built for an earlier list
			// are not returned for the new one.
			this.cacheFragments = new SparseArray<BaseFragment>(menus.size());
		}
	}
	
	private BaseFragment getFragment(int position)
	{
		BaseFragment fragment = null;
		
		if(cacheFragments.get(position) == null)
		{
			Constructor<MainLoadFragment> cons = null;
			try
			{
				// If the public no-argument constructor cannot be found, the trace is printed and
				// nothing is created or cached.
				cons = MainLoadFragment.class.getConstructor();
			}
			catch (SecurityException e2)
			{
				e2.printStackTrace();
			}
			catch (NoSuchMethodException e2)
			{
				e2.printStackTrace();
			}
			if(cons != null)
			{
				try
				{
					fragment = (BaseFragment)cons.newInstance();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs even when instantiation failed, so null may be cached; since get
					// returns null for it, the next call tries to build again.
					Bundle b = null;
					if(menus != null)
					{
						Menu menu = (Menu)menus.get(position);
						if(menu != null)
						{
							b = new Bundle(1);
							b.putInt("menuid", menu.getID());
							if(fragment != null)
							{
								fragment.setArguments(b);
							}
						}
					}
					cacheFragments.put(position, fragment);
				}
			}

		}
		else
		{
			fragment = cacheFragments.get(position);
		}
		
		return fragment;
	}
	
	private void removeFragmentFromCache(int position)
	{
		if(cacheFragments != null)
		{
			cacheFragments.remove(position);
		}
	}

}
