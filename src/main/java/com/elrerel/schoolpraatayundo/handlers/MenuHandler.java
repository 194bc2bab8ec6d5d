package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nietBeschikbaar.Start;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the menu items of one school, synced through action "2", and guarantees a local 'Menu'
 * entry with id 0.
 */
public class MenuHandler extends BaseHandler
{
	private int schoolID;
		
	//Menu(i)lijst
	/** Instellen van de MenuHandler. Het object laadt op dit punt uit de database. Daarnaast wordt het 'Menu'-object alvast toegevoegd als het nog niet bestaat. Er moet altijd een 'Menu' zijn.*/
	public MenuHandler(int pSchoolID) 
	{		
		schoolID = pSchoolID; 
		
		//Database laden
		loadFromDatabase(Menu.class, "veldid", " WHERE kindid = " + schoolID);
		
		//Controleren of het Menu(icoon) bestaat. Als deze niet bestaat dan moet deze nodig aangemaakt worden.
		if(getObjectByID(0) == null)
		{
			Menu hoofdMenuIcon = new Menu();
			
			hoofdMenuIcon.setNaam("Menu");
			hoofdMenuIcon.setVolgorde(0);
			hoofdMenuIcon.setVeldid(0);
			
			// The second argument false is passed to addObject for this locally created icon,
			// unlike server items which use the one-argument form.
			this.addObject(hoofdMenuIcon, false);
		}

		callCollectorListener = new CallCollectorListener()
		{
			//Als menu(items) afkomen van de server dan komen ze voorbij op deze manier
			@Override
			public void onActionResponse(String pAction, String pNetworkStatus, Object pResponse) 
			{	
				if(pAction.equals("2"))
				{
					JSONObject jsonObject = (JSONObject)pResponse;
					
					//Hier wordt eerst gekeken of het wel het menu voor de school is
					if(JSON.getIntFromJSONObject(jsonObject, "kindid") == schoolID)
					{
						if(pNetworkStatus.equals("ok"))
						{
							JSONArray menuItems = JSON.getJSONArrayFromData(jsonObject, "menuitems");
							
							int lenghtMenuItems = menuItems.length();
							
							for(int i = 0; i < lenghtMenuItems; i++)
							{
								JSONObject menuItemObject = JSON.getJSONObjectFromJSONArray(menuItems, i);
								
								Menu menu = (Menu)MenuHandler.this.getObjectByID(JSON.getIntFromJSONObject(menuItemObject, "veldid"));
								
								if(menu == null)
								{
									menu = new Menu(menuItemObject);
									
									MenuHandler.this.addObject(menu);
								}
								else
									menu.updateObjectWithJSONObject(menuItemObject);
							}
							
							MenuHandler.this.removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
							
							MenuHandler.this.actionCompletedSuccesfully(pAction, pNetworkStatus);
						}
						else
							MenuHandler.this.actionCompletedFailure(pAction, pNetworkStatus);
					}
				}
			}
			
			@Override	
			public void noInternetConnection() 
			{
				MenuHandler.this.actionnoInternetConnection("2");
			}
		};
	}
		
	//Public methods
	@Override
	/** Geeft een gesorteerde lijst van alle menu-items waarvoor een ander scherm dan Start bestaat, plus het Menu-item met id 0 */
	public List<BaseObject> getAllObjectsSortedCloned()
	{			
		if(objects != null)
		{	
			synchronized (syncObjectObjects) 
			{
				ArrayList<BaseObject> returnList = new ArrayList<BaseObject>();
				
				for (BaseObject object : objects.values()) 
				{
					Class classVanMenuItem = MainLoadFragment.getFragmentViaMenu((Menu)object);
					
					// Because && binds tighter than ||, id 0 is always included, while other items
					// need a known fragment that is not Start.
					if(classVanMenuItem != null && !classVanMenuItem.equals(Start.class) || object.getID() == 0) //De onderste voorwaarde is om het voor te bereiden voor Menuicoon
						returnList.add(object);
				}
				
				Collections.sort(returnList);
				
				return returnList;
			}
		}
		else
			return null;
	}
	
	/** Geeft een gesorteerde lijst van alle menu-items, met een nieuw 'Menu'-item erbij */
	public ArrayList<BaseObject> getMenus()
	{
		ArrayList<BaseObject> returnList = new ArrayList<BaseObject>();
		
		// This 'Menu' item is newly made on every call and has no veldid set, so it is separate
		// from the stored item with id 0.
		Menu mainMenu = new Menu();			
		mainMenu.setNaam("Menu");
		mainMenu.setVolgorde(0);
		returnList.add(mainMenu);
		
		// Reads objects without syncObjectObjects and without a null check, unlike the other
		// methods here.
		returnList.addAll(objects.values());
		
		Collections.sort(returnList);
		
		return returnList;
	}
	
	//Properties
	public int getSchoolID() 
	{
		return schoolID;
	}
	//Properties
	
	//Public methods
	public void haalMenuOp() 
	{
		CallCollector.addCallCollectorListener(callCollectorListener);
		
		HashMap<String, Object> opties = new HashMap<String, Object>();
		
		opties.put("epochMenu", getHighestEpoch());
		opties.put("schoolid", schoolID);
		
		// Unlike the media request, this action is queued with an extra 3.0F argument.
		CallCollector.addAction("2", opties, 3.0F);
	}
	
	public void notifyDatasetHasChangedInMenuLijst()
	{
		super.notifyDatasetHasChanged();
	}
	
	/** Geeft aan of een van de menu-items een blogmodule is */
	public boolean isBlogModuleActief()
	{	
		synchronized (syncObjectObjects) 
		{
			for (BaseObject object : objects.values()) 
			{
				// Every stored object is cast to Menu, so only Menu objects may be added to this
				// handler.
				if(((Menu)object).isBlogModule())
					return true;
			}
			
			return false;
		}
	}
	
	/** Geeft aan of een van de menu-items een chatmodule is */
	public boolean isChatModuleActief()
	{	
		synchronized (syncObjectObjects) 
		{
			for (BaseObject object : objects.values()) 
			{
				if(((Menu)object).isChatModule())
					return true;
			}
			
			return false;
		}
	}
	
	/** Geeft aan of een van de menu-items een badge heeft */
	public boolean hasMenuItemWithBadge()
	{	
		synchronized (syncObjectObjects) 
		{
			for (BaseObject object : objects.values()) 
			{
				if(((Menu)object).hasBadge())
					return true;
			}
			
			return false;
		}
	}
	//Public methods
}
