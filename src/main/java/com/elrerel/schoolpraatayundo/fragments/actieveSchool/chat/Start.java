/*
 * Acts as the entry point of the chat section and decides where the user goes. Users who are not
 * logged in, or who have no school account, go to the login screen. Otherwise account data is
 * requested, along with a server check that the account is complete enough for chat. The check's
 * result leads to the conversation overview, group management, an account completion screen, or an
 * alert. A conversation id taken from a push message is carried forward in the next fragment's
 * arguments so the overview can open it.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import org.json.JSONObject;

public class Start extends SchoolPraatFragmentOAuth
{
	/**
	 * Conversation id from a push message, passed on as "chat_gesprek_id_to_load" to the next
	 * fragment.
	 */
	private int chatGesprekIdToLoad;
	private ChatGesprekHandler chatGesprekHandler;

	private HandlerListener handlerListener = new HandlerListener()
	{
		@Override
		public void onActionCompleted(String callTag, String message, boolean success, Object object)
		{
			if (callTag.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT"))
			{
				// Success means the account is complete enough for chat; the message "nok" means
				// it must be completed first; any other message is shown as a server notification.
				if (success) runOnUiThread(() -> gaVerder());
				else if (message.equals("nok"))
				{
					runOnUiThread(() -> nextFragment(getArgumentsForNextFragment(),
					                                 AccountAanvullenOfBijwerken.class));
				}
				else SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
			}
		}

		@Override
		public void noInternetConnection(String callTag)
		{
			// Only shown for the completeness check and while this fragment has focus; the popup's
			// button reruns both calls.
			if ("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT".equals(callTag) &&
			    isFragmentMainFocusInFragmentHandler())
				SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(30,
				                                                 noInternetPopupClickListener);
		}
	};

	private final DialogInterface.OnClickListener noInternetPopupClickListener = (dialog, which) -> startCalls();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.createView(R.layout.fragment_actieveschool_chat_start, inflater, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (school != null)
		{
			setData();
			setListeners();
			startCalls();
		}
	}

	@Override
	public void onDestroyView()
	{
		// The same listener was set on both handlers, so it is removed from each.
		if (scholenAccountsHandler != null) scholenAccountsHandler.removeHandlerListener(handlerListener);
		if (chatGesprekHandler != null)
		{
			chatGesprekHandler.removeHandlerListener(handlerListener);
			chatGesprekHandler = null;
		}
		super.onDestroyView();
	}

	@Override
	public void updateFragmentData()
	{
		startCalls();
		super.updateFragmentData();
	}

	@Override
	protected Bundle getArgumentsForNextFragment()
	{
		Bundle b = super.getArgumentsForNextFragment();
		// Every forward navigation carries the pending push id, which OverzichtGesprekken reads
		// and then removes from its arguments.
		if (chatGesprekIdToLoad > 0) b.putInt("chat_gesprek_id_to_load", chatGesprekIdToLoad);
		return b;
	}

	@Override
	protected void handlePushMessage(String body, JSONObject dataPacket)
	{
		if (dataPacket != null && JSON.hasKey(dataPacket, "id"))
		{
			// The id is only stored here; it is opened after the completeness check passes and
			// navigation continues.
			chatGesprekIdToLoad = JSON.getIntFromJSONObject(dataPacket, "id");
		}
	}

	@Override
	protected void setActivtyDataGoed()
	{
		setNormaleNavigatieActie(true);
		setNormaleOptieActie(true);
	}

	@Override
	protected void shouldForceLogout()
	{
		nextFragment(getArgumentsForNextFragment(), Inloggen.class);
	}

	private void gaVerder()
	{
		if (scholenAccountsValuesHandler != null)
		{
			// An existing "chat_groep_aanmelding" value leads to the conversation list; without it
			// the user is sent to group management first. In both cases this fragment is removed.
			if (scholenAccountsValuesHandler.hasKey("chat_groep_aanmelding"))
			{
				nextFragmentAndRemoveSelf(getArgumentsForNextFragment(), OverzichtGesprekken.class);
			}
			else nextFragmentAndRemoveSelf(getArgumentsForNextFragment(), GroepenBeheren.class);
		}
	} //gaVerder

	private void setData()
	{
		if (oAuthHandler != null)
		{
			// A missing login, account or school sends the user to login, and the handler stays
			// null, so startCalls does nothing.
			if (!oAuthHandler.isLoggedIn() || scholenAccounts == null || school == null)
			{
				nextFragment(getArgumentsForNextFragment(), Inloggen.class);
			}
			else
			{
				SchoolPraatModel.setViewVisible(R.id.fragmentActiveschoolChatStartTextView);
				chatGesprekHandler = Factory.getChatGesprekHandler(school.getVeldid());
				chatGesprekHandler.setHandlerListener(handlerListener);
			}
		}
	} //setData

	private void setListeners()
	{
		if (scholenAccountsHandler != null) scholenAccountsHandler.setHandlerListener(handlerListener);
	} //setListeners

	private void startCalls()
	{
		if (chatGesprekHandler != null && scholenAccountsHandler != null)
		{
			// The count of 2 matches the two requests issued just below.
			CallCollector.setExecuteImmediatlyAfterNumberOfActions(2);
			scholenAccountsHandler.getDataFromTheServer(false);
			chatGesprekHandler.checkOfAccountVolledigGevuldIsVoorChat();
		}
	} //startCalls


}
