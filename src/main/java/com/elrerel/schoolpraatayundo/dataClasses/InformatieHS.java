/*
 * Holds one information entry: a title, intro text, ordering value and one image, kept both as an
 * online address and as a local file path. loadDataWithJSONObject fills the fields from a server
 * object and saves them. While no local path is known, getDownloadAfbeelding offers a Download,
 * and handleDownloadedFile stores the path it produced and saves again. A rising image epoch in
 * incoming JSON clears the local path so the image is fetched again, and removeFiles clears it on
 * deletion or after 90 days.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class InformatieHS extends BaseObject
{
	/**
	 * Local path of the downloaded image; null or empty means there is no local copy, which is the
	 * state in which getDownloadAfbeelding returns a Download.
	 */
	private String afbeeldingApp;
	private String afbeeldingOnline;
	/**
	 * Image version from the server; each JSON load compares the stored value with the new one to
	 * decide whether the local copy is stale.
	 */
	private int epochAfbeelding;
	private String inleiding;
	/**
	 * Not read in loadDataWithJSONObject; only setSchoolID changes it.
	 */
	private int schoolID;
	private String titel;
	private int volgorde;
	
	
	public InformatieHS()
	{
		super("veldid");
	}
	
	////////////////////////////////////
	
	public InformatieHS (JSONObject jsonObject)
	{
		super(jsonObject, "veldid");
	}
	
	////////////////////////////////////
	
	public InformatieHS (Cursor cursor)
	{
		super(cursor,"veldid");
	}
	
	////////////////////////////////////
	
	public InformatieHS (Cursor cursor, String externalKeyField)
	{
		super(cursor, externalKeyField);
	}
	
	
	
	
//	GETTER METHODEN
	
	public String getAfbeeldingApp ()
	{
		// Null is replaced by an empty string and stored, so callers can use equals on the result
		// without a null check.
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
		// A download is offered only when there is a non-empty online address and no local path,
		// so once handleDownloadedFile has stored a path this returns null.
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
	
	public String getInleiding ()
	{
		return inleiding;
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
	
	public void setEpochAfbeelding (int epochAfbeelding)
	{
		this.epochAfbeelding = epochAfbeelding;
	}
	
	////////////////////////////////////
	
	public void setInleiding (String inleiding)
	{
		this.inleiding = inleiding;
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
		// The old image epoch is captured before the fields are overwritten so the check below
		// compares old against new: 100 then 150 clears the local path, while 150 then 150 keeps
		// it.
		int oudeEpoch = epochAfbeelding;
		afbeeldingOnline = JSON.getStringFromJSONObject(jsonObject, "afbeelding");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		epochAfbeelding = JSON.getIntFromJSONObject(jsonObject, "epochafbeelding");
		inleiding = JSON.getStringFromJSONObject(jsonObject, "inleiding");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		titel = JSON.getStringFromJSONObject(jsonObject, "titel");
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
		volgorde = JSON.getIntFromJSONObject(jsonObject, "volgorde");
		if (oudeEpoch < epochAfbeelding)
		{
			afbeeldingApp = "";
		}
		// Saved before the base class receives the JSON, so the stored row already holds the new
		// values.
		saveDataToDatabase();
		super.loadDataWithJSONObject(jsonObject);
	}
	
	////////////////////////////////////
	
	@Override
	public void handleDownloadedFile (Download download)
	{
		// Only a download whose identifier equals the current online address is accepted; if the
		// address changed after the request, the result is dropped.
		if (download.getIdentifier().equals(afbeeldingOnline))
		{
			// A failed download leaves the path empty, so getDownloadAfbeelding will offer the
			// image again.
			if (download.isGelukt())
			{
				afbeeldingApp = download.getFileNameAndDirectory();
				saveDataToDatabase();
			}
		}
	}
	
	////////////////////////////////////
	
	@Override
	public void removeFilesThatHitTheRetentionLimit ()
	{
		// epoch is in seconds and is multiplied by 1000L so the product is a long; an int product
		// would overflow for present-day timestamps. With epoch 1,000,000 (1,000,000,000 ms) the
		// image becomes due for removal once the clock reaches 8,776,000,000 ms.
		super.removeFilesThatHitTheRetentionLimit();
		// 90 days in milliseconds
		if (System.currentTimeMillis() - epoch * 1000L >= 7776000000L)
		{
			// Only the local image is deleted and the changed path saved; the record itself stays.
			removeFiles();
			saveDataToDatabase();
		}
	}
	
	////////////////////////////////////

	@Override
	public void removeFromDatabase ()
	{
		// The local image is removed before the base class deletes the record.
		removeFiles();
		super.removeFromDatabase();
	}
	
	////////////////////////////////////
	
	public int getSchoolID ()
	{
		return schoolID;
	}
	
	////////////////////////////////////
	
	public void setSchoolID (int schoolID)
	{
		this.schoolID = schoolID;
	}
	
	
	
	
//	INTERFACE METHODEN
	
	@Override
	public int compareTo (BaseObject object)
	{
		// Orders ascending by volgorde, e.g. 3 against 5 gives -1. Comparing instead of
		// subtracting avoids int overflow at extreme values. The cast throws ClassCastException
		// for any other BaseObject subtype.
		return (volgorde > ((InformatieHS) object).getVolgorde() ? 1 : (volgorde < ((InformatieHS) object).getVolgorde() ? -1 : 0));
	}
	
	
	
	
//	CACHE METHODEN
	
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(51);
	
	/**
	 * The map is static, so every InformatieHS instance shares one name-to-Method cache, separate
	 * from the other subclasses' caches.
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
	 * Returns null for a name not cached yet.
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
		// The field takes the return value of removeFile, which the caller's following save then
		// writes.
		afbeeldingApp = removeFile(afbeeldingApp);
	}
}
