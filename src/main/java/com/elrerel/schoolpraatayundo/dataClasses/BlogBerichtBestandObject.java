/*
 * Models one file attached to a blog post, loaded from a JSON object or a database cursor and
 * stored in the local database. The server name in bestand and the local path in bestandApp
 * together set the download state. getDownloadBestand and hasDownload report work only while a
 * server name exists and no local path does, and handleDownloadedFile fills the gap by storing the
 * path and saving. A JSON reload, the retention limit and removal from the database each clear the
 * local copy.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.schoolpraatayundo.R;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Bestanden behorend bij het blogbericht.
 */
public class BlogBerichtBestandObject extends BaseObject {
	
	/**
	 * Shared by every instance of this class and read and written only through the two cache
	 * overrides at the end, so reflective Method lookups are kept per class rather than per
	 * object.
	 */
	private static final HashMap<String, Method> methodCache;
	private String bestand;
	private String bestandApp; // filenaam van het bestand in de app
	private int bestandepoch;
	private int volgorde;
	private String titel;
	
	private String bestand_map;
	private int bestand_grootte;
	private String bestand_type;
	private String bestand_naam;
	private String bestand_extensie;
	
	static {
		methodCache = new HashMap<>(57);
	}
	
	public BlogBerichtBestandObject() {
		super("veldid");
	}
	
	public BlogBerichtBestandObject(JSONObject instancefromJSON) {
		super(instancefromJSON, "veldid");
	}
	
	public BlogBerichtBestandObject(JSONObject instancefromJSON, String primaryFieldName) {
		super(instancefromJSON, primaryFieldName);
	}
	
	public BlogBerichtBestandObject(Cursor instancefromDB) {
		super(instancefromDB, "veldid");
	}
	
	public BlogBerichtBestandObject(Cursor instancefromDB, String primaryFieldName) {
		super(instancefromDB, primaryFieldName);
	}
	
	public int getVolgorde() {
		return volgorde;
	}
	
	public String getTitel() {
		return titel;
	}
	
	public String getBestand() {
		return bestand;
	}
	
	public String getBestandApp() {
		return bestandApp;
	}
	
	public int getBestandepoch() {
		return bestandepoch;
	}
	
	/**
	 * Retourneer de download van het bestand (wanneer het bestand nog niet in de app staat)
	 *
	 * @return de download van het bestand, of null
	 */
	public Download getDownloadBestand() {
		Download toDownload = null;
		// Same test as hasDownload: a null or empty server name means there is nothing to fetch,
		// and a local path means the file is already in the app, so null is returned in both
		// cases.
		if (bestand != null && !bestand.equals("") && (bestandApp == null || bestandApp.equals(""))) {
			
			HashMap<String, Object> parameters = new HashMap<>(3);
			parameters.put("map", bestand_map);
			parameters.put("bestand", bestand);
			parameters.put("schoolid", Factory.getSchoolHandlerInstance().getActieveSchool().getVeldid());
			
			// handleDownloadedFile matches the result by comparing the download identifier with
			// bestand, so if bestand changes while the download is pending, the result is dropped.
			toDownload = new Download(getDefaultFileName(), this.getClass().toString(), "GET_FILE_PHPIMG", parameters, bestand, this, false);
		}
		return toDownload;
	}
	
	public int getBestandIcoon() {
		// Maps the server's type label to a file icon; any label not listed gives 0.
		switch (bestand_type) {
			case "power_point":
				return R.drawable.fileicon_powerpoint;
			case "word":
				return R.drawable.fileicon_word;
			case "excel":
				return R.drawable.fileicon_excel;
			case "pdf":
				return R.drawable.fileicon_pdf;
			case "afbeelding":
				return R.drawable.fileicon_image;
		}
		
		return 0;
	}
	
	public String getBestand_map() {
		return bestand_map;
	}
	
	public int getBestand_grootte() {
		return bestand_grootte;
	}
	
	public String getBestand_type() {
		return bestand_type;
	}
	
	public String getBestand_naam() {
		return bestand_naam;
	}
	
	public String getBestand_extensie() {
		return bestand_extensie;
	}
	
	@Override
	public void handleDownloadedFile(Download download) {
		// A failed download, or one for a name other than the current bestand, leaves bestandApp
		// unset, so getDownloadBestand offers the download again.
		if (download.getIdentifier().equals(bestand) && download.isGelukt()) {
			bestandApp = download.getFileNameAndDirectory();
			this.saveDataToDatabase();
		}
	}
	
