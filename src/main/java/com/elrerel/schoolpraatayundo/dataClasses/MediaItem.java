/*
 * Represents one media item: a title, description, kind, optional video address, ordering value
 * and a thumbnail image kept as an online address and a local path. loadDataWithJSONObject fills
 * and saves all fields and clears the local path when the image epoch rises. getDownloadAfbeelding
 * offers a Download while the local path is empty, and handleDownloadedFile writes the stored path
 * back and saves. Local files are removed on deletion and once the record's epoch is 90 days old.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class MediaItem extends BaseObject
{
	/**
	 * Local thumbnail path; null or empty means it still has to be downloaded.
	 */
	private String afbeeldingApp;
	private String afbeeldingOnline;
	/**
	 * Thumbnail version from the server, compared with each new JSON value.
	 */
	private int epochAfbeelding;
	private String omschrijving;
	private String soort;
	private String titel;
	private String videoUrl;
	private int volgorde;
	
	
	public MediaItem()
	{
		super("veldid");
	}
	
	////////////////////////////////////
	
	public MediaItem (JSONObject jsonObject)
	{
		super(jsonObject, "veldid");
	}
	
	////////////////////////////////////
	
	public MediaItem (Cursor cursor)
	{
		super(cursor,"veldid");
	}
	
	////////////////////////////////////
	
	public MediaItem (Cursor cursor, String externalKeyField)
	{
		super(cursor, externalKeyField);
	}
	
	
	
	
//	GETTER METHODEN
	
	public String getAfbeeldingApp ()
	{
		// Replaces null with an empty string and keeps it, so later reads also see the empty
		// string.
		if (afbeeldingApp == null)
		{
			afbeeldingApp = "";
		}
		return afbeeldingApp;
	}
	
	////////////////////////////////////
	
	public String getAfbeeldingOnline ()
	{
		return afbeeldingOnline;
	}
	
	////////////////////////////////////
	
	public Download getDownloadAfbeelding ()
	{
		// Needs a non-empty online address and no local path; otherwise returns null, for example
		// after handleDownloadedFile has stored a path.
		if (afbeeldingOnline != null && !afbeeldingOnline.equals("") && (afbeeldingApp == null || afbeeldingApp.equals("")))
		{
			Download download = new Download(getDefaultFileName(), getClass().toString(), afbeeldingOnline);
			download.setInstance(this);
			return download;
		}
		return null;
	}
	
	////////////////////////////////////
	
	public int getEpochAfbeelding ()
	{
		return epochAfbeelding;
	}
	
	////////////////////////////////////
	
	public String getOmschrijving ()
	{
		return omschrijving;
	}
	
	////////////////////////////////////
	
	public String getSoort ()
	{
		return soort;
	}
	
	////////////////////////////////////
	
	public String getTitel ()
	{
		return titel;
	}
	
	////////////////////////////////////
	
	public String getVideoUrl ()
	{
		// Null is turned into an empty string and stored, so callers can test for no video with
		// isEmpty.
		if (videoUrl == null)
		{
			videoUrl = "";
		}
		return videoUrl;
	}
	
	////////////////////////////////////
	
	public int getVolgorde ()
	{
		return volgorde;
	}
	
	
	//	SETTER METHODEN
	
	public void setAfbeeldingApp (String afbeeldingApp)
	{
		this.afbeeldingApp = afbeeldingApp;
	}
	
	////////////////////////////////////
	
	public void setAfbeeldingOnline (String afbeeldingOnline)
	{
		this.afbeeldingOnline = afbeeldingOnline;
	}
	
	////////////////////////////////////
	
	public void setEpochAfbeelding (int epochAfbeelding)
	{
		this.epochAfbeelding = epochAfbeelding;
	}
	
	////////////////////////////////////
	
	public void setOmschrijving (String omschrijving)
	{
		this.omschrijving = omschrijving;
	}
	
	////////////////////////////////////
	
	public void setSoort (String soort)
	{
		this.soort = soort;
	}
	
	////////////////////////////////////
	
	public void setTitel (String titel)
	{
		this.titel = titel;
	}
	
	////////////////////////////////////
	
	public void setVideoUrl (String url)
	{
		this.videoUrl = url;
	}
	
	////////////////////////////////////
	
	public void setVolgorde (int volgorde)
	{
		this.volgorde = volgorde;
	}
	
	
	
	
