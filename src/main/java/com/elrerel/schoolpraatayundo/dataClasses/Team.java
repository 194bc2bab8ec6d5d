/*
 * Holds one record with titel-less fields naam, functie, omschrijving and volgorde, plus an image
 * known both by an online address and by a local file path. Data comes from a cursor or a JSON
 * object: loadDataWithJSONObject copies the JSON keys into fields, clears the local image path
 * when the image epoch has risen, and saves the record. getDownloadAfbeelding then yields a
 * Download while no local path is stored, and handleDownloadedFile records the path once that
 * download succeeds. The local image file is removed when the record is removed, or when its epoch
 * lies 90 days or more in the past.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Team extends BaseObject {

    /**
     * Cache of reflection Method lookups by key, static so every Team instance shares one map,
     * separate from the caches of the other BaseObject subclasses.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<String, Method>(51);
    private String afbeeldingApp;
    private String afbeeldingOnline;
    /**
     * Image version epoch; a rise in this value during a JSON load discards the local image path
     * so the image is fetched again.
     */
    private int epochAfbeelding;
    private String functie;
    private String naam;
    private String omschrijving;
    private int volgorde;

    /**
     * Every constructor without an idFieldName parameter uses "veldid", the same key
     * loadDataWithJSONObject reads the id from.
     */
    public Team() {
        super("veldid");
    }

    public Team(Cursor cursor) {
        super(cursor, "veldid");
    }

    public Team(Cursor cursor, String idFieldName) {
        super(cursor, idFieldName);
    }

    public Team(JSONObject jsonObject) {
        super(jsonObject, "veldid");
    }

    /**
     * Replaces a null path with an empty string in the field itself, so callers and later checks
     * see "" rather than null.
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

    /**
     * Returns a Download only when an online address is set and no local path is stored; otherwise
     * null, so an image already on the device is not requested again. The Download is given this
     * instance through setInstance.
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

    public String getFunctie() {
        return functie;
    }

    public String getNaam() {
        return naam;
    }

    public String getOmschrijving() {
        return omschrijving;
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

    public void setEpochAfbeelding(int value) {
        epochAfbeelding = value;
    }

    public void setFunctie(String value) {
        functie = value;
    }

    public void setNaam(String value) {
        naam = value;
    }

    public void setOmschrijving(String value) {
        omschrijving = value;
    }

    public void setVolgorde(int value) {
        volgorde = value;
    }

    protected void loadDataWithJSONObject(JSONObject jsonObject) {
        // Captured before the JSON overwrites epochAfbeelding, so the old and new image versions
        // can be compared.
        int oldEpochAfbeelding = epochAfbeelding;

        afbeeldingOnline = JSON.getStringFromJSONObject(jsonObject, "afbeelding");
        epoch = JSON.getIntFromJSONObject(jsonObject, "epoch");
        epochAfbeelding = JSON.getIntFromJSONObject(jsonObject, "epochafbeelding");
        functie = JSON.getStringFromJSONObject(jsonObject, "functie");
        kindid = JSON.getIntFromJSONObject(jsonObject, "kindid");
        naam = JSON.getStringFromJSONObject(jsonObject, "naam");
        omschrijving = JSON.getStringFromJSONObject(jsonObject, "omschrijving");
        veldid = JSON.getIntFromJSONObject(jsonObject, "veldid");
        volgorde = JSON.getIntFromJSONObject(jsonObject, "volgorde");

        // Example: stored 100 and incoming 150 clears the local path, so getDownloadAfbeelding
        // offers the new image; incoming 100 or lower keeps it. On a fresh object the old value is
        // 0.
        if (oldEpochAfbeelding < epochAfbeelding) {
            afbeeldingApp = "";
        }

        saveDataToDatabase();

        super.loadDataWithJSONObject(jsonObject);
    }

    public void handleDownloadedFile(Download download) {
        // Accepted only when the download's identifier equals the current afbeeldingOnline and
        // isGelukt is true, so a failed download, or one for an address that has since changed,
        // leaves the path untouched.
        if ((download.getIdentifier().equals(afbeeldingOnline)) && (download.isGelukt())) {
            afbeeldingApp = download.getFileNameAndDirectory();

            saveDataToDatabase();
        }
    }

    public void removeFromDatabase() {
        // Files go first, while afbeeldingApp still holds their path.
        removeFiles();

        super.removeFromDatabase();
    }

    public void removeFilesThatHitTheRetentionLimit() {
        super.removeFilesThatHitTheRetentionLimit();

        long currentTime = System.currentTimeMillis(); // Let op, dit geeft milliseconden. De epoch tijden zijn seconden.
        // epoch is an int multiplied by a long literal, so the product is computed in long without
        // overflow. The threshold is 7,776,000,000 ms; epoch 1,000,000 with a current time of
        // 8,776,000,000 ms gives exactly that difference, which already counts as expired.
        if (currentTime - (epoch * 1000L) >= 90L * 24 * 60 * 60 * 1000) { // Als laatste aanpassing/aanmaak 90 dagen of meer geleden is, ga dan over tot actie.
            removeFiles();

            // Persists the path value that removeFile returned.
            saveDataToDatabase();
        }
    }

    public int compareTo(BaseObject baseObject) {
        // Orders ascending by volgorde through comparisons rather than subtraction, e.g. 3 against
        // 5 gives -1; a non-Team argument makes the cast throw ClassCastException.
        return volgorde > ((com.elrerel.schoolpraatayundo.dataClasses.Team)baseObject).getVolgorde() ? 1 : volgorde < ((com.elrerel.schoolpraatayundo.dataClasses.Team) baseObject).getVolgorde() ? -1 : 0;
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
        // removeFile's return value replaces the stored path.
        afbeeldingApp = removeFile(afbeeldingApp);
    }

}
