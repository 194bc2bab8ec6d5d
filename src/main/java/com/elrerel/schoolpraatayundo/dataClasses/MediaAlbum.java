/*
 * Represents a media album with a title, description, date, time value, ordering value and a cover
 * image kept as an online address and a local path. JSON loading fills and saves the fields, and
 * clears the local path when the image epoch rises. getDownloadAfbeelding and handleDownloadedFile
 * then fetch the image and record where it was stored. Deletion and retention cleanup also reach
 * the media item handler obtained through Factory.getMediaItemHandlerInstance, so removing an
 * album also removes that handler's objects.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class MediaAlbum extends BaseObject
{
	/**
	 * Local path of the cover image; null or empty makes getDownloadAfbeelding offer a download.
	 */
	private String afbeeldingApp;
	private String afbeeldingOnline;
	private String datum;
	/**
	 * Cover image version from the server, compared on each JSON load to detect a changed image.
	 */
	private int epochAfbeelding;
	private String omschrijving;
	private int tijdstip;
	private String titel;
	private int volgorde;
	
	
	public MediaAlbum()
	{
		super("veldid");
	}
	
	////////////////////////////////////
	
	public MediaAlbum (JSONObject jsonObject)
	{
		super(jsonObject, "veldid");
	}
	
	////////////////////////////////////
	
	public MediaAlbum (Cursor cursor)
	{
		super(cursor,"veldid");
	}
	
	////////////////////////////////////
	
	public MediaAlbum (Cursor cursor, String externalKeyField)
	{
		super(cursor, externalKeyField);
	}
	
	
	
	
//	GETTER METHODEN
	
	public String getAfbeeldingApp ()
	{
		// Null becomes an empty string and is stored, so callers never receive null.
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
		// Returns a Download only for a non-empty online address with no local path yet; after a
		// successful download this returns null.
		if (afbeeldingOnline != null && !afbeeldingOnline.equals("") && (afbeeldingApp == null || afbeeldingApp.equals("")))
		{
			Download download = new Download(getDefaultFileName(), getClass().toString(), afbeeldingOnline);
			download.setInstance(this);
			return download;
		}
		return null;
	}
	
	////////////////////////////////////
	
	public String getDatum ()
	{
		return datum;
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
	
	public int getTijdstip ()
	{
		return tijdstip;
	}
	
	////////////////////////////////////
	
	public String getTitel ()
	{
		return titel;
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
	
	public void setDatum (String datum)
	{
		this.datum = datum;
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
	
	public void setTijdstip (int tijdstip)
	{
		this.tijdstip = tijdstip;
	}
	
	////////////////////////////////////
	
	public void setTitel (String titel)
	{
		this.titel = titel;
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
		// Read before the overwrite so the check below can tell whether the server image is newer,
		// e.g. 100 then 150 clears the local path, while an equal epoch keeps it.
		int oudeEpoch = epochAfbeelding;
		afbeeldingOnline = JSON.getStringFromJSONObject(jsonObject, "afbeelding");
		datum = JSON.getStringFromJSONObject(jsonObject, "datum");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		epochAfbeelding = JSON.getIntFromJSONObject(jsonObject, "epochafbeelding");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		omschrijving = JSON.getStringFromJSONObject(jsonObject, "omschrijving");
		tijdstip = JSON.getIntFromJSONObject(jsonObject, "tijdstip");
		titel = JSON.getStringFromJSONObject(jsonObject, "titel");
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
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
		// Results for any other address, such as one replaced since the request, are ignored.
		if (download.getIdentifier().equals(afbeeldingOnline))
		{
			// On failure the path stays empty and the image is offered for download again.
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
		// The cover file is removed first, then the handler's objects, then the album record
		// itself.
		removeFiles();
		// The handler is looked up with getID(), and all its objects are removed before the album
		// record is deleted.
		Factory.getMediaItemHandlerInstance(getID()).removeAllObjects();
		super.removeFromDatabase();
	}
	
	////////////////////////////////////
	
	@Override
	public void removeFilesThatHitTheRetentionLimit ()
	{
		// epoch is in seconds; multiplying by 1000L keeps the arithmetic in long. With epoch
		// 1,000,000 the cover becomes due for removal at 8,776,000,000 ms on the clock.
		super.removeFilesThatHitTheRetentionLimit();
		// 90 days in milliseconds
		if (System.currentTimeMillis() - epoch * 1000L >= 7776000000L)
		{
			// Only the cover file is deleted and its cleared path saved; the album record remains.
			removeFiles();
			saveDataToDatabase();
		}
		// Runs on every call, whatever the album's own age; this handler is looked up with
		// getVeldid().
		Factory.getMediaItemHandlerInstance(getVeldid()).removeFilesThatHitTheRetentionLimit(false);
	}

	
	
	
//	INTERFACE METHODEN
	
	@Override
	public int compareTo (BaseObject object)
	{
		// Ascending by volgorde, returning -1, 0 or 1 without subtraction; the cast throws
		// ClassCastException for a non-MediaAlbum argument.
		return (volgorde > ((MediaAlbum) object).getVolgorde() ? 1 : (volgorde < ((MediaAlbum) object).getVolgorde() ? -1 : 0));
	}
	
	
	
	
//	CACHE METHODEN
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(54);
	
	/**
	 * Static map shared by all MediaAlbum instances and kept apart from the other subclasses'
	 * caches.
	 */
	@Override
	protected void addMethodToCache (String methodName, Method method)
	{
		if (methodCache != null)
		{
			methodCache.put(methodName, method);
		}
	}
	
	////////////////////////////////////
	
	@Override
	protected Method getMethodViaCache (String methodName)
	{
		// Null means the name has not been cached yet.
		if (methodCache != null)
		{
			return methodCache.get(methodName);
		}
		return null;
	}
	
	
	
	
//	PRIVATE METHODEN
	
	private void removeFiles ()
	{
		// Stores the return value of removeFile as the new path, which callers then save.
		afbeeldingApp = removeFile(afbeeldingApp);
	}
}
