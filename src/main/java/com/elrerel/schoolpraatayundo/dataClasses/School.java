/*
 * Holds one school's record, built through BaseObject from a JSON object or a database cursor,
 * with "veldid" as the key name, and tracks three server images (introscherm, logo,
 * placeholder_afbeelding), each with its remote URL and the local file path of its downloaded
 * copy. loadDataWithJSONObject copies the server fields over this object. It clears a local image
 * path whenever that image's epoch rises, saves to the database, and when blogger_module has just
 * become "Ja" for the chosen school it queues action "50" and empties the stored push groups. The
 * getDownload methods hand out a Download only while an image is missing locally, and
 * handleDownloadedFile stores the finished path and saves again. removeFromDatabase deletes those
 * local files first, and compareTo sorts schools by distance from the current location, then by
 * name.
 */
package com.elrerel.schoolpraatayundo.dataClasses;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fields filled by loadDataWithJSONObject mirror JSON keys of nearly the same name;
 * wachtwoordOuder, wachtwoordDocent, isIngelogdOuder, isIngelogdDocent and the three local image
 * paths are never read from JSON and change only through setters or download handling.
 */
public class School extends BaseObject {
	
	private int aantalLeerlingen;
	private String adres;
	private String bestuurscholentekst;
	private String blogger_module;
	private String denominatie;
	private String eMail;
	/**
	 * Epoch values are compared only in loadDataWithJSONObject: a higher incoming value than the
	 * stored one marks the matching local image as stale.
	 */
	private int epochintroscherm;
    private int epochlogo;
	private String inlogvoorpush;
	private boolean isIngelogdOuder;
	private boolean isIngelogdDocent;
	private String introschermOnline;
    /**
     * Local file path of the downloaded intro screen; empty or null means no local copy yet, which
     * makes getDownloadIntroscherm offer a new download.
     */
    private String introschermApp;
	private String latitude;
	private String locaties;
	private String logoOnline;
    private String logoApp;
	private String longitude;
	private String menu_nietactief_bg;
	private String menu_nietactief_tekst;
	private String menu_actief_bg;
	private String menu_actief_tekst;
	private String naam;
	private String placeholder_kleur;
	private String placeholder_afbeelding;
	private String placeholder_afbeeldingApp;
	private int epochplaceholder_afbeelding;
	private String postcode;
	private String schoolbestuur;
	private String soort;
	private String telefoon;
	private String Url;
	private String woonplaats;
	private String wachtwoordOuder;
	private String wachtwoordDocent;
	private String overblijfvoorwaarden;
	private String overblijfregeling;
	private int groepsniveau_aantal;
	private String groepsniveau_1_titel;
	private String groepsniveau_1_inleiding;
	private String groepsniveau_2_titel;
	private String groepsniveau_2_inleiding;
	private String groepsniveau_3_titel;
	private String groepsniveau_3_inleiding;
	private String whitelist;

    /**
     * Static, so one map of reflection lookups is shared by every School instance and filled once
     * for the class; 135 is only the initial capacity. BaseObject reaches it through
     * addMethodToCache and getMethodViaCache.
     */
    private static final HashMap<String, Method> methodCache = new HashMap<>(135);

	public School(){
		// Every constructor but one passes "veldid" as the key name to BaseObject; the
		// two-argument cursor constructor lets the caller choose the column.
		super("veldid");
    }

	public School(JSONObject item){
		super(item,"veldid");
	}

	public School(Cursor cursor, String veldid) {
		super(cursor, veldid);
	}

	public School(Cursor cursorSchools) {
		super(cursorSchools, "veldid");
	}

	//---------------------------------------------------------------------------------------------
	// Getters
	//---------------------------------------------------------------------------------------------
	public int getAantalLeerlingen() {
		return aantalLeerlingen;
	}

	public String getAdres() {
		return adres;
	}

	public String getBestuurscholentekst() {
		return bestuurscholentekst;
	}

	public String getBlogger_module() {
		return blogger_module;
	}