//	OVERIGE METHODEN
	
	@Override
	protected void loadDataWithJSONObject (JSONObject jsonObject)
	{
		// Captured before the overwrite so the new epoch can be compared with the old one: 100
		// then 150 clears the local path, while 150 then 150 keeps it.
		int oudeEpoch = epochAfbeelding;
		afbeeldingOnline = JSON.getStringFromJSONObject(jsonObject, "afbeelding");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		epochAfbeelding = JSON.getIntFromJSONObject(jsonObject, "epochafbeelding");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		omschrijving = JSON.getStringFromJSONObject(jsonObject, "omschrijving");
		soort = JSON.getStringFromJSONObject(jsonObject, "soort");
		titel = JSON.getStringFromJSONObject(jsonObject, "titel");
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
		videoUrl = JSON.getStringFromJSONObject(jsonObject, "videourl");
		volgorde = JSON.getIntFromJSONObject(jsonObject, "volgorde");
		if (oudeEpoch < epochAfbeelding)
		{
			afbeeldingApp = "";
		}
		// Saved before the base class receives the JSON.
		saveDataToDatabase();
		super.loadDataWithJSONObject(jsonObject);
	}
	
	////////////////////////////////////
	
	@Override
	public void handleDownloadedFile (Download download)
	{
		// A download is used only if its identifier still equals the current online address.
		if (download.getIdentifier().equals(afbeeldingOnline))
		{
			// A failed download leaves the path unset, so the next getDownloadAfbeelding call
			// offers it again.
			if (download.isGelukt())
			{
				afbeeldingApp = download.getFileNameAndDirectory();
				saveDataToDatabase();
			}
		}
	}
	
	////////////////////////////////////
	
	@Override
	public void removeFromDatabase ()
	{
		// The local thumbnail is removed before the base class deletes the record.
		removeFiles();
		super.removeFromDatabase();
	}
	
	////////////////////////////////////
	
	@Override
	public void removeFilesThatHitTheRetentionLimit ()
	{
		// epoch holds seconds; the 1000L factor makes the product a long and avoids int overflow.
		// With epoch 1,000,000 the file is due for removal at 8,776,000,000 ms.
		super.removeFilesThatHitTheRetentionLimit();
		// 90 days in milliseconds
		if (System.currentTimeMillis() - epoch * 1000L >= 7776000000L)
		{
			// Deletes only the local file and saves the cleared path; the record stays.
			removeFiles();
			saveDataToDatabase();
		}
	}
	
	
	
	
//	INTERFACE METHODEN
	
	@Override
	public int compareTo (BaseObject object)
	{
		// Ascending by volgorde via comparisons, e.g. 5 against 3 gives 1; any non-MediaItem
		// argument makes the cast throw ClassCastException.
		return (volgorde > ((MediaItem) object).getVolgorde() ? 1 : (volgorde < ((MediaItem) object).getVolgorde() ? -1 : 0));
	}
	
	
	
	
//	CACHE METHODEN
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(54);
	
	/**
	 * Static, so all MediaItem instances share one name-to-Method map.
	 */
	@Override
	protected void addMethodToCache (String methodName, Method method)
	{
		if (methodCache != null)
		{
			methodCache.put(methodName, method);
		}
	}
	
	
	/**
	 * Null for names not yet added.
	 */
	@Override
	protected Method getMethodViaCache (String methodName)
	{
		if (methodCache != null)
		{
			return methodCache.get(methodName);
		}
		return null;
	}
	
	
	
	
//	PRIVATE METHODEN
	
	private void removeFiles ()
	{
		// The path becomes whatever removeFile returns.
		afbeeldingApp = removeFile(afbeeldingApp);
	}
}
