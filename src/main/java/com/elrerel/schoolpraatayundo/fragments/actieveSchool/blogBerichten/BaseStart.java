/*
 * Shows the active school's blog posts in a list and opens a tapped post in a LeesVerder fragment.
 * After the view exists, setData builds the school's BlogBerichtHandler and an adapter,
 * setListeners registers the click, handler and CallCollector listeners, and a second reload is
 * posted 50 ms later. Every reload runs on the UI thread and refills the adapter from
 * getBlogBerichten. Before refilling, a reload first opens the post whose ID arrived through the
 * arguments or a push message, once the handler holds that post. onDestroyView unregisters the
 * listeners and drops the adapter and the handler, so later callbacks find them null and do
 * nothing.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBericht;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseStart extends SchoolPraatFragment
{
	private ListView listView;
	private BlogBerichtenAdapter adapter;
	protected BlogBerichtHandler blogBerichtHandler;
	private int blogBerichtIdToLoad;

	
	private CallCollectorListener callCollectorListener = new CallCollectorListener()
	{
		@Override
		public void onActionResponse(String action, String action2, Object data)
		{
			// Only these three action names trigger a reload; every other CallCollector response
			// is ignored.
			if (action.equals("50b") || action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_WHITELIST") || action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT"))
			{
				loadAdapterObjetcs();
			}
		}
		
		@Override
		public void noInternetConnection()
		{
		}
	};

	private HandlerListener handlerListener = new HandlerListener()
	{
		@Override
		public void onActionCompleted(String action, String detail, boolean successful, Object taskData)
		{
			// Only handler action "31" refreshes the list; other completions and the no-connection
			// callback do nothing.
			if (action.equals("31"))
			{
				loadAdapterObjetcs();
			}
		}

		@Override
		public void noInternetConnection(String detail)
		{
		}
	};
	
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// gaNaarBlogBericht reads menu.getID(), so a click is ignored while menu is null.
			if (adapter != null && menu != null)
			{
				BaseObject baseObject = adapter.getItem(position);
				// The exact-class check means MeerLadenItem rows, and any subclass of BlogBericht,
				// are never opened.
				if (baseObject != null && baseObject.getClass().equals(BlogBericht.class))
				{
					gaNaarBlogBericht((BlogBericht) baseObject);
				}
			}
		}
	};
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	return super.createView(R.layout.fragment_actieveschool_standaard_listview, inflater, container);
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if (rootView != null)
		{
			listView = (ListView) findViewById(R.id.fragmentActieveSchoolStandaardListView);
		}
		// Without a school, the handler and adapter stay null, so every later loadAdapterObjetcs
		// call does nothing.
		if (school != null)
		{
			setData();
			setListeners();
			SchoolPraatModel.postDelayed(() -> loadAdapterObjetcs(), 50);
		}
	}
	
	@Override
    public void onDestroyView()
    {
        listView = null;
        
        if (adapter != null)
        {
        	// The adapter is notified before it is dropped, so it can release what it holds.
        	adapter.viewHasBeenDestroyed();
        	adapter = null;
        }
        
        if (blogBerichtHandler != null)
        {
        	// Removing the listener stops the handler from calling back into a destroyed view.
        	blogBerichtHandler.removeHandlerListener(handlerListener);
        	blogBerichtHandler = null;
        }
        
        if (callCollectorListener != null)
        {
        	CallCollector.removeCallCollectorListener(callCollectorListener);
        }
        
        super.onDestroyView();
	}
	
	@Override
	public void updateFragmentData()
	{
		if (blogBerichtHandler != null)
		{
			// New results come back through handlerListener, which reloads the adapter.
			blogBerichtHandler.haalBlogBerichtenOp(true);
		}
		super.updateFragmentData();
	}
	
	/**
	 * This version returns a new empty list on each call; being protected, it can be overridden to
	 * supply the rows.
	 */
	protected ArrayList<BaseObject> getBlogBerichten()
	{
		ArrayList<BaseObject> blogBerichten = new ArrayList<>();
		return blogBerichten;
	}

	@Override
	protected void handlePushMessage(String requestCode, JSONObject mJSON)
	{
		if (mJSON != null && JSON.hasKey(mJSON, "id"))
		{
			// The ID is only stored here; the post opens on the next reload once the handler knows
			// it.
			blogBerichtIdToLoad = JSON.getIntFromJSONObject(mJSON, "id");
		}
	}

	private void gaNaarBlogBericht(BlogBericht blogBericht)
	{
		if (blogBericht != null)
		{
			// The two ints, menuid and blogberichtid, are passed to nextFragment together with the
			// target class.
			Bundle bundle = new Bundle(2);
			bundle.putInt("menuid", menu.getID());
			bundle.putInt("blogberichtid", blogBericht.getID());
			
			nextFragment(bundle, LeesVerder.class);
		}
	}
	
	private void loadAdapterObjetcs()
	{
		// Adapter updates and navigation happen inside runOnUiThread, so callers do not have to be
		// on the UI thread.
		runOnUiThread(() -> 
		{
			if (adapter != null)
			{
				// Open a blog post requested via arguments or a push message
				if (blogBerichtIdToLoad > 0 && blogBerichtHandler != null)
				{
					// The ID is reset once the post is found, so the post opens only once.
					BlogBericht blogBericht = (BlogBericht) blogBerichtHandler.getObjectByID(blogBerichtIdToLoad);
					// When the post is not loaded yet, the ID is kept and the next reload tries
					// again.
					if (blogBericht != null)
					{
						blogBerichtIdToLoad = 0;
						gaNaarBlogBericht(blogBericht);
					}
				}
				
				adapter.setObjects(getBlogBerichten());
			}
		});
	}
	
	private void setData()
	{
		Bundle bundle = getArguments();
		
		if (bundle != null)
		{
			// The current value is the default, so an ID already set by a push message survives
			// when the key is absent. Removing the key stops a recreated view from reopening the
			// same post; e.g. an argument of 12 sets the field to 12 once.
			blogBerichtIdToLoad = bundle.getInt("blog_bericht_id_to_load", blogBerichtIdToLoad);
			bundle.remove("blog_bericht_id_to_load");
		}

		blogBerichtHandler = Factory.getBlogBerichtHandler(school.getID());
		adapter = new BlogBerichtenAdapter();
		adapter.setHandler(blogBerichtHandler);
		
		loadAdapterObjetcs();
		
		if (listView != null)
		{
			listView.setAdapter(adapter);
		}
	}

	private void setListeners()
	{
		if (listView != null)
		{
			listView.setOnItemClickListener(listViewOnItemClickListener);
		}
		
		if (blogBerichtHandler != null)
		{
			blogBerichtHandler.setHandlerListener(handlerListener);
		}
		
		// Registered on every setup and removed again in onDestroyView.
		CallCollector.addCallCollectorListener(callCollectorListener);
	}
}