	public String getDenominatie() {
		return denominatie;
	}

	/**
	 * Returns null in two cases: the server gave no intro screen URL, or a local path is already
	 * recorded. Otherwise the Download gets a file name from getDefaultFileName with the
	 * "_introscherm" suffix, this class's name and the remote URL. setInstance lets the result
	 * come back to handleDownloadedFile, which recognises it by comparing the identifier with
	 * introschermOnline.
	 */
	public Download getDownloadIntroscherm() {
		if (introschermOnline == null || introschermOnline.equals("")){
			//komt niet voor, geen afbeelding aanwezig
			return null;
		} else if (introschermApp != null && !introschermApp.equals("")){
			//reeds gedownload
			return null;
		} else {
			Download download = new Download(getDefaultFileName("_introscherm"), this.getClass().toString(),introschermOnline);
			download.setInstance(this);
			return download;
		}
	}

	/**
	 * Same decision as getDownloadIntroscherm, for the logo: null without logoOnline or once
	 * logoApp is set, otherwise a Download with the "_logo" suffix and logoOnline as identifier.
	 */
	public Download getDownloadLogo() {
		if (logoOnline == null || logoOnline.equals("")){
			//komt niet voor, geen afbeelding aanwezig
			return null;
		} else if (logoApp != null && !logoApp.equals("")){
			//reeds gedownload
			return null;
		} else {
			Download download = new Download(getDefaultFileName("_logo"), this.getClass().toString(),logoOnline);
			download.setInstance(this);
			return download;
		}
	}

    /**
     * Same decision for the placeholder image, keyed on placeholder_afbeelding as identifier, with
     * placeholder_afbeeldingApp as the local copy.
     */
    public Download getDownloadPlaceholderAfbeelding() {
        if (placeholder_afbeelding == null || placeholder_afbeelding.equals("")){
            //komt niet voor, geen afbeelding aanwezig
            return null;
        } else if (placeholder_afbeeldingApp != null && !placeholder_afbeeldingApp.equals("")){
            //reeds gedownload
            return null;
        } else {
            Download download = new Download(getDefaultFileName("_placeholder_afbeelding"), this.getClass().toString(),placeholder_afbeelding);
            download.setInstance(this);
            return download;
        }
    }


	public String getEMail() {
		return eMail;
	}

	public int getEpochintroscherm() {
		return epochintroscherm;
	}

	public int getEpochlogo() {
		return epochlogo;
	}

	public String getInlogvoorpush() {
		return inlogvoorpush;
	}

    public String getIntroschermOnline() {
        return introschermOnline;
    }

    /**
     * Replaces a null path with "" and keeps it, so this getter never returns null;
     * getPlaceholder_afbeeldingApp has no such step and can return null.
     */
    public String getIntroschermApp() {
        if (introschermApp == null){
            introschermApp = "";
        }
        return introschermApp;
    }

	public String getLatitude() {
		return latitude;
	}

	public String getLocaties() {
		return locaties;
	}


    public String getLogoOnline() {
        return logoOnline;
    }

