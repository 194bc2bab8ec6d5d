/*
 * Holds one record with titel, omschrijving, datum, tijdstip and volgorde, plus an image known by
 * an online address and by a local file path. A JSON load fills the fields, empties the local path
 * when epochafbeelding has grown, and saves the record before passing the JSON to the superclass.
 * While the local path is empty, getDownloadAfbeelding supplies a Download, and
 * handleDownloadedFile stores the file location once that download reports success for the current
 * address. The local image is removed with the record, or once the record's epoch is at least 90
 * days old.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Vacatures extends BaseObject {

    /**
     * Static map of reflection Method lookups by key, one per class and shared by all Vacatures
     * instances.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(54);
    private String afbeeldingApp;
    private String afbeeldingOnline;
    private String datum;
    /**
     * Version of the image; when a JSON load brings a higher value, the local copy is treated as
     * outdated.
     */
    private int epochAfbeelding;
    private String omschrijving;
    private int tijdstip;
    private String titel;
    private int volgorde;

    /**
     * Constructors without an idFieldName argument all use "veldid", matching the key read in
     * loadDataWithJSONObject.
     */
    public Vacatures() {
        super("veldid");
    }

    public Vacatures(Cursor cursor) {
        super(cursor, "veldid");
    }

    public Vacatures(Cursor cursor, String idFieldName) {
        super(cursor, idFieldName);
    }

    public Vacatures(JSONObject jsonObject) {
        super(jsonObject, "veldid");
    }

    /**
     * Writes "" into the field when it was null, so both callers and getDownloadAfbeelding's check
     * see an empty string.
     */
    public String getAfbeeldingApp() {
        if (afbeeldingApp == null) {
            afbeeldingApp = "";
        }
        return afbeeldingApp;
    }

    public String getAfbeeldingOnline() {
        return afbeeldingOnline;
    }

    public String getDatum() {
        return datum;
    }

    /**
     * Null unless afbeeldingOnline is non-empty and afbeeldingApp is null or empty; the returned
     * Download is linked to this object via setInstance.
     */
    public Download getDownloadAfbeelding() {
        if ((afbeeldingOnline != null) && (!afbeeldingOnline.equals(""))) {
            if ((afbeeldingApp == null) || (afbeeldingApp.equals(""))) {
                Download download = new Download(getDefaultFileName(), getClass().toString(), afbeeldingOnline);
                download.setInstance(this);
                return download;
            }
        }
        return null;
    }

    public int getEpochAfbeelding() {
        return epochAfbeelding;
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

    public int getVolgorde() {
        return volgorde;
    }

    public void setAfbeeldingApp(String value) {
        afbeeldingApp = value;
    }

    public void setAfbeeldingOnline(String value) {
        afbeeldingOnline = value;
    }

    public void setDatum(String value) {
        datum = value;
    }

    public void setEpochAfbeelding(int value) {
        epochAfbeelding = value;
    }

    public void setOmschrijving(String value) {
        omschrijving = value;
    }

    public void setTijdstip(int value) {
        tijdstip = value;
    }

    public void setTitel(String value) {
        titel = value;
    }

    public void setVolgorde(int value) {
        volgorde = value;
    }

    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        // Kept before the field is overwritten, for the comparison below.
        int oldEpochAfbeelding = epochAfbeelding;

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

        // Example: stored 20 and incoming 30 empties the path, so the image is downloaded again;
        // incoming 20 keeps the existing file. A new object starts from 0.
        if (oldEpochAfbeelding < epochAfbeelding) {
            afbeeldingApp = "";
        }

        // Saved after every field, including the cleared path, has been set, and before the
        // superclass sees the JSON.
        saveDataToDatabase();

        super.loadDataWithJSONObject(jsonObject);
    }

    public void handleDownloadedFile(Download download) {
        // Ignores failed downloads and downloads whose identifier no longer matches
        // afbeeldingOnline, for instance after a later JSON load changed the address.
        if ((download.getIdentifier().equals(afbeeldingOnline)) && (download.isGelukt())) {
            afbeeldingApp = download.getFileNameAndDirectory();

            saveDataToDatabase();
        }
    }

    public void removeFromDatabase() {
        // Called before the superclass removal, while the stored path is still known.
        removeFiles();

        super.removeFromDatabase();
    }

    public void removeFilesThatHitTheRetentionLimit() {
        super.removeFilesThatHitTheRetentionLimit();

        long currentTime = System.currentTimeMillis(); // Let op, dit geeft milliseconden. De epoch tijden zijn seconden.
        // The int epoch times 1000L is computed as a long. 90 days is 7,776,000 seconds; a record
        // with epoch 2,000,000 expires once the current time reaches 9,776,000,000 ms.
        if (currentTime - (epoch * 1000L) >= 90L * 24 * 60 * 60 * 1000) { // Als laatste aanpassing/aanmaak 90 dagen of meer geleden is, ga dan over tot actie.
            removeFiles();

            // Stores whatever path value removeFile returned.
            saveDataToDatabase();
        }
    }

    public int compareTo(BaseObject baseObject) {
        // Ascending by volgorde, e.g. 7 against 2 gives 1 and equal values give 0; the argument
        // must be a Vacatures or the cast fails.
        return volgorde > ((Vacatures)baseObject).getVolgorde() ? 1 : volgorde < ((Vacatures)baseObject).getVolgorde() ? -1 : 0;
    }

    protected void addMethodToCache(String key, Method method) {
        if (methodCache != null) {
            methodCache.put(key, method);
        }
    }

    protected Method getMethodViaCache(String key) {
        if (methodCache != null) {
            return methodCache.get(key);
        } else {
            return null;
        }
    }

    private void removeFiles() {
        // The stored path becomes removeFile's return value.
        afbeeldingApp = removeFile(afbeeldingApp);
    }

}
