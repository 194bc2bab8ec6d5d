/*
 * Shows the current school's chat conversations in a list, opens a chosen one in
 * OverzichtBerichten, and keeps the list fresh. On activity creation it builds the handler and
 * adapter, fetches once, and then polls every 30 seconds. A push broadcast received while resumed
 * also triggers a fetch. A conversation id can arrive from the fragment arguments, from a push
 * message, or be left pending until a fetch succeeds. isPushMessageHandled is shared by these
 * paths and records that a conversation was opened for a push.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import org.json.JSONObject;

public class OverzichtGesprekken extends SchoolPraatFragmentOAuth
{
	/**
	 * isPushMessageHandled becomes true once a conversation has been opened for a push id;
	 * isReceiverRegistered keeps receiver registration and unregistration paired.
	 */
	private boolean isPushMessageHandled, isReceiverRegistered;
	/**
	 * Conversation id waiting to be opened, set from the arguments or a push packet; zero or less
	 * means nothing is pending.
	 */
	private int chatGesprekIdToLoad;
	private ChatGesprekHandler chatGesprekHandler;
	private OverzichtGesprekkenAdapter adapter;

	private LocalBroadcastManager broadcastManager;

	private ListView listView;

	private HandlerListener handlerListener = new HandlerListener()
	{
		@Override
		public void onActionCompleted(String callTag, String message, boolean success, Object object)
		{
			// Only the conversation fetch is handled here; other call tags fall through silently.
			if (callTag.equals("GET_CHAT_GESPREKKEN"))
			{
				if (!success)
				{
					SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
				}
				else if (chatGesprekIdToLoad > 0)
				{
					isPushMessageHandled = true;
					// The lookup and navigation are posted to the UI thread because they change
					// fragments; if the id is still unknown nothing opens.
					runOnUiThread(() ->
					{
						BaseObject obj = chatGesprekHandler.getObjectByID(chatGesprekIdToLoad);
						if (obj != null)
						{
							Bundle arguments = new Bundle();
							arguments.putInt("chat_gesprek_id", obj.getVeldid());
							nextFragment(arguments, OverzichtBerichten.class);
						}
					});
				}
			}
		}

		@Override
		public void noInternetConnection(String callTag)
		{
		}
	};

	private Runnable chatGesprekkenRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// onDestroyView nulls the handler, so a run that slips through after destruction stops
			// here and does not reschedule.
			if (chatGesprekHandler != null)
			{
				chatGesprekHandler.getDataFromTheServer(true);
				// Reschedules itself every 30000 ms (30 s) for as long as pollingAlowedToRun stays
				// true, forming the polling loop.
				if (pollingAlowedToRun) SchoolPraatModel.postDelayed(this, 30000);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, i, l) ->
	{
		if (adapter != null)
		{
			ChatGesprek chatGesprek = (ChatGesprek) adapter.getItem(i);
			if (chatGesprek != null)
			{
				// Starts from the base arguments for the next fragment and adds the tapped
				// conversation's id.
				Bundle arguments = getArgumentsForNextFragment();
				arguments.putInt("chat_gesprek_id", chatGesprek.getVeldid());
				nextFragment(arguments, OverzichtBerichten.class);
			}
		}
	};

	private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any local push broadcast causes a full refetch instead of reading the intent.
			startCalls();
		} //onReceive
	}; //registrationBroadcastReceiver

	private View.OnClickListener chatGesprekkenOptiesClickListener = view ->
	{
		// Only views tagged with a known String act; an unknown or missing tag is ignored.
		if (view != null && view.getTag() instanceof String)
		{
			String viewTag = (String) view.getTag();
			switch (viewTag)
			{
				case "groepen_beheren":
				{
					nextFragment(getArgumentsForNextFragment(), GroepenBeheren.class);
					break;
				}
				case "nieuw_gesprek":
				{
					nextFragment(getArgumentsForNextFragment(), AanmakenGroepKeuze.class);
					break;
				}
			} //switch
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.createView(R.layout.fragment_actieveschool_chat_gesprekken_overzicht, inflater, container);
	} //onCreateView

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without a root view nothing is set up, so no handler, adapter, fetch or polling exists.
		if (rootView != null)
		{
			listView = (ListView) findViewById(R.id.fragmentChatGesprekkenOverzichtListView);
			
			// setData must run first, because the listeners, the fetch and the polling all need
			// the handler it creates.
			setData();
			setListeners();
			startCalls();
			startRunnable();
		}
	} //onActivityCreated

	@Override
	public void onDestroyView()
	{
		if (chatGesprekHandler != null)
		{
			chatGesprekHandler.removeHandlerListener(handlerListener);
			chatGesprekHandler = null;
		}
		// Cancelling the pending post stops the 30-second loop; nulling the runnable afterwards
		// ensures it cannot be posted again.
		if (chatGesprekkenRunnable != null)
		{
			SchoolPraatModel.removeCallbacks(chatGesprekkenRunnable);
			chatGesprekkenRunnable = null;
		}
		if (adapter != null)
		{
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		listView = null;
		handlerListener = null;
		itemClickListener = null;
		broadcastManager = null;
		registrationBroadcastReceiver = null;
		chatGesprekkenOptiesClickListener = null;
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with onResume, so push broadcasts trigger fetches only while the fragment is in
		// the foreground.
		unregisterPushNotificationReceiver();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerPushNotificationReceiver();
	}

	public void rechtsBovenClick()
	{
		if (activity != null)
		{
			((SchoolActivity) activity).openChatGesprekkenOpties(chatGesprekkenOptiesClickListener);
		}
		
	}

	@Override
	protected void setActivtyDataGoed()
	{
		setNormaleNavigatieActie(true);
		setNormaleOptieActie(false);
		// Replaces the header chat option with the new-item icon used for this screen.
		if (activity != null) ((SchoolActivity) activity).setChatOptie(R.drawable.icon_header_new);
	}

	@Override
	protected void handlePushMessage(String body, JSONObject dataPacket)
	{
		// Packets without an id are shown as a plain notification alert containing the body.
		if (JSON.hasKey(dataPacket, "id"))
		{
			int id = JSON.getIntFromJSONObject(dataPacket, "id");
			// The id is stored even when it cannot be opened yet, so a later successful fetch can
			// open it.
			chatGesprekIdToLoad = id;
			// Opens at most once per push; if the conversation is not cached yet, it is left to
			// the fetch callback.
			if (!isPushMessageHandled && id > 0 && chatGesprekHandler != null)
			{
				BaseObject obj = chatGesprekHandler.getObjectByID(id);
				if (obj != null)
				{
					isPushMessageHandled = true;
					Bundle arguments = getArgumentsForNextFragment();
					arguments.putInt("chat_gesprek_id", obj.getVeldid());
					nextFragment(arguments, OverzichtBerichten.class);
				}
			}
		} //id
		else SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(R.string.notificatie_bericht, body);
		
	} //handlePushMessage
	
	//////////////////////
	//
	// Listeners
	//
	//////////////////////

	private void registerPushNotificationReceiver()
	{
		// The flag prevents a second registration when onResume runs repeatedly; with no broadcast
		// manager nothing is registered.
		if (!isReceiverRegistered)
		{
			if (broadcastManager != null)
			{
				broadcastManager.registerReceiver(registrationBroadcastReceiver,
				                                  new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
				isReceiverRegistered = true;
			}
		}
	} //registerPushNotificationReceiver

	private void unregisterPushNotificationReceiver()
	{
		if (isReceiverRegistered)
		{
			if (broadcastManager != null)
			{
				broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
				isReceiverRegistered = false;
			}
		}
	} //unregisterPushNotificationReceiver

	private void setData()
	{
		if (scholenAccounts != null && school != null)
		{
			chatGesprekHandler = Factory.getChatGesprekHandler(school.getID());
		}

		// Without an activity there is no broadcast manager, so push broadcasts are never
		// received.
		if (activity != null) broadcastManager = LocalBroadcastManager.getInstance(activity);

		adapter = new OverzichtGesprekkenAdapter(school);

		if (chatGesprekHandler != null)
		{
			Bundle arguments = getArguments();
			if (arguments != null)
			{
				chatGesprekIdToLoad = arguments.getInt("chat_gesprek_id_to_load");
				// Removed so the same id is not opened again when the view is recreated from these
				// arguments.
				arguments.remove("chat_gesprek_id_to_load");
			}
			
			// When the pending conversation is already cached it opens at once, and the early
			// return skips the adapter setup and list binding.
			if (chatGesprekIdToLoad > 0)
			{
				BaseObject obj = chatGesprekHandler.getObjectByID(chatGesprekIdToLoad);
				if (obj != null)
				{
					isPushMessageHandled = true;
					Bundle b = new Bundle();
					b.putInt("chat_gesprek_id", obj.getVeldid());
					nextFragment(b, OverzichtBerichten.class);
					return;
				}
			}
			// Fills the list from a sorted clone of the cached objects, then lets the handler
			// signal data changes to the adapter.
			adapter.setObjects(chatGesprekHandler.getAllObjectsSortedCloned());
			adapter.setBaseHandlerDataChangedListener(chatGesprekHandler);
		}

		if (listView != null) listView.setAdapter(adapter);
	} //setData

	private void setListeners()
	{
		if (chatGesprekHandler != null) chatGesprekHandler.setHandlerListener(handlerListener);
		if (listView != null) listView.setOnItemClickListener(itemClickListener);
	} //setListeners

	//////////////////////
	//
	// Calls
	//
	//////////////////////

	private void startCalls()
	{
		if (chatGesprekHandler != null)
		{
			chatGesprekHandler.getDataFromTheServer(true);
		}
	} //startCalls

	private void startRunnable()
	{
		if (chatGesprekHandler != null)
		{
			// The first poll waits 30 s because startCalls has just fetched.
			SchoolPraatModel.postDelayed(chatGesprekkenRunnable, 30000);
		}
	} //startRunnable
	
	
} //class OverzichtGesprekken
