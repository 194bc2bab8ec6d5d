/*
 * Holds one news item: text fields, a date and a time, and up to three images, each with an online
 * link, a local file path and a change epoch. loadDataWithJSONObject fills the fields from a
 * server JSON object, clears a local path when that image's epoch has risen, and saves. The
 * getDownloadAfbeelding methods then hand out a Download for each slot that has a link but no
 * local file, and handleDownloadedFile stores the resulting path and saves again. removeFiles
 * clears the local files on deletion or once the item is 90 days old, and compareTo orders items
 * newest first.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class Nieuws extends BaseObject
{
	/**
	 * Local file path of the first image; null or empty means it still has to be downloaded. It is
	 * never read from JSON, so it survives a refresh from the server.
	 */
	private String afbeeldingApp;
	private String afbeelding2App;
	private String afbeelding3App;
	private String afbeeldingOnline; // De link naar de server waar de afbeelding staat.
	private String afbeeldingOnline2;
	private String afbeeldingOnline3;
	private String datum; // yyyy-mm-dd
	private int epochAfbeelding; // De datum van de laatst gewijzigde afbeelding. We willen de afbeeldingen namenlijk niet bij elke update opnieuw binnenhalen, want dan heb je op het gegeven moment veel verkeer.
	private int epochAfbeelding2;
	private int epochAfbeelding3;
	private String omschrijving;
	private String subTitel;
	private int tijdstip;
	private String titel;
	private String meernieuws;
	
	/**
	 * Reflection method cache shared by every Nieuws instance, filled and read through
	 * addMethodToCache and getMethodViaCache.
	 */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(75);

    public Nieuws()
    {
        super("veldid");
    }

    public Nieuws(JSONObject json)
    {
        super(json, "veldid");
    }

    public Nieuws(android.database.Cursor cursor)
    {
        super(cursor, "veldid");
    }
    public Nieuws(Cursor cursor, String idVeldName)
    {
        super(cursor, idVeldName);
    }

	public String getAfbeeldingApp()
	{
		// Null is replaced by "" and stored, so this getter never returns null; the same holds for
		// the second and third image paths, unlike the other getters.
		if (afbeeldingApp == null)
			afbeeldingApp = "";
		
		return afbeeldingApp;
	}
	public String getAfbeelding2App() {
		if (afbeelding2App == null)
			afbeelding2App = "";
		
		return afbeelding2App;
	}
	public String getAfbeelding3App() {
		if (afbeelding3App == null)
			afbeelding3App = "";
		
		return afbeelding3App;
	}

    public String getAfbeeldingOnline()
    {
        return afbeeldingOnline;
    }
    public Download getDownloadAfbeelding()
    {
    	// A download is only offered when there is a non-empty online link and no local path yet;
    	// once handleDownloadedFile has stored a path, this returns null until the path is cleared
    	// again.
    	if (afbeeldingOnline != null && !afbeeldingOnline.equals("") && (afbeeldingApp == null || afbeeldingApp.equals("")))
    	{
    		// The "_1" suffix keeps this slot's file name apart from the "_2" and "_3" files of
    		// the same item.
    		Download download = new Download(getDefaultFileName("_" + 1), getClass().toString(), afbeeldingOnline);
    		download.setInstance(this);
    		return download;
    	}
    	
    	return null;
    }
    public Download getDownloadAfbeelding2() {
    	if (afbeeldingOnline2 != null && !afbeeldingOnline2.equals("") && (afbeelding2App == null || afbeelding2App.equals("")))
    	{
    		Download download = new Download(getDefaultFileName("_" + 2), getClass().toString(), afbeeldingOnline2);
    		download.setInstance(this);
    		return download;
    	}
    	
    	return null;
    }
    public Download getDownloadAfbeelding3() {
    	if (afbeeldingOnline3 != null && !afbeeldingOnline3.equals("") && (afbeelding3App == null || afbeelding3App.equals("")))
    	{
    		Download download = new Download(getDefaultFileName("_" + 3), getClass().toString(), afbeeldingOnline3);
    		download.setInstance(this);
    		return download;
    	}
    	
    	return null;
    }

    public String getDatum()
    {
    	return datum;
    }
    
    public int getEpochAfbeelding()
    {
    	return epochAfbeelding;
    }
    
    public String getOmschrijving()
    {
    	return omschrijving;
    }
    public String getSubTitel()
    {
    	return subTitel;
    }
    public int getTijdstip()
    {
    	return tijdstip;
    }
    public String getTitel()
    {
    	return titel;
    }
	public String getMeernieuws()
	{
		return meernieuws;
	}
	public String getAfbeeldingOnline2() {
		return afbeeldingOnline2;
	}
	public String getAfbeeldingOnline3() {
		return afbeeldingOnline3;
	}
	public int getEpochAfbeelding2() {
		return epochAfbeelding2;
	}
	public int getEpochAfbeelding3() {
		return epochAfbeelding3;
	}

	public void setAfbeeldingApp(String afbeeldingApp)
	{
		this.afbeeldingApp = afbeeldingApp;
	}
	public void setAfbeelding2App(String afbeelding2App) {
		this.afbeelding2App = afbeelding2App;
	}
	public void setAfbeelding3App(String afbeelding3App) {
		this.afbeelding3App = afbeelding3App;
	}
    public void setAfbeeldingOnline(String afbeeldingOnline)
    {
    	this.afbeeldingOnline = afbeeldingOnline;
    }

	public void setDatum(String datum)
	{
		this.datum = datum;
	}
	
	public void setEpochAfbeelding(int epochAfbeelding)
	{
		this.epochAfbeelding = epochAfbeelding;
	}
	
	public void setOmschrijving(String omschrijving)
	{
		this.omschrijving = omschrijving;
	}
	public void setSubTitel(String subTitel)
	{
		this.subTitel = subTitel;
	}
	public void setTijdstip(int tijdstip)
	{
		this.tijdstip = tijdstip;
	}
	public void setTitel(String titel)
	{
		this.titel = titel;
	}
	public void setMeernieuws(String meernieuws)
	{
		this.meernieuws = meernieuws;
	}
	public void setAfbeeldingOnline2(String afbeeldingOnline2) {
		this.afbeeldingOnline2 = afbeeldingOnline2;
	}
	public void setAfbeeldingOnline3(String afbeeldingOnline3) {
		this.afbeeldingOnline3 = afbeeldingOnline3;
	}
	public void setEpochAfbeelding2(int epochAfbeelding2) {
		this.epochAfbeelding2 = epochAfbeelding2;
	}
	public void setEpochAfbeelding3(int epochAfbeelding3) {
		this.epochAfbeelding3 = epochAfbeelding3;
	}

    /**
     * Every field except the three local paths is overwritten from the JSON keys, so the old image
     * epochs must be read before that happens. Example: a stored epochAfbeelding of 100 and an
     * incoming 150 clears afbeeldingApp, so getDownloadAfbeelding returns a Download again; an
     * incoming 100 or lower keeps the existing file.
     */
    @Override
    protected void loadDataWithJSONObject(JSONObject json) {
        // We slaan tijdelijk de epoch op van de afbeelding (datum)... Als deze lager is dan de epoch die we binnenhalen, moeten we deze afbeelding verwijderen (zodat hij opnieuw gedownload wordt).
    	int tmpAfbeeldingEpoch = epochAfbeelding;
        int tmpAfbeeldingEpoch2 = epochAfbeelding2;
        int tmpAfbeeldingEpoch3 = epochAfbeelding3;

        afbeeldingOnline = JSON.getStringFromJSONObject(json, "afbeelding");
        datum = JSON.getStringFromJSONObject(json, "datum");
        // epoch, kindid and veldid are inherited fields, set here alongside this class's own.
        epoch = JSON.getIntFromJSONObject(json, "epoch");
        epochAfbeelding = JSON.getIntFromJSONObject(json, "epochafbeelding");
        kindid = JSON.getIntFromJSONObject(json, "kindid");
        omschrijving = JSON.getStringFromJSONObject(json, "omschrijving");
        subTitel = JSON.getStringFromJSONObject(json, "subtitel");
        tijdstip = JSON.getIntFromJSONObject(json, "tijdstip");
        titel = JSON.getStringFromJSONObject(json, "titel");
        veldid = JSON.getIntFromJSONObject(json, "veldid");
		meernieuws = JSON.getStringFromJSONObject(json, "meernieuws");
		afbeeldingOnline2 = JSON.getStringFromJSONObject(json, "afbeelding2");
		afbeeldingOnline3 = JSON.getStringFromJSONObject(json, "afbeelding3");
		epochAfbeelding2 = JSON.getIntFromJSONObject(json, "epochafbeelding2");
		epochAfbeelding3 = JSON.getIntFromJSONObject(json, "epochafbeelding3");

        // We verwijderen de afbeelding als de nieuwe epoch van de afbeelding hoger is (als je stiekem de afbeelding hebt gewijzigd zonder dat je die van naam hebt veranderd).
        if (tmpAfbeeldingEpoch < epochAfbeelding)
            afbeeldingApp = "";
        if (tmpAfbeeldingEpoch2 < epochAfbeelding2)
            afbeelding2App = "";
        if (tmpAfbeeldingEpoch3 < epochAfbeelding3)
            afbeelding3App = "";
		
		// The item is saved with any cleared paths before the base class gets the JSON.
		saveDataToDatabase();
    	super.loadDataWithJSONObject(json);
    }
    @Override
    public void handleDownloadedFile(Download download)
    {
        // A download is matched to a slot by comparing its identifier with that slot's online
        // link, and is only stored when it succeeded. If two slots share the same link, one
        // download fills both paths and saves once per slot.
        if (download.getIdentifier().equals(afbeeldingOnline) && download.isGelukt())
        {
            afbeeldingApp = download.getFileNameAndDirectory();
            
            saveDataToDatabase();
        }
        if (download.getIdentifier().equals(afbeeldingOnline2) && download.isGelukt())
        {
            afbeelding2App = download.getFileNameAndDirectory();
            
            saveDataToDatabase();
        }
        if (download.getIdentifier().equals(afbeeldingOnline3) && download.isGelukt())
        {
            afbeelding3App = download.getFileNameAndDirectory();
            
            saveDataToDatabase();
        }
    }

    @Override
    public void removeFromDatabase() {
        // Local files are removed first, while their paths are still known on this object.
        removeFiles();
        super.removeFromDatabase();
    }
    @Override
    public void removeFilesThatHitTheRetentionLimit() {
        super.removeFilesThatHitTheRetentionLimit();
        // Bestanden ouder dan 90 dagen worden verwijderd.
        if ((System.currentTimeMillis() - (epoch * 1000L)) >= 7776000000L)
        {
            // epoch is multiplied by 1000L to compare it with the millisecond clock. The long
            // literal also keeps the product from overflowing an int, as 1,700,000,000 * 1000
            // would. 7,776,000,000 ms is 90 * 24 * 3600 * 1000. Only the local paths are cleared
            // and the online links stay, so the getDownloadAfbeelding methods would offer the
            // images again.
            removeFiles();
            saveDataToDatabase();
        }
    }
    private void removeFiles() {
        // Each path is replaced by the value removeFile returns for it.
        afbeeldingApp = removeFile(afbeeldingApp);
        afbeelding2App = removeFile(afbeelding2App);
        afbeelding3App = removeFile(afbeelding3App);
    }

    // Nieuwste datum eerst; bij gelijke datum het latere tijdstip eerst.
    @Override
    public int compareTo(BaseObject obj) {
        // Dates that are missing or fail to parse stay 0, so such items sort as the oldest.
        long datumEpoch = 0;
        long compareEpoch = 0;

        try {
            // A new SimpleDateFormat is built for each parse. obj must be a Nieuws, or the cast
            // throws ClassCastException. If this date parses but the other one fails, only
            // compareEpoch stays 0.
            datumEpoch = datum == null ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(datum).getTime();
            compareEpoch = ((Nieuws)obj).getDatum() == null ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(((Nieuws)obj).getDatum()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The larger time sorts first. With the 5th and the 3rd of the same month, the 5th gives
        // -1 and comes first; on equal dates, a tijdstip of 900 comes before 800.
        if (datumEpoch > compareEpoch) {
            return -1;
        } else if (datumEpoch < compareEpoch) {
            return 1;
        } else {
			if (tijdstip > ((Nieuws) obj).getTijdstip())
				return -1;
			else if (tijdstip < ((Nieuws) obj).getTijdstip())
				return 1;
			else
				return 0;
        }

    }

	@Override
	protected void addMethodToCache(String methodName, Method method)
	{
		if (methodCache != null)
			methodCache.put(methodName, method);
	}

	@Override
	protected Method getMethodViaCache(String methodName)
	{
		if (methodCache != null)
			return methodCache.get(methodName);
		else
			return null;
	}
}