	/**
	 * Like getIntroschermApp, stores "" in place of null, so callers can compare the result
	 * without a null check.
	 */
	public String getLogoApp() {
		if (logoApp == null) {
			logoApp = "";
		}
		return logoApp;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getNaam() {
		return naam;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getSchoolbestuur() {
		return schoolbestuur;
	}

	public String getSoort() {
		return soort;
	}

	public String getTelefoon() {
		return telefoon;
	}

	public String getUrl() {
		return Url;
	}

	public String getWoonplaats() {
		return woonplaats;
	}

	public String geteMail() {
		return eMail;
	}

	public String getMenu_nietactief_bg() {
		return menu_nietactief_bg;
	}

	public String getMenu_nietactief_tekst() {
		return menu_nietactief_tekst;
	}

	public String getMenu_actief_bg() {
		return menu_actief_bg;
	}

	public String getMenu_actief_tekst() {
		return menu_actief_tekst;
	}

	public String getPlaceholder_kleur() {
		return placeholder_kleur;
	}

	public String getPlaceholder_afbeelding() {
		return placeholder_afbeelding;
	}

	public String getPlaceholder_afbeeldingApp() {
		return placeholder_afbeeldingApp;
	}

	public int getEpochplaceholder_afbeelding() {
		return epochplaceholder_afbeelding;
	}

	public String getOverblijfvoorwaarden() {
		return overblijfvoorwaarden;
	}

	public String getOverblijfregeling() {
		return overblijfregeling;
	}

	public int getGroepsniveau_aantal() {
		return groepsniveau_aantal;
	}

	/**
	 * Only levels 1, 2 and 3 have text; any other value, such as 0 or 4, gives "" rather than
	 * null. groepsniveau_aantal is not checked here, so level 3 still returns its stored text when
	 * the count is 2.
	 */
	public String getGroepsniveauInleiding(int groepsniveau){
		switch (groepsniveau){
			case 1:
				return getGroepsniveau_1_inleiding();
			case 2:
				return getGroepsniveau_2_inleiding();
			case 3:
				return getGroepsniveau_3_inleiding();
			default:
				return "";
		}
	}

	/**
	 * Same mapping as getGroepsniveauInleiding, for the titles; unknown levels give "".
	 */
	public String getGroepsniveauTitel(int groepsniveau){
		switch (groepsniveau){
			case 1:
				return getGroepsniveau_1_titel();
			case 2:
				return getGroepsniveau_2_titel();
			case 3:
				return getGroepsniveau_3_titel();
			default:
				return "";
		}
	}

	public String getGroepsniveau_1_titel() {
		return groepsniveau_1_titel;
	}

	public String getGroepsniveau_1_inleiding() {
		return groepsniveau_1_inleiding;
	}

	public String getGroepsniveau_2_titel() {
		return groepsniveau_2_titel;
	}

	public String getGroepsniveau_2_inleiding() {
		return groepsniveau_2_inleiding;
	}

	public String getGroepsniveau_3_titel() {
		return groepsniveau_3_titel;
	}

	public String getGroepsniveau_3_inleiding() {
		return groepsniveau_3_inleiding;
	}

	public String getWhitelist() {
		return whitelist;
	}

	/**
	 * Null and the empty string both count as no conditions; anything else, even whitespace,
	 * counts as present.
	 */
	public boolean hasOverblijfvoorwaarden(){
		return (this.overblijfvoorwaarden != null && !this.overblijfvoorwaarden.isEmpty());
	}

	public boolean hasOverblijfregeling(){
		return (this.overblijfregeling != null && !this.overblijfregeling.isEmpty());
	}


	//---------------------------------------------------------------------------------------------
	// Setters
	//---------------------------------------------------------------------------------------------

	public void setAantalLeerlingen(int aantalLeerlingen) {
		this.aantalLeerlingen = aantalLeerlingen;
	}

	public void setAdres(String adres) {
		this.adres = adres;
	}
	public void setBestuurscholentekst(String bestuurscholentekst) {
		this.bestuurscholentekst = bestuurscholentekst;
	}

	public void setBlogger_module(String blogger_module) {
		this.blogger_module = blogger_module;
	}


	public void setDenominatie(String denominatie) {
		this.denominatie = denominatie;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public void setEpochintroscherm(int epochintroscherm) {
		this.epochintroscherm = epochintroscherm;
	}

	public void setEpochlogo(int epochlogo) {
		this.epochlogo = epochlogo;
	}

	public void setInlogvoorpush(String inlogvoorpush) {
		this.inlogvoorpush = inlogvoorpush;
	}


	public void setIntroschermOnline(String introschermOnline) {
		this.introschermOnline = introschermOnline;
	}

	public void setIntroschermApp(String introschermApp) {
		this.introschermApp = introschermApp;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLocaties(String locaties) {
		this.locaties = locaties;
	}

	public void setLogoOnline(String logoOnline) {
		this.logoOnline = logoOnline;
	}

	public void setLogoApp(String logoApp) {
		this.logoApp = logoApp;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setNaam(String naam) {
		this.naam = naam;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public void setSchoolbestuur(String schoolbestuur) {
		this.schoolbestuur = schoolbestuur;
	}

	public void setSoort(String soort) {
		this.soort = soort;
	}

	public void setTelefoon(String telefoon) {
		this.telefoon = telefoon;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public void setWoonplaats(String woonplaats) {
		this.woonplaats = woonplaats;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public void setMenu_nietactief_bg(String menu_nietactief_bg) {
		this.menu_nietactief_bg = menu_nietactief_bg;
	}

	public void setMenu_nietactief_tekst(String menu_nietactief_tekst) {
		this.menu_nietactief_tekst = menu_nietactief_tekst;
	}

	public void setMenu_actief_bg(String menu_actief_bg) {
		this.menu_actief_bg = menu_actief_bg;
	}

	public void setMenu_actief_tekst(String menu_actief_tekst) {
		this.menu_actief_tekst = menu_actief_tekst;
	}

	public void setPlaceholder_kleur(String placeholder_kleur) {
		this.placeholder_kleur = placeholder_kleur;
	}

	public void setPlaceholder_afbeelding(String placeholder_afbeelding) {
		this.placeholder_afbeelding = placeholder_afbeelding;
	}

	public void setPlaceholder_afbeeldingApp(String placeholder_afbeeldingApp) {
		this.placeholder_afbeeldingApp = placeholder_afbeeldingApp;
	}

	public void setEpochplaceholder_afbeelding(int epochplaceholder_afbeelding) {
		this.epochplaceholder_afbeelding = epochplaceholder_afbeelding;
	}


	/**
	 * Order matters here: old values are captured first, every field is then overwritten, the
	 * stale local images are reset, the record is saved, the push reset runs, and the base class
	 * runs last.
	 */
	@Override
	protected void loadDataWithJSONObject(JSONObject item) {
        // These old epochs must be read before the JSON overwrites them, or the staleness checks
        // below would compare the new values with themselves.
        int oldEpochIntroscherm = this.epochintroscherm;
		int oldEpochLogo = this.epochlogo;
		int oldEpochPlaceHolderAfbeelding = this.epochplaceholder_afbeelding;
		String oldGroepsKeuzeMetWachtwoord = this.blogger_module; //oude waarde, om het aanzetten van de blogmodule te herkennen

		this.aantalLeerlingen = JSON.getIntFromJSONObject(item, "aantalleerlingen");
        this.adres = JSON.getStringFromJSONObject(item, "adres");
        this.bestuurscholentekst = JSON.getStringFromJSONObject(item, "bestuurscholentekst");
        this.eMail = JSON.getStringFromJSONObject(item, "email");
        // epoch and veldid belong to BaseObject but are set here together with this class's own
        // fields.
        this.epoch = JSON.getIntFromJSONObject(item, "epoch");
        this.epochintroscherm = JSON.getIntFromJSONObject(item, "epochintroscherm");
        this.epochlogo = JSON.getIntFromJSONObject(item, "epochlogo");
        this.introschermOnline = JSON.getStringFromJSONObject(item, "introscherm");
        this.latitude = JSON.getStringFromJSONObject(item, "latitude");
        this.locaties = JSON.getStringFromJSONObject(item, "locaties");
        this.logoOnline = JSON.getStringFromJSONObject(item, "logo");
        this.longitude = JSON.getStringFromJSONObject(item, "longitude");
        this.naam = JSON.getStringFromJSONObject(item, "naam");
        this.postcode = JSON.getStringFromJSONObject(item, "postcode");
        this.schoolbestuur = JSON.getStringFromJSONObject(item, "schoolbestuur");
        this.soort = JSON.getStringFromJSONObject(item, "soort");
        this.telefoon = JSON.getStringFromJSONObject(item, "telefoon");
        this.Url = JSON.getStringFromJSONObject(item, "url");
        this.veldid = JSON.getIntFromJSONObject(item, "veldid");
        this.woonplaats = JSON.getStringFromJSONObject(item, "woonplaats");
		this.denominatie = JSON.getStringFromJSONObject(item, "denominatie");
		this.menu_nietactief_bg = JSON.getStringFromJSONObject(item, "menu_nietactief_bg");
		this.menu_nietactief_tekst = JSON.getStringFromJSONObject(item, "menu_nietactief_tekst");
		this.menu_actief_bg = JSON.getStringFromJSONObject(item, "menu_actief_bg");
		this.menu_actief_tekst = JSON.getStringFromJSONObject(item, "menu_actief_tekst");
		this.placeholder_kleur = JSON.getStringFromJSONObject(item, "placeholder_kleur");
		this.placeholder_afbeelding = JSON.getStringFromJSONObject(item, "placeholder_afbeelding");
		this.epochplaceholder_afbeelding = JSON.getIntFromJSONObject(item, "epochplaceholder_afbeelding");
		this.blogger_module = JSON.getStringFromJSONObject(item, "blogger_module");
		this.inlogvoorpush = JSON.getStringFromJSONObject(item, "inlogvoorpush");
		this.overblijfvoorwaarden = JSON.getStringFromJSONObject(item, "overblijfvoorwaarden");
		this.overblijfregeling = JSON.getStringFromJSONObject(item, "overblijfregeling");
		this.groepsniveau_aantal = JSON.getIntFromJSONObject(item, "groepsniveau_aantal");
		this.groepsniveau_1_titel = JSON.getStringFromJSONObject(item, "groepsniveau_1_titel");
		this.groepsniveau_1_inleiding = JSON.getStringFromJSONObject(item, "groepsniveau_1_inleiding");
		this.groepsniveau_2_titel = JSON.getStringFromJSONObject(item, "groepsniveau_2_titel");
		this.groepsniveau_2_inleiding = JSON.getStringFromJSONObject(item, "groepsniveau_2_inleiding");
		this.groepsniveau_3_titel = JSON.getStringFromJSONObject(item, "groepsniveau_3_titel");
		this.groepsniveau_3_inleiding = JSON.getStringFromJSONObject(item, "groepsniveau_3_inleiding");
		this.whitelist = JSON.getStringFromJSONObject(item, "whitelist");

		// Example: stored epochintroscherm 100 and incoming 120 empties introschermApp, so
		// getDownloadIntroscherm offers a fresh Download. An equal or lower epoch keeps the
		// current file path.
		if (oldEpochIntroscherm < this.epochintroscherm){
			//clear het introscherm. de nieuwe wordt opgehaald na download
			this.introschermApp = "";
		}
		// Same rule for the logo: only a strictly higher epochlogo empties logoApp.
		if (oldEpochLogo < this.epochlogo){
			this.logoApp = "";
		}
		if (oldEpochPlaceHolderAfbeelding < this.epochplaceholder_afbeelding){
			this.placeholder_afbeeldingApp = "";
		}
		// Saves with the new server values and any emptied image paths before the push reset below
		// reads the same object.
		saveDataToDatabase();
		//blogmodule is net aangezet voor de gekozen school: pushinstellingen en pushgroepen leegmaken
		if (oldGroepsKeuzeMetWachtwoord == null || !oldGroepsKeuzeMetWachtwoord.equals("Ja")) {
			// Only the school that the SchoolHandler reports as chosen gets its push settings
			// reset; other schools turning on the module are only saved.
			if (this.blogger_module != null && this.blogger_module.equals("Ja") && Factory.getSchoolHandlerInstance().isSchoolGekozen(this)) {
				SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
				// Without SharedPreferences nothing is queued or cleared. Because blogger_module
				// is already stored as "Ja", the next load will not retry.
				if (sharedPreferences != null) {
					HashMap<String, Object> params;
					params = new HashMap<>();
					params.put("schoolid", getVeldid());
					params.put("os", "android");
					// The device id is read from the stored registration id, or "" when none was
					// saved.
					params.put("deviceid", sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
					params.put("instellingen", "");
					// Sends the school id, "android" and the device id with empty instellingen to
					// CallCollector as action "50".
					CallCollector.addAction("50", params);

					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The key is built per school, so school 12 uses "pushgroepen_12"; setting it
					// to "" leaves push groups of other schools as they are.
					editor.putString("pushgroepen_" + getVeldid(), "");
					// apply commits the change to memory at once and writes it to disk in the
					// background.
					editor.apply();
				}
			}
		}
		super.loadDataWithJSONObject(item);
	}

	@Override
	public void handleDownloadedFile(Download download) {
		// A download counts only if its identifier equals one of the three current remote URLs and
		// isGelukt is true. A failed download leaves the local path empty, so the matching
		// getDownload method offers it again. If two URLs are equal, only the first matching
		// branch receives the file.
		if (download.getIdentifier().equals(this.introschermOnline) && download.isGelukt()){
			this.introschermApp = download.getFileNameAndDirectory();
			saveDataToDatabase();
		} else if (download.getIdentifier().equals(this.logoOnline) && download.isGelukt()){
			this.logoApp = download.getFileNameAndDirectory();
			saveDataToDatabase();
		} else if (download.getIdentifier().equals(this.placeholder_afbeelding) && download.isGelukt()){
			this.placeholder_afbeeldingApp = download.getFileNameAndDirectory();
			saveDataToDatabase();
		}
	}

	/**
	 * The check against "Ja" is exact and case-sensitive; null or any other text means off.
	 */
	public boolean isBlogModuleAan(){
		return (this.blogger_module != null && this.blogger_module.equals("Ja"));
	}

	/**
	 * True when either blogger_module or inlogvoorpush is exactly "Ja".
	 */
	public boolean isGroepsKeuzeMetWachtwoord(){
		return (this.blogger_module != null && this.blogger_module.equals("Ja")) || (this.inlogvoorpush != null && this.inlogvoorpush.equals("Ja"));
	}

	public boolean isIngelogdOuder() {
		return isIngelogdOuder;
	}

	public void setIngelogdOuder(boolean isIngelogd) {
		this.isIngelogdOuder = isIngelogd;
	}

	/**
	 * Gives the login flag as 1 or 0 for callers that need a number.
	 */
	public int getIsIngelogdOuder() {
		return isIngelogdOuder ? 1 :0;
	}

	/**
	 * setIsIngelogdDocent and setIngelogdDocent write the same field, as do setIngelogdOuder and
	 * setIsIngelogdOuder below.
	 */
	public void setIsIngelogdDocent(boolean isIngelogdDocent) {
		this.isIngelogdDocent = isIngelogdDocent;
	}

	public boolean isIngelogdDocent() {
		return isIngelogdDocent;
	}

	public void setIngelogdDocent(boolean ingelogdDocent) {
		isIngelogdDocent = ingelogdDocent;
	}

	public int getIsIngelogdDocent() {
		return isIngelogdDocent ? 1 :0;
	}

	public void setIsIngelogdOuder(boolean isIngelogdOuder) {
		this.isIngelogdOuder = isIngelogdOuder;
	}


	/**
	 * Deletes the three local image files while their paths are still in the fields, then lets
	 * BaseObject remove the record; empty or null paths are skipped.
	 */
	@Override
	public void removeFromDatabase() {
		if (introschermApp != null && !introschermApp.equals("")) {
			SchoolPraatModel.removeFile(introschermApp);
		}
		if (logoApp != null && !logoApp.equals("")) {
			SchoolPraatModel.removeFile(logoApp);
		}
		if (placeholder_afbeeldingApp != null && !placeholder_afbeeldingApp.equals("")) {
			SchoolPraatModel.removeFile(placeholder_afbeeldingApp);
		}
		super.removeFromDatabase();
	}

	/**
	 * Returns the distance in meters that Location.distanceTo gives from the SchoolHandler's
	 * current location to this school. It returns 0 when there is no current location or either
	 * coordinate is null or empty, so such schools compare as if they were at distance zero. A
	 * coordinate that is not a number makes Double.valueOf throw NumberFormatException.
	 */
	public float getDistanceFromLocation() {
		Location currentLocation = Factory.getSchoolHandlerInstance().getLocation();
		if (currentLocation != null && this.longitude != null && this.latitude != null && !this.longitude.equals("") && !this.latitude.equals("")) {
			Location school = new Location("");
			school.setLongitude(Double.valueOf(this.longitude));
			school.setLatitude(Double.valueOf(this.latitude));
			return currentLocation.distanceTo(school);
		} else {
			return 0;
		}
	}

	/**
	 * Casts the other object to School, so comparing with any other BaseObject type throws
	 * ClassCastException. Example: 500 m against 1200 m gives -1. With no current location both
	 * distances are 0, so the names decide, compared ignoring case. Each call asks the
	 * SchoolHandler for the location up to four times.
	 */
	@Override
	public int compareTo(BaseObject object) {
		if (this.getDistanceFromLocation() > ((School)object).getDistanceFromLocation()){
			return 1;
		} else if (this.getDistanceFromLocation() < ((School)object).getDistanceFromLocation()) {
			return -1;
		} else{
			return getNaam().compareToIgnoreCase(((School) object).getNaam());
		}
	}


	public String getWachtwoordOuder() {
		return this.wachtwoordOuder;
	}

	public String getWachtwoordDocent() {
		return wachtwoordDocent;
	}

	public void setWachtwoordOuder(String wachtwoord) {
		this.wachtwoordOuder = wachtwoord;
	}

	public void setWachtwoordDocent(String wachtwoord) {
		this.wachtwoordDocent = wachtwoord;
	}

	public void setOverblijfvoorwaarden(String overblijfvoorwaarden) {
		this.overblijfvoorwaarden = overblijfvoorwaarden;
	}

	public void setOverblijfregeling(String overblijfregeling) {
		this.overblijfregeling = overblijfregeling;
	}

	public void setGroepsniveau_aantal(int groepsniveau_aantal) {
		this.groepsniveau_aantal = groepsniveau_aantal;
	}

	public void setGroepsniveau_1_titel(String groepsniveau_1_titel) {
		this.groepsniveau_1_titel = groepsniveau_1_titel;
	}

	public void setGroepsniveau_1_inleiding(String groepsniveau_1_inleiding) {
		this.groepsniveau_1_inleiding = groepsniveau_1_inleiding;
	}

	public void setGroepsniveau_2_titel(String groepsniveau_2_titel) {
		this.groepsniveau_2_titel = groepsniveau_2_titel;
	}

	public void setGroepsniveau_2_inleiding(String groepsniveau_2_inleiding) {
		this.groepsniveau_2_inleiding = groepsniveau_2_inleiding;
	}

	public void setGroepsniveau_3_titel(String groepsniveau_3_titel) {
		this.groepsniveau_3_titel = groepsniveau_3_titel;
	}

	public void setGroepsniveau_3_inleiding(String groepsniveau_3_inleiding) {
		this.groepsniveau_3_inleiding = groepsniveau_3_inleiding;
	}

	public void setWhitelist(String whitelist) {
		this.whitelist = whitelist;
	}

	/**
	 * Exactly "Ja" turns the whitelist on; null or any other value leaves it off.
	 */
	public boolean usesWhitelist() {
		return (this.whitelist != null && this.whitelist.equals("Ja"));
	}

    /**
     * Adds to the static map, so a lookup stored by one School is reused by all later instances.
     */
    @Override
	protected void addMethodToCache(String key, Method method) {
		if (methodCache != null) {
			methodCache.put(key, method);
		}
	}

	/**
	 * Gives null when the key has not been cached yet.
	 */
	@Override
	protected Method getMethodViaCache(String key) {
		if (methodCache != null) {
			return methodCache.get(key);
		} else {
			return null;
		}
	}
}
