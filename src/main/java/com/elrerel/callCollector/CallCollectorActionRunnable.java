/*
 * Performs one batched call for an ActionObject on its own thread and turns the JSON reply into
 * listener notifications via CallCollector.notifyOnActionResponse. For OAuth calls it first waits
 * until the handler reports a valid access token, and an OAuthListener wakes it to retry or stop.
 * run registers that listener, does the call and then drops its references, so an instance is used
 * once. A failed connection shows a toast and reports no connection instead of parsing.
 */
package com.elrerel.callCollector;

import android.content.ContentValues;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolpraatayundo.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCollectorActionRunnable implements Runnable
{
	/**
	 * Monitor for the OAuth wait; wakeUpCalled records a wake-up that arrives before wait() so it
	 * is not lost.
	 */
	private final Object waitObject= new Object();
	private ActionObject actionObject;
	private boolean canProceed, wakeUpCalled;
	private OAuthHandler oAuthHandler;
	/**
	 * canProceed true makes the waiting thread retry startCall; false ends the call.
	 */
	private OAuthListener oAuthListener= new OAuthListener()
	{
		@Override
		public void canProceed()
		{
			canProceed= true;
			wakeUp();
		}

		@Override
		public void shouldForceLogout()
		{

		}

		@Override
		public void shouldStop()
		{
			canProceed= false;
			wakeUp();
		}
	};

	public CallCollectorActionRunnable(ActionObject actionObject)
	{
		this.actionObject=actionObject;
		oAuthHandler= Factory.getoAuthHandler();
	}

	public String encryptData(String data)
	{
		return Encryptor.encryptDataStringInStringOut(data);
	}

	/**
	 * Null or unparsable results are ignored; OAuth status is checked only for OAuth calls, and a
	 * failed check blocks in waitForOauth, which may resend the whole call.
	 */
	public void parseReceivedData(String results)
	{
		JSONObject returning= null;
		JSONObject notificationObject;
		BaseModel.logCallCollector("result: " + this+" "+results);
		if(results!=null)
		{
			try
			{
				returning= new JSONObject(results);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			if(returning!=null)
			{
				boolean ok= true;
				if(actionObject!=null)
				{
					if(!actionObject.isUseingOAuth())
					{
						ok= true;
					}
					else
					{
						ok= oAuthHandler.checkOAuthStatusInResponse(returning);
					}
				}
				if(ok)
				{
					// "notificationsOrErrors" maps each name to a title, and the data sits under a
					// top-level key of the same name, e.g.
					// {"notificationsOrErrors":{"X":"t"},"X":{...}} notifies (X, "t", {...}).
					notificationObject= JSON.getJSONObjectFromData(returning, "notificationsOrErrors");
					if(notificationObject!=null)
					{
						Iterator keysIT= notificationObject.keys();
						while(keysIT.hasNext())
						{
							JSONObject dataObject;
							String notificationOfErrorName= (String)keysIT.next();
							if(!notificationOfErrorName.equals(""))
							{
								String title= JSON.getStringFromJSONObject(notificationObject, notificationOfErrorName);
								dataObject= JSON.getJSONObjectFromData(returning, notificationOfErrorName);
								if(title!=null&&dataObject!=null)
								{
									CallCollector.notifyOnActionResponse(notificationOfErrorName, title, dataObject);
								}
								else if(notificationOfErrorName.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN"))
								{
									CallCollector.notifyOnActionResponse(notificationOfErrorName, title, new JSONObject());
								}
							}
						}
					}
				}
				else
				{
					waitForOauth();
				}
			}
		}
	}

	@Override
	public void run()
	{
		// Marks the activity as needed for the whole call, including any OAuth wait.
		BaseModel.setActivityStillNeeded(true);
		oAuthHandler.addOAuthListener(oAuthListener);
		startCall();
		releaseData();
		BaseModel.setActivityStillNeeded(false);
	}

	/**
	 * Returns "" for empty input or when decoding fails.
	 */
	private String decryptData(byte[] data)
	{
		String returning= "";
		if(data.length>0)
		{
			String dataString;
			try
			{
				dataString=new String(data);
				byte[] decrypted=Encryptor.decryptDataStringInByteOut(dataString);
				returning= new String(decrypted, "UTF-8");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return returning;
	}

	private void doCall()
	{
		URL url;
		URLConnection urlConnection;
		String response= null;
		boolean internetAvailable= true;
		try
		{
			// Always a POST to the fixed call-collector URL, whether the connection is HTTPS or
			// plain HTTP.
			url= new URL(DefaultValues.BASE_URL_CALL_COLLECTOR);
			urlConnection= url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			if(urlConnection instanceof HttpsURLConnection)
			{
				HttpsURLConnection httpsURLConnection=(HttpsURLConnection)urlConnection;
				httpsURLConnection.setRequestMethod("POST");
			}
			else if(urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
				httpURLConnection.setRequestMethod("POST");
			}
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// The body must be written and closed before getInputStream, which sends the request
			// and reads the reply.
			DataOutputStream request= new DataOutputStream(urlConnection.getOutputStream());
			request.writeBytes(getQuery(getPOST()));
			request.flush();
			request.close();
			InputStream is= urlConnection.getInputStream();
			// getContentLength gives -1 when unknown; the fallback header then defaults to 0 when
			// absent, so the body is still read.
			int contentLenght= urlConnection.getContentLength();
			if(contentLenght<=0)
			{
				contentLenght= urlConnection.getHeaderFieldInt("FrisBEE-Content-Lengte-Fallback", 0);
			}
			if(contentLenght>=0)
			{
				// The length only sizes the buffer; reading always runs to end of stream.
				ByteArrayOutputStream outputStream= new ByteArrayOutputStream(contentLenght);
				byte[] buffer= new byte[8192];
				int len;
				while((len=is.read(buffer))!=-1)
				{
					outputStream.write(buffer, 0, len);
				}
				is.close();
				response= new String(outputStream.toByteArray());
			}
			else
			{
				internetAvailable= false;
			}
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
			internetAvailable= false;
		}
		catch(ProtocolException e)
		{
			e.printStackTrace();
			internetAvailable= false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			internetAvailable= false;
		}
		if(!internetAvailable)
		{
			BaseModel.makeToast(R.string.no_connection, false);
			CallCollector.noInternetConnection();
		}
		else
		{
			parseReceivedData(response);
		}
	}

	private ContentValues getPOST()
	{
		ContentValues contentValues= CallCollector.parseCall(actionObject.getCallCollection());
		return contentValues;
	}

	/**
	 * Builds form-encoded text, e.g. {a="1 2", b="x"} gives "a=1+2&b=x"; a null ContentValues
	 * gives "".
	 */
	private String getQuery(ContentValues contentValues) throws UnsupportedEncodingException
	{
		StringBuilder result= new StringBuilder();
		boolean first= true;
		if(contentValues!=null)
		{
			Set<String> keys= contentValues.keySet();
			for(String key : keys)
			{
				if(first)
				{
					first= false;
				}
				else
				{
					result.append("&");
				}
				result.append(URLEncoder.encode(key, "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(contentValues.getAsString(key), "UTF-8"));
			}
		}
		BaseModel.logCallCollector("aanvraag: " + result.toString());
		return result.toString();
	}

	/**
	 * Detaches the listener and drops references, so the instance cannot run again.
	 */
	private void releaseData()
	{
		oAuthHandler.removeOAuthListener(oAuthListener);
		oAuthHandler= null;
		oAuthListener= null;
		actionObject= null;
	}

	private void startCall()
	{
		// A token that is not valid yet makes the call wait, and waitForOauth calls startCall
		// again, so this repeats until a call is made or shouldStop arrives.
		if(actionObject.isUseingOAuth())
		{
			if(oAuthHandler.isAccessTokenValid())
			{
				doCall();
			}
			else
			{
				waitForOauth();
			}
		}
		else
		{
			doCall();
		}
	}

	/**
	 * Skips the wait when a wake-up already came, then clears the flag so the next wait blocks.
	 */
	private void waitForOauth()
	{
		synchronized(waitObject)
		{
			try
			{
				if(!wakeUpCalled)
				{
					canProceed= false;
					waitObject.wait();
				}
				wakeUpCalled= false;
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if(canProceed)
		{
			startCall();
		}
	}

	/**
	 * notify wakes the one thread waiting on this instance's monitor.
	 */
	private void wakeUp()
	{
		synchronized(waitObject)
		{
			wakeUpCalled= true;
			waitObject.notify();
		}
	}
}
