/*
 * Shows the chat groups the account has already joined and lets the user leave one or start
 * joining another. setData loads the yes/no labels, handlers and adapter, and setListeners
 * registers one HandlerListener with both the push-group handler and the accounts handler.
 * Callbacks from either handler rebuild the list on the UI thread. Tapping a joined row opens a
 * yes/no overlay, and yes starts a leave request. The isCallActive flag lets only one such request
 * run at a time. The add button starts the level chain at level 0, and the continue button only
 * goes back once a first sign-up key exists in the account values.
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
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.GroepSelectieItem;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.List;

public class GroepenBeheren extends SchoolPraatFragmentOAuth
{
	private PushGroepenHandler pushGroepenHandler;
	
	private ListView groepen;
	private GroepenBeherenAdapter adapter;
	private ImageView verder;
	private ImageView groepToevoegen;
	
	private GroepSelectieItem groepSelectieItem;
	
	private View.OnClickListener verderClickListener = view -> 
	{
		if(scholenAccountsValuesHandler != null)
		{
			//Kijk of er al een eerste aanmelding is geregistreerd.
			if(scholenAccountsValuesHandler.hasKey("chat_groep_aanmelding"))
			{
				backAction();
			}
			else
			{
				// Otherwise the alert with app text id 26 is shown and the screen stays open.
				SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(26);
			}
		}
	};
	
	private View.OnClickListener groepToevoegenClickListener = view ->
	{
		if(school == null)
		{
			return;
		}
		
		Bundle bundle = getArgumentsForNextFragment();
		// Level 0 and id 0 mean no level has been chosen yet; GroepNiveauSelectie adds 1 and opens
		// at level 1.
		bundle.putInt("groep_keuze_niveau", 0);
		bundle.putInt("groep_keuze_niveau_id", 0);
		
		// A school without group levels goes straight to GroepAanmeldenSelectie.
		if(school.getGroepsniveau_aantal() == 0)
		{
			nextFragment(bundle, GroepAanmeldenSelectie.class);
		}
		else
		{
			nextFragment(bundle, GroepNiveauSelectie.class);
		}
	};
	
	private HandlerListener handlerListener = new HandlerListener()
	{
		@Override
		public void onActionCompleted(String ACTION, String result, boolean success, Object obj)
		{
			// A successful "9" action rebuilds the list, and a failed one is ignored.
			if(ACTION.equals("9"))
			{
				if(success)
				{
					// The adapter change is posted to the UI thread instead of being made in the
					// callback.
					runOnUiThread(() -> setAdapterData());
				}
			}
			else if(ACTION.equals("CREATE_CHAT_GESPREK_DEELNAMEN"))
			{
				// The flag is cleared on any result so that a later yes tap can start a new
				// request.
				isCallActive = false;
				
				if(result.equals("ok"))
				{
					runOnUiThread(() -> setAdapterData());
				}
				else
				{
					//Mislukt :'(
					
					SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(SchoolPraatModel.getStringFromResources(R.string.let_op), SchoolPraatModel.getStringFromResources(R.string.aan_afmelden_mislukt), null, null);
				}
			}
		}

		@Override
		public void noInternetConnection(String action)
		{
			// Without a connection only the flag is reset, and no message is shown.
			if(action.equals("CREATE_CHAT_GESPREK_DEELNAMEN"))
			{
				isCallActive = false;
			}
		}
	};
	
	private View.OnClickListener chatGroepUitschrijvenButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The tapped row and the labels must both exist, because the yes label is what the
			// button tag is compared with.
			if(groepSelectieItem == null || stringJa == null)
			{
				return;
			}
			
			if(view.getTag() == null)
			{
				return;
			}
			
			// Buttons are added with their label as tag, so a tag equal to stringJa means yes; any
			// other button does nothing here.
			if(!view.getTag().equals(stringJa))
			{
				return;
			}
			
			// The flag blocks a second request while one is running; it is cleared by the handler
			// callbacks or by startInOfUitSchrijvenChat when it cannot start.
			if(!isCallActive)
			{
				isCallActive = true;
				
				startInOfUitSchrijvenChat();
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) ->
	{
		if(adapter != null)
		{
			// The item is kept in a field so the yes button listener knows which group to leave.
			groepSelectieItem = (GroepSelectieItem) adapter.getItem(position);
			
			if(groepSelectieItem == null)
			{
				return;
			}
			
			// Only joined rows, which setAdapterData marks as selected, open the leave
			// confirmation.
			if(!groepSelectieItem.isGeselecteerd())
			{
				return;
			}
			
			KnoppenOverlay knoppenOverlay = getAlertView();
			
			if(knoppenOverlay == null)
			{
				return;
			}
			
			// The overlay's title and text come from app text id 32.
			knoppenOverlay.setTitelAndTekstUseingAppTekstID(32);
			
			knoppenOverlay.addButton(this.stringJa, this.stringJa);
			knoppenOverlay.addButton(this.stringNee, this.stringNee);
			knoppenOverlay.setButtonClickListener(chatGroepUitschrijvenButtonListener);
			knoppenOverlay.onOpenSluitActie();
		}
	};
	
	private String stringJa, stringNee;
	
	@Override
    public boolean backButtonPressedActivity()
	{
		// If the conversation overview is already in the back stack, back is handled normally;
		// otherwise this screen is replaced by OverzichtGesprekken and false is returned.
		if(hasFragmentLoadedInBacklog(OverzichtGesprekken.class))
		{
			return super.backButtonPressedActivity();
		}
		else
		{
			nextFragmentAndRemoveSelf(getArgumentsForNextFragment(), OverzichtGesprekken.class);
			
			return false;
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.createView(R.layout.fragment_actieveschool_chat_groepen_beheren, inflater, container);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		if(rootView != null)
		{
			groepen = (ListView) findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenListViewGroepen);
			verder = (ImageView) findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenImageViewVerder);
			groepToevoegen = (ImageView) findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenImageViewGroepToevoegen);
		}
		
		if(school != null)
		{
			setData();
			setListeners();
			startCalls();
		}
	}
	
	/**
	 * The listener is removed from both handlers it was registered with in setListeners before the
	 * fields are cleared.
	 */
	@Override
	public void onDestroyView()
	{
		if(pushGroepenHandler != null)
		{
			pushGroepenHandler.removeHandlerListener(handlerListener);
			pushGroepenHandler = null;
		}
		
		if(scholenAccountsHandler != null)
		{
			scholenAccountsHandler.removeHandlerListener(handlerListener);
		}
		
		if(adapter != null)
		{
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		
		groepen = null;
		verder = null;
		groepToevoegen = null;
		groepSelectieItem = null;
		verderClickListener = null;
		groepToevoegenClickListener = null;
		handlerListener = null;
		itemClickListener = null;
		stringJa = stringNee = null;
		chatGroepUitschrijvenButtonListener = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void updateFragmentData()
	{
		startCalls();
		
		super.updateFragmentData();
	}
	
	@Override
	protected void setActivtyDataGoed()
	{
		setNormaleNavigatieActie(true);
		
		setNormaleOptieActie(true);
	}
	
	private void setAdapterData()
	{
		if(pushGroepenHandler != null && scholenAccountsValuesHandler != null && adapter != null)
		{
			// The joined groups are wrapped as selected, so each row shows the delete icon and
			// tapping it offers to leave.
			List<BaseObject> objects = pushGroepenHandler.getGekozenGroepen(scholenAccountsValuesHandler);
			
			if(objects != null)
			{
				ArrayList<BaseObject> groepSelectieItems = new ArrayList<BaseObject>(objects.size());
				
				for(BaseObject obj : objects)
				{
					GroepSelectieItem groepSelectieItem = new GroepSelectieItem((PushGroepen) obj, true);
					
					groepSelectieItems.add(groepSelectieItem);
				}
				
				adapter.setObjects(groepSelectieItems);
			}
		}
	}
	
	private void setData()
	{
		// The labels are also used as button tags, which the yes listener compares against.
		stringJa = SchoolPraatModel.getStringFromResources(R.string.yes);
		stringNee = SchoolPraatModel.getStringFromResources(R.string.no);
		
		setTextAndTitle(25, R.id.fragmentActieveSchoolChatGroepenBeherenTextViewTitle, R.id.fragmentActieveSchoolChatGroepenBeherenTextViewText);
		
		if(school != null)
		{
			pushGroepenHandler = Factory.getPushGroepenHandlerInstance(school.getVeldid());
		}
		
		if(scholenAccounts != null)
		{
			// The account values handler is fetched here from the account's veldid, because
			// setAdapterData needs it and returns early without it.
			scholenAccountsValuesHandler = Factory.getScholenAccountsValuesHandler(scholenAccounts.getVeldid());
		}
		
		// In list mode (false, level 0), names depend on the school's level count and not on one
		// level.
		adapter = new GroepenBeherenAdapter(school, false, 0);
		
		if(groepen != null)
		{
			groepen.setAdapter(adapter);
		}
		
		
		setAdapterData();
	}

	private void setListeners()
	{
		setOnClickListener(verder, verderClickListener);
		setOnClickListener(groepToevoegen, groepToevoegenClickListener);
		
		if(pushGroepenHandler != null)
		{
			pushGroepenHandler.setHandlerListener(handlerListener);
		}
		
		if(scholenAccountsHandler != null)
		{
			scholenAccountsHandler.setHandlerListener(handlerListener);
		}
		
		if(groepen != null)
		{
			groepen.setOnItemClickListener(itemClickListener);
		}
	}
	
	private void startCalls()
	{
	}
	
	private void startInOfUitSchrijvenChat()
	{
		// When something is missing, the flag is reset here because no handler callback will come
		// to clear it.
		if(groepSelectieItem == null || scholenAccountsHandler == null || school == null)
		{
			isCallActive = false;
			
			return;
		}
		
		SchoolActivity schoolActivity = (SchoolActivity) activity;
		
		int veldId = school.getVeldid();

		// The request passes the group id, an empty string and the "uitschrijven" action; its
		// result comes back as CREATE_CHAT_GESPREK_DEELNAMEN in handlerListener.
		scholenAccountsHandler.startInOfUitSchrijvenChat(groepSelectieItem.getGroepId(), "", "uitschrijven", schoolActivity, veldId);
	}
}
