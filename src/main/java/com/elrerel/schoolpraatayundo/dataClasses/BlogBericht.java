/*
 * Holds one blog post that is filled from server JSON or a database cursor, with its main image
 * cached on the device and its media items handled through Factory. When the image epoch goes up,
 * loading deletes the old local file so the image is fetched again. Deep removal and the retention
 * cleanup are passed on to the post's media-item handler, found by veldid. compareTo orders posts
 * newest first, as the existing comment states.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class BlogBericht extends BaseObject {

	/**
	 * Shared by every BlogBericht, keyed by column name, and filled and read only through
	 * addMethodToCache and getMethodViaCache.
	 */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(57);
	private String datum;
	private String groepen;
	private String hoofdafbeelding;
	private String hoofdafbeeldingApp;
	private int hoofdafbeeldingepoch;
	private String meerblogberichten;
	private String omschrijving;
	private int tijdstip;
	private String titel;

	public BlogBericht() {
		super("veldid");
	}

	public BlogBericht(JSONObject fromJSONObject) {
		super(fromJSONObject, "veldid");
	}

    public BlogBericht(Cursor cursor) {
        super(cursor, "veldid");
    }
	
	public BlogBericht(Cursor cursor, String primairyColumnName) {
		super(cursor, primairyColumnName);
	}

	public String getDatum() {
		return datum;
	}

	/**
	 * Returns a Download only when a main image URL exists and no local copy is stored; otherwise
	 * it returns null.
	 */
	public Download getDownloadHoofdafbeelding() {
		if (hoofdafbeelding != null && !hoofdafbeelding.equals(""))
			if (hoofdafbeeldingApp == null || hoofdafbeeldingApp.equals("")) { 
				Download download = new Download(getDefaultFileName(""), this.getClass().toString(), hoofdafbeelding);
				download.setInstance(this);
				return download;
			}
		return null;
	}

	public String getGroepen() {
		return groepen;
	}	

	public String getHoofdafbeelding() {
		return hoofdafbeelding;
	}	

    public String getHoofdafbeeldingApp() {
        return hoofdafbeeldingApp;
    }

	public int getHoofdafbeeldingepoch() {
		return hoofdafbeeldingepoch;
	}

	public String getMeerblogberichten() {
		return meerblogberichten;
	}

	public String getOmschrijving() {
		return omschrijving;
	}

	public int getTijdstip() {
		return tijdstip;
	}

	public String getTitel() {
		return titel;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

    public void setGroepen(String groepen) {
		this.groepen = groepen;
	}

	public void setHoofdafbeelding(String hoofdafbeelding) {
		this.hoofdafbeelding = hoofdafbeelding;
	}

	public void setHoofdafbeeldingApp(String hoofdafbeeldingApp) {
		this.hoofdafbeeldingApp = hoofdafbeeldingApp;
	}

	public void setHoofdafbeeldingepoch(int hoofdafbeeldingepoch) {
		this.hoofdafbeeldingepoch = hoofdafbeeldingepoch;
	}

	public void setMeerblogberichten(String meerblogberichten) {
		this.meerblogberichten = meerblogberichten;
	}

	public void setOmschrijving(String omschrijving) {
		this.omschrijving = omschrijving;
	}

	public void setTijdstip(int tijdstip) {
		this.tijdstip = tijdstip;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

    protected void loadDataWithJSONObject(JSONObject jsonObject) {
		// Read before the fields are overwritten, so a newer image version can be detected.
		int oldHoofdafbeeldingepoch = hoofdafbeeldingepoch;
		
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		datum = JSON.getStringFromJSONObject(jsonObject, "datum");
		groepen = JSON.getStringFromJSONObject(jsonObject, "groepen");
		hoofdafbeelding = JSON.getStringFromJSONObject(jsonObject, "hoofdafbeelding");
		hoofdafbeeldingepoch = JSON.getIntFromJSONObject(jsonObject, "hoofdafbeeldingepoch");
		meerblogberichten = JSON.getStringFromJSONObject(jsonObject, "meerblogberichten");
		// The text comes from the "artikel" key and is stored in omschrijving.
		omschrijving = JSON.getStringFromJSONObject(jsonObject, "artikel");
		tijdstip = JSON.getIntFromJSONObject(jsonObject, "tijdstip");
		titel = JSON.getStringFromJSONObject(jsonObject, "titel");

		// A newer image version deletes the local file and keeps the value returned by removeFile
		// as the path, so the new image is downloaded. For example, old 3 and new 4 removes the
		// file; equal versions keep it.
		if (oldHoofdafbeeldingepoch<hoofdafbeeldingepoch) {
			hoofdafbeeldingApp = removeFile(hoofdafbeeldingApp);
		}

        saveDataToDatabase();

        super.loadDataWithJSONObject(jsonObject);
	}

    public void handleDownloadedFile(Download download) {
		// Only a download for the current image URL counts, and only a successful one stores the
		// path and saves it.
		if (download.getIdentifier().equals(hoofdafbeelding)) {
			if (download.isGelukt()) {
				hoofdafbeeldingApp = download.getFileNameAndDirectory();
				saveDataToDatabase();
			}
		}
	}

    public void objectIsBeingRemoved(boolean deep) {
        // Only a deep removal also removes every media item that belongs to this post.
        if (deep) {
            Factory.getBlogBerichtMediaItemHandler(veldid).removeAllObjects();
        }
        super.objectIsBeingRemoved(deep);
    }

	public void removeFilesThatHitTheRetentionLimit() {
		super.removeFilesThatHitTheRetentionLimit();

		long currentDate = System.currentTimeMillis(); 
		// epoch is in seconds and is widened to long before multiplying by 1000 to avoid int
		// overflow; 90 days is 7,776,000,000 ms. Only the local image goes, and the post stays.
		if (currentDate - ((long)epoch * 1000) >= (86400000L * 90)) { //90 dagen
			removeFiles();
			saveDataToDatabase();
		}
		
		// Runs on every call, whatever the post's own age, so media items apply their own
		// retention check.
		Factory.getBlogBerichtMediaItemHandler(getVeldid()).removeFilesThatHitTheRetentionLimit(false);
	}	

    public void removeFromDatabase() {
        // Local files are deleted before the row is removed.
        removeFiles();
        super.removeFromDatabase();
    }

    private void removeFiles() {
		hoofdafbeeldingApp = removeFile(hoofdafbeeldingApp);
	}	

    // Newest first: by date, then time, then veldid, all descending
    @SuppressLint("SimpleDateFormat")
    public int compareTo(BaseObject another) {
        long thisDate = 0;
        long withThis = 0;

        try {
            // A null date counts as 0 and so sorts after any parsed date. If the first parse
            // throws, withThis is not computed and stays 0.
            thisDate = datum == null ? 0 : (new SimpleDateFormat("yyyy-MM-dd")).parse(datum).getTime();
            withThis = ((BlogBericht) another).getDatum() == null ? 0 : (new SimpleDateFormat("yyyy-MM-dd")).parse(((BlogBericht) another).getDatum()).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (thisDate > withThis) {
            return -1;
        }
        else if (thisDate < withThis) {
            return 1;
        }
        else {
            // Example: on the same date, tijdstip 1200 comes before 900, so this 900 against
            // another 1200 returns 1.
            if (tijdstip > ((BlogBericht) another).getTijdstip()) {
                return -1;
            }
            else if (tijdstip < ((BlogBericht) another).getTijdstip()) {
                return 1;
            }
            else {
                if (veldid > another.getVeldid()) {
                    return -1;
                }
                else if (veldid < another.getVeldid()) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        }
    }

    protected void addMethodToCache(String columnName, Method method) {
        if (methodCache != null)
            methodCache.put(columnName,method);
    }

	protected Method getMethodViaCache(String columnName) {
        return methodCache != null ? methodCache.get(columnName) : null;
    }

}
