/*
 * Holds one agenda entry that is filled from server JSON or a database cursor, with its optional
 * image stored on the device. loadDataWithJSONObject copies the fields and saves them. It clears
 * the local image path when the image epoch goes up, so getDownloadAfbeelding then returns a new
 * Download. handleDownloadedFile stores the path of a finished download for the current image URL.
 * The retention and removal methods delete the local file, and compareTo orders entries by date,
 * oldest first.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class Agenda extends BaseObject {

	/**
	 * Shared by every Agenda, keyed by column name, and filled and read only through
	 * addMethodToCache and getMethodViaCache.
	 */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(63);
	private String afbeeldingApp;
	private String afbeeldingOnline;
	private String datum;
	private int epochAfbeelding;
	private String omschrijving;
	private String subTitel;
	private int tijdstip;
	private String titel;
	private String vervalDatum;
	private String vrijeDag;
    private String kalender_accentkleur;

	public Agenda() {
		super("veldid");
	}

	public Agenda(JSONObject fromJSONObject) {
		super(fromJSONObject, "veldid");
	}

    public Agenda(Cursor cursor) {
        super(cursor, "veldid");
    }

	public Agenda(Cursor cursor, String primairyColumnName) {
		super(cursor, primairyColumnName);
	}

    public String getAfbeeldingApp() {
        // Turns null into "" lazily, so callers always get a non-null path.
        if (afbeeldingApp == null)
            afbeeldingApp = "";
        return afbeeldingApp;
    }

	public String getAfbeeldingOnline() {
		return afbeeldingOnline;
	}
	
	public String getDatum() {
		return datum;
	}

	/**
	 * Returns a Download only when an online image URL exists and no local copy is stored yet;
	 * otherwise it returns null.
	 */
	public Download getDownloadAfbeelding() {
		if (afbeeldingOnline != null && !afbeeldingOnline.equals(""))
			if (afbeeldingApp == null || afbeeldingApp.equals("")) { 
				Download download = new Download(getDefaultFileName(), this.getClass().toString(), afbeeldingOnline);
				// Registers this object on the download, so the finished file can be matched back
				// through handleDownloadedFile.
				download.setInstance(this);
				return download;
			}
		return null;
	}
	
	public int getEpochAfbeelding() {
		return epochAfbeelding;
	}

	public String getOmschrijving() {
		return omschrijving;
	}

	public String getSubTitel() {
		return subTitel;
	}

	public int getTijdstip() {
		return tijdstip;
	}

	public String getTitel() {
		return titel;
	}

	public String getVervalDatum() {
		return vervalDatum;
	}

	public String getVrijeDag() {
		return vrijeDag;
	}

    public String getKalender_accentkleur() {
        return kalender_accentkleur;
    }

    public void setAfbeeldingApp(String afbeeldingApp) {
		this.afbeeldingApp = afbeeldingApp;
	}
	
	public void setAfbeeldingOnline(String afbeeldingOnline) {
		this.afbeeldingOnline = afbeeldingOnline;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

	public void setEpochAfbeelding(int epochAfbeelding) {
		this.epochAfbeelding = epochAfbeelding;
	}

	public void setOmschrijving(String omschrijving) {
		this.omschrijving = omschrijving;
	}

	public void setSubTitel(String subTitel) {
		this.subTitel = subTitel;
	}

	public void setTijdstip(int tijdstip) {
		this.tijdstip = tijdstip;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

	public void setVervalDatum(String vervalDatum) {
		this.vervalDatum = vervalDatum;
	}

	public void setVrijeDag(String vrijeDag) {
		this.vrijeDag = vrijeDag;
	}

    public void setKalender_accentkleur(String kalender_accentkleur) {
        this.kalender_accentkleur = kalender_accentkleur;
    }

    protected void loadDataWithJSONObject(JSONObject jsonObject) {
		// Read before the fields are overwritten, so the old image version can be compared with
		// the incoming one.
		int oldEpochAfbeelding = epochAfbeelding;
		
		afbeeldingOnline = JSON.getStringFromJSONObject(jsonObject, "afbeelding");
		datum = JSON.getStringFromJSONObject(jsonObject, "datum");
		epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
		epochAfbeelding = JSON.getIntFromJSONObject(jsonObject, "epochafbeelding");
		kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
		omschrijving = JSON.getStringFromJSONObject(jsonObject, "omschrijving");
		subTitel = JSON.getStringFromJSONObject(jsonObject, "subtitel");
		tijdstip = JSON.getIntFromJSONObject(jsonObject, "tijdstip");
		titel = JSON.getStringFromJSONObject(jsonObject, "titel");
		veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
		vervalDatum = JSON.getStringFromJSONObject(jsonObject, "vervaldatum");
		vrijeDag = JSON.getStringFromJSONObject(jsonObject, "vrijedag");

        kalender_accentkleur = JSON.getStringFromJSONObject(jsonObject, "kalender_accentkleur");

		// A newer image version clears the local path, so getDownloadAfbeelding fetches it again.
		// For example, old 100 and new 150 clears the path, while an equal or lower version keeps
		// the cached image.
		if (oldEpochAfbeelding<epochAfbeelding) {
			afbeeldingApp = "";
		}
		
		saveDataToDatabase();
		
		super.loadDataWithJSONObject(jsonObject);
	}

    public void handleDownloadedFile(Download download) {
		// A download whose identifier no longer equals the current URL is ignored, which covers a
		// URL that changed while the download ran.
		if (download.getIdentifier().equals(afbeeldingOnline)) {
			if (download.isGelukt()) {
				afbeeldingApp = download.getFileNameAndDirectory();
				saveDataToDatabase();
			}
		}
	}

    public void removeFromDatabase() {
        removeFiles();
        super.removeFromDatabase();
    }

    public void removeFilesThatHitTheRetentionLimit() {
		super.removeFilesThatHitTheRetentionLimit();

		long currentDate = System.currentTimeMillis(); 
		// epoch is in seconds and is widened to long before multiplying by 1000 so the int does
		// not overflow. 90 days is 90 × 86,400,000 = 7,776,000,000 ms. Only the local image is
		// removed; the entry itself stays.
		if (currentDate - ((long)epoch * 1000) >= (86400000L * 90)) { //90 dagen
			removeFiles();
			saveDataToDatabase();
		}
	}

    private void removeFiles() {
		afbeeldingApp = removeFile(afbeeldingApp);
	}

    @SuppressLint("SimpleDateFormat")
    public int compareTo(BaseObject another) {
        long thisDate = 0;
        long withThis = 0;

        try {
            // A null date stays 0 and sorts before any parsed date. A parse failure also leaves
            // the value 0, and when the first parse fails the second date is not parsed.
            if (datum != null)
                thisDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(datum).getTime();
            if (((Agenda) another).getDatum() != null)
                withThis = (new SimpleDateFormat("yyyy-MM-dd")).parse(((Agenda) another).getDatum()).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (thisDate > withThis) {
            return 1;
        } else if (thisDate < withThis) {
            return -1;
        }

        return 0;
    }

    protected void addMethodToCache(String columnName, Method method) {
        if (methodCache != null)
            methodCache.put(columnName,method);
    }

	protected Method getMethodViaCache(String columnName) {
        return methodCache != null ? methodCache.get(columnName) : null;
    }
}