	public boolean hasDownload() {
		return (bestand != null && !bestand.isEmpty() &&
				(bestandApp == null || bestandApp.isEmpty()));
	}
	
	@Override
	protected void loadDataWithJSONObject(JSONObject instance) {
		
		// oude bestandepoch opslaan
		int oldBestandEpoch = bestandepoch;
		// nieuwe waarden ophalen
		veldid = JSON.getIntFromJSONObject(instance, "veldid");
		kindid = JSON.getIntFromJSONObject(instance, "kindid");
		epoch = JSON.getIntFromJSONObject(instance, "epoch");
		volgorde = JSON.getIntFromJSONObject(instance, "volgorde");
		titel = JSON.getStringFromJSONObject(instance, "titel");
		bestand = JSON.getStringFromJSONObject(instance, "bestand");
		bestand_map = JSON.getStringFromJSONObject(instance, "bestand_map");
		bestand_grootte = JSON.getIntFromJSONObject(instance, "bestand_grootte");
		bestand_type = JSON.getStringFromJSONObject(instance, "bestand_type");
		bestand_naam = JSON.getStringFromJSONObject(instance, "bestand_naam");
		bestand_extensie = JSON.getStringFromJSONObject(instance, "bestand_extensie");
		// oldBestandEpoch was captured before any field was overwritten, so the check below gets
		// both the previous and the new epoch.
		bestandepoch = JSON.getIntFromJSONObject(instance, "bestandepoch");
		
		// bijwerken bestanden (indien nodig)
		bestandApp = removeFileWithEpochCheck(oldBestandEpoch, bestandepoch, bestandApp, bestand);
		// Saved before the base class load so that the path returned by the epoch check is
		// persisted, even when it was cleared.
		saveDataToDatabase();
		
		super.loadDataWithJSONObject(instance);
	}
	
	@Override
	public void removeFilesThatHitTheRetentionLimit() {
		super.removeFilesThatHitTheRetentionLimit();
		// epoch is in seconds and is scaled to milliseconds. 90 days is 7,776,000,000 ms, which is
		// above the int maximum of 2,147,483,647, hence the long casts. An epoch of 1,000,000,000
		// expires once the clock reaches 1,007,776,000,000 ms.
		if ((System.currentTimeMillis() - (long) ((long) epoch * (long) 1000)) >= (long) ((long) 90 *
				(long) 24 * 60 * 60 * 1000)) {
			removeFiles();
			saveDataToDatabase();
		}
	}

	@Override
	public void removeFromDatabase() {
		// The file is removed first while bestandApp still holds its path, then the base class
		// removes the row.
		removeFiles();
		super.removeFromDatabase();
	}
	
	public void setVolgorde(int volgorde) {
		this.volgorde = volgorde;
	}
	
	public void setTitel(String titel) {
		this.titel = titel;
	}
	
	public void setBestand(String bestand) {
		this.bestand = bestand;
	}
	
	public void setBestandApp(String bestandApp) {
		this.bestandApp = bestandApp;
	}
	
	public void setBestandepoch(int bestandepoch) {
		this.bestandepoch = bestandepoch;
	}
	
	public void setBestand_map(String bestand_map) {
		this.bestand_map = bestand_map;
	}
	
	public void setBestand_grootte(int bestand_grootte) {
		this.bestand_grootte = bestand_grootte;
	}
	
	public void setBestand_type(String bestand_type) {
		this.bestand_type = bestand_type;
	}
	
	public void setBestand_naam(String bestand_naam) {
		this.bestand_naam = bestand_naam;
	}
	
	public void setBestand_extensie(String bestand_extensie) {
		this.bestand_extensie = bestand_extensie;
	}
	
	private void removeFiles() {
		// bestandApp takes whatever removeFile returns, so the field follows the outcome of the
		// removal.
		bestandApp = this.removeFile(bestandApp);
	}
	
	@Override
	public int compareTo(BaseObject obj) {
		
		// Sorts ascending by volgorde; for example, 2 against 5 gives -1. obj must be a
		// BlogBerichtBestandObject or the cast throws ClassCastException.
		return volgorde > ((BlogBerichtBestandObject) obj).getVolgorde() ? 1 : volgorde < ((BlogBerichtBestandObject) obj).getVolgorde() ? -1 : 0;
	}
	
	@Override
	protected void addMethodToCache(String methodName, Method method) {
		if (methodCache != null) {
			methodCache.put(methodName, method);
		}
	}
	
	@Override
	protected Method getMethodViaCache(String methodName) {
		return (methodCache != null ? methodCache.get(methodName) : null);
	}
}
