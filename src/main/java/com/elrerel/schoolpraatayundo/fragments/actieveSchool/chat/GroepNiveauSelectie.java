/*
 * Lets the user pick a group one level at a time, listing at the current level only the groups not
 * yet chosen under the parent level id passed in the arguments. setData reads the previous level
 * and id from the arguments bundle, attaches a new adapter and fills it through setAdapterData.
 * Tapping an unselected row puts this level and that group's id for it into a new bundle. That
 * bundle goes to another instance of this screen, or to GroepAanmeldenSelectie once the school's
 * last level is reached.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.GroepSelectieItem;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

import java.util.ArrayList;
import java.util.List;

public class GroepNiveauSelectie extends SchoolPraatFragment 
{
	private PushGroepenHandler pushGroepenHandler;
	
	private ListView groepen;
	private GroepenBeherenAdapter adapter;
	private ImageView terug;
	
	private int huidigNiveau;
	private int huidigNiveauId;
	
	/**
	 * Rows marked as selected are ignored, so only unselected groups lead on. Example: with 3
	 * levels and huidigNiveau 3, 3 + 1 > 3 opens the sign-up selection; at level 2 another level
	 * screen opens, which then adds 1 to the stored level.
	 */
	private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) ->
	{
		if(adapter != null)
		{
			GroepSelectieItem groepItem = (GroepSelectieItem) adapter.getItem(position);
			
			if(groepItem == null)
			{
				return;
			}
			
			if(groepItem.isGeselecteerd())
			{
				return;
			}
			
			Bundle bundle = getArgumentsForNextFragment();
			bundle.putInt("groep_keuze_niveau", huidigNiveau);
			bundle.putInt("groep_keuze_niveau_id", groepItem.getGroep().getNiveauId(huidigNiveau));
			
			// The school's level count is the last level, so levels run from 1 up to that count.
			if(huidigNiveau + 1 > school.getGroepsniveau_aantal())
			{
				nextFragment(bundle, GroepAanmeldenSelectie.class);
			}
			else
			{
				nextFragment(bundle, GroepNiveauSelectie.class);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.createView(R.layout.fragment_actieveschool_groep_niveau_selectie, inflater, container);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// Views are looked up before setData so the adapter can be attached to the list there.
		super.onActivityCreated(savedInstanceState);
		
		if(rootView != null)
		{
			groepen = (ListView) findViewById(R.id.fragmentActieveSchoolGroepNiveauSelectieListViewGroepen);
			terug = (ImageView) findViewById(R.id.fragmentActieveSchoolGroepNiveauSelectieImageViewTerug);
		}
		
		if(school != null)
		{
			setData();
			setListeners();
		}
	}
	
	/**
	 * The adapter is told its view is gone before the references are dropped, and super runs last.
	 */
	@Override
    public void onDestroyView() 
	{
		if(adapter != null)
		{
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		
		pushGroepenHandler = null;
		groepen = null;
		terug = null;
		itemClickListener = null;
		
		super.onDestroyView();
	}
	
	@Override
	protected void setActivtyDataGoed()
	{
		// Navigation action off and option action on, unlike GroepenBeheren, which turns both on.
		setNormaleNavigatieActie(false);
		
		setNormaleOptieActie(true);
	}
	
	private void setAdapterData()
	{
		// When the handler, account values or adapter is missing, this does nothing and the list
		// keeps its earlier contents.
		if(pushGroepenHandler != null && scholenAccountsValuesHandler != null && adapter != null)
		{
			List<BaseObject> objects = pushGroepenHandler.getNietGekozenNiveauGroepen(huidigNiveau, huidigNiveauId, scholenAccountsValuesHandler);
			
			if(objects != null)
			{
				ArrayList<BaseObject> groepSelectieItems = new ArrayList<BaseObject>(objects.size());
				
				for(BaseObject obj : objects)
				{
					// Each item is wrapped as not selected, so every row can be tapped to continue
					// and none shows the delete icon.
					GroepSelectieItem groepSelectieItem = new GroepSelectieItem((PushGroepen) obj, false);
					
					groepSelectieItems.add(groepSelectieItem);
				}
				
				adapter.setObjects(groepSelectieItems);
			}
		}
	}
	
	private void setData()
	{
		Bundle bundle = getArguments();
		
		if(bundle != null && school != null)
		{
			pushGroepenHandler = Factory.getPushGroepenHandlerInstance(school.getVeldid());
			
			// The stored value is the previous screen's level, so adding 1 gives this screen's
			// level; GroepenBeheren sends 0, making the first screen level 1, and a missing key
			// also gives level 1.
			huidigNiveau = bundle.getInt("groep_keuze_niveau", 0) + 1;
			huidigNiveauId = bundle.getInt("groep_keuze_niveau_id", 0);
			
			String titel = school.getGroepsniveauTitel(huidigNiveau);
			
			if(titel != null && !titel.isEmpty())
			{
				setTitle(titel, R.id.fragmentActieveSchoolGroepNiveauSelectieTextViewTitle);
			}
			
			String text = school.getGroepsniveauInleiding(huidigNiveau);
			
			if(text != null && !text.isEmpty())
			{
				setTitle(text, R.id.fragmentActieveSchoolGroepNiveauSelectieTextViewText);
			}
			
			//Geef true mee zodat de namen van de groepen correct worden weergegeven.
			adapter = new GroepenBeherenAdapter(school, true, huidigNiveau);
			
			if(groepen != null)
			{
				groepen.setAdapter(adapter);
			}
			
			setAdapterData();
		}
		else
		{
			// Without arguments or a school there is nothing to list, so the screen goes back at
			// once.
			backAction();
		}
	}

	private void setListeners()
	{
		setOnClickListener(terug, onClickListenerBackAction);
		
		if(groepen != null)
		{
			groepen.setOnItemClickListener(itemClickListener);
		}
	}
}
