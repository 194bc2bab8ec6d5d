/*
 * Models one media item of a blog post, such as an image with a title, description, type and video
 * URL, loaded from JSON or a database cursor. The remote image in afbeelding and the local path in
 * afbeeldingApp decide whether getDownloadAfbeelding returns a Download, and handleDownloadedFile
 * stores the local path and saves once the download succeeds. A newer afbeeldingepoch on reload,
 * the 90 day retention limit and removal from the database each clear the local image.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * MediaItems behorend bij het blogbericht.
 */
public class BlogBerichtMediaItem extends BaseObject {
	
	/**
	 * Shared by every instance of this class and used only by addMethodToCache and
	 * getMethodViaCache, so cached reflective lookups are per class.
	 */
	private static final HashMap<String, Method> methodCache;
	private String afbeelding;
	private String afbeeldingApp; // filenaam van de afbeelding in de app
	private int afbeeldingepoch;
	private String omschrijving;
	private String soort;
	private String titel;
	private String videourl;
	private int volgorde;
	
	static {
		methodCache = new HashMap<>(54);
	}
	
	public BlogBerichtMediaItem() {
		super("veldid");
	}
	
	public BlogBerichtMediaItem(JSONObject instancefromJSON) {
		super(instancefromJSON, "veldid");
	}
	
	public BlogBerichtMediaItem(Cursor instancefromDB) {
		super(instancefromDB, "veldid");
	}
	
	public BlogBerichtMediaItem(Cursor instancefromDB, String mainFieldName) {
		super(instancefromDB, mainFieldName);
	}
	
	public String getAfbeelding() {
		return afbeelding;
	}
	
	public String getAfbeeldingApp() {
		return afbeeldingApp;
	}
	
	public int getAfbeeldingepoch() {
		return afbeeldingepoch;
	}
	
	/**
	 * Retourneer de download van de afbeelding (wanneer de afbeelding nog niet in de app staat)
	 *
	 * @return de download van de afbeelding, of null
	 */
	public Download getDownloadAfbeelding() {
		Download toDownload = null;
		// Returns null when there is no remote image, or when a local copy already exists.
		if (afbeelding != null && !afbeelding.equals("") && (afbeeldingApp == null || afbeeldingApp.equals(""))) {
			toDownload = new Download(getDefaultFileName(""), this.getClass().toString(), afbeelding);
			// The instance is attached so that the finished download can be routed back to
			// handleDownloadedFile on this object.
			toDownload.setInstance(this);
		}
		return toDownload;
	}
	
	public String getOmschrijving() {
		return omschrijving;
	}
	
	public String getSoort() {
		return soort;
	}
	
	public String getTitel() {
		return titel;
	}
	
	public String getVideourl() {
		return videourl;
	}
	
	public int getVolgorde() {
		return volgorde;
	}
	
	@Override
	public void handleDownloadedFile(Download download) {
		
		// Only a successful download whose identifier equals the current afbeelding is accepted,
		// so a stale result for a replaced image is ignored.
		if (download.getIdentifier().equals(afbeelding) && download.isGelukt()) {
			afbeeldingApp = download.getFileNameAndDirectory();
			this.saveDataToDatabase();
		}
		
	}
	
	@Override
	protected void loadDataWithJSONObject(JSONObject instance) {
		
		// de oude afbeeldingepoch opslaan
		int oldAfbeeldingEpoch = afbeeldingepoch;
		// nieuwe waarden ophalen
		veldid = JSON.getIntFromJSONObject(instance, "veldid");
		kindid = JSON.getIntFromJSONObject(instance, "kindid");
		epoch = JSON.getIntFromJSONObject(instance, "epoch");
		afbeelding = JSON.getStringFromJSONObject(instance, "afbeelding");
		afbeeldingepoch = JSON.getIntFromJSONObject(instance, "afbeeldingepoch");
		omschrijving = JSON.getStringFromJSONObject(instance, "omschrijving");
		soort = JSON.getStringFromJSONObject(instance, "soort");
		titel = JSON.getStringFromJSONObject(instance, "titel");
		videourl = JSON.getStringFromJSONObject(instance, "videourl");
		// The check below compares against oldAfbeeldingEpoch, captured before the reads. With old
		// 100 and new 120, the local image is removed and afbeeldingApp takes removeFile's return
		// value. With equal epochs the image is kept, and an older server value never triggers
		// removal.
		volgorde = JSON.getIntFromJSONObject(instance, "volgorde");
		
		// bijwerken bestanden (indien nodig)
		if (oldAfbeeldingEpoch < afbeeldingepoch) {
			// oude bestanden verwijderen
			afbeeldingApp = this.removeFile(afbeeldingApp);
		}
		// Saved after the epoch check so that a cleared afbeeldingApp is persisted before the base
		// class load runs.
		this.saveDataToDatabase();
		super.loadDataWithJSONObject(instance);
	}
	
	@Override
	public void removeFilesThatHitTheRetentionLimit() {
		super.removeFilesThatHitTheRetentionLimit();
		// The epoch, in seconds, becomes milliseconds. The 90 day span of 7,776,000,000 ms exceeds
		// the int range, so the math is done in long.
		if ((System.currentTimeMillis() - (long) ((long) epoch * (long) 1000)) >= (long) ((long) 90 *
				(long) 24 * 60 * 60 * 1000)) {
			removeFiles();
			saveDataToDatabase();
		}
	}

	@Override
	public void removeFromDatabase() {
		// The image is removed while afbeeldingApp still holds its path, before the base class
		// deletes the row.
		removeFiles();
		super.removeFromDatabase();
	}
	
	public void setAfbeelding(String afbeelding) {
		this.afbeelding = afbeelding;
	}
	
	public void setAfbeeldingApp(String afbeeldingApp) {
		this.afbeeldingApp = afbeeldingApp;
	}
	
	public void setAfbeeldingepoch(int afbeeldingepoch) {
		this.afbeeldingepoch = afbeeldingepoch;
	}
	
	public void setOmschrijving(String omschrijving) {
		this.omschrijving = omschrijving;
	}
	
	public void setSoort(String soort) {
		this.soort = soort;
	}
	
	public void setTitel(String titel) {
		this.titel = titel;
	}
	
	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}
	
	public void setVolgorde(int volgorde) {
		this.volgorde = volgorde;
	}
	
	private void removeFiles() {
		afbeeldingApp = this.removeFile(afbeeldingApp);
	}
	
	@Override
	public int compareTo(BaseObject obj) {
		
		// Orders ascending by volgorde; obj must be a BlogBerichtMediaItem or the cast throws
		// ClassCastException.
		return volgorde > ((BlogBerichtMediaItem) obj).getVolgorde() ? 1 : volgorde < ((BlogBerichtMediaItem) obj).getVolgorde() ? -1 : 0;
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
