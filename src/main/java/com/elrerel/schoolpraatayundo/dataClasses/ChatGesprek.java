package com.elrerel.schoolpraatayundo.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatGesprek extends BaseObject {
	
	/**
	 * Shared per-class reflection cache used by getMethodViaCache and addMethodToCache.
	 */
	private static final HashMap<String, Method> methodCache;
	protected String appId;
	protected int aangemaakt_door_id;
	protected String aangemaakt_door_soort;
	protected String aangemaakt_door_naam;
	protected int aangemaakt_epoch;
	/**
	 * Only the exact value "j" counts as closed in isAfgesloten; null or any other value means
	 * open.
	 */
	protected String afgesloten; // j = gesprek gesloten
	protected int afgesloten_epoch;
	protected int bewaard_blijven_tot_epoch;
	protected int groep_id;
	protected int hoogste_doorloopnummer;
	protected int hoogste_doorloopnummer_gezien;
	protected String laatste_bericht;
	protected String laatste_bericht_door;
	protected int laatste_bericht_epoch;
	protected String onderwerp;
	protected String soort;
	protected String sub_selectie; // alles, leerling of ouder
	
	static {
		methodCache = new HashMap<>(81);
	}
	
	public ChatGesprek() {
		super("veldid");
	}
	
	public ChatGesprek(JSONObject instancefromJSON) {
		super(instancefromJSON);
	}
	
	public ChatGesprek(String primaryFieldName) {
		super(primaryFieldName);
	}
	
	public ChatGesprek(Cursor instancefromDB) {
		super(instancefromDB);
	}
	
	public ChatGesprek(Cursor instancefromDB, String primaryFieldName) {
		super(instancefromDB, primaryFieldName);
	}
	
	public ChatGesprek(JSONObject instancefromJSON, String primaryFieldName) {
		super(instancefromJSON, primaryFieldName);
	}
	
	public ChatGesprek(Object instancefromObject, boolean isLocal) {
		super(instancefromObject, isLocal);
	}
	
	public ChatGesprek(Object instancefromObject, String primaryFieldName, boolean isLocal) {
		super(instancefromObject, primaryFieldName, isLocal);
	}
	
	@Override
	public int compareTo(BaseObject obj) {
		// Sorts descending by laatste_bericht_epoch, newest conversation first; the subtraction is
		// fine while both epochs are non-negative ints of similar size.
		return ((ChatGesprek) obj).getLaatste_bericht_epoch() - laatste_bericht_epoch;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getAangemaakt_door_id() {
		return aangemaakt_door_id;
	}
	
	public String getAangemaakt_door_soort() {
		return aangemaakt_door_soort;
	}
	
	public String getAangemaakt_door_naam() {
		return aangemaakt_door_naam;
	}
	
	public int getAangemaakt_epoch() {
		return aangemaakt_epoch;
	}
	
	public String getAfgesloten() {
		return afgesloten;
	}
	
	public int getAfgesloten_epoch() {
		return afgesloten_epoch;
	}
	
	public int getBewaard_blijven_tot_epoch() {
		return bewaard_blijven_tot_epoch;
	}
	
	public int getGroep_id() {
		return groep_id;
	}
	
	/**
	 * Retourneer de naam van de groep behorende bij dit gesprek
	 *
	 * @return een String
	 */
	public String getGroepNaam() {
		if (groep_id != 0) {
			// Looked up per child, so the same groep_id can resolve to a different group under
			// another kindid; an unknown group yields an empty string.
			PushGroepen groep = (PushGroepen) Factory.getPushGroepenHandlerInstance(this.getKindid()).getObjectByID(groep_id);

			if (groep != null) {
				return groep.getNaam();
			}
		}
		return "";
	}
	
	/**
	 * Retourneer de naam van de groep behorende bij dit gesprek, waarbij rekening wordt gehouden met het ingestelde niveau
	 * @param school
	 * 			de school waar de gebruiker op geselecteerd heeft
	 * @return een String
	 */
	public String getGroepNaamMetNiveau(School school) {
		if (groep_id != 0 && school != null) {
			PushGroepen groep = (PushGroepen) Factory.getPushGroepenHandlerInstance(this.getKindid()).getObjectByID(groep_id);
			
			if (groep != null) {
				// The visible name depends on the school's number of group levels, so the same
				// group can display differently per school.
				return groep.getNaamNiveauAfhankelijk(school.getGroepsniveau_aantal());
			}
		}
		return "";
	}
	
	public int getHoogste_doorloopnummer() {
		return hoogste_doorloopnummer;
	}
	
	public int getHoogste_doorloopnummer_gezien() {
		return hoogste_doorloopnummer_gezien;
	}

	public String getLaatste_bericht() {
		return laatste_bericht;
	}
	
	public String getLaatste_bericht_door() {
		return laatste_bericht_door;
	}
	
	public int getLaatste_bericht_epoch() {
		return laatste_bericht_epoch;
	}
	
	/**
	 * Het aantal ongelezen berichten. Eigenlijk is de waarde van hoogste_doorloopnummer_gezien bepalend voor de gelezen berichten.
	 *
	 * @return een getal, de berekening is: hoogste_doorloopnummer - hoogste_doorloopnummer_gezien (Minimale waarde is 0).
	 */
	public int getNumberOfOngelezenBerichten() {
		
		int ongelezen = hoogste_doorloopnummer - hoogste_doorloopnummer_gezien;
		// Clamped at 0, because hoogste_doorloopnummer_gezien can get ahead of
		// hoogste_doorloopnummer.
		return ongelezen < 0 ? 0 : ongelezen;
	}
	
	public String getOnderwerp() {
		return onderwerp;
	}
	
	public String getSoort() {
		return soort;
	}
	
	public String getSub_selectie() {
		return sub_selectie;
	}
	
	/**
	 * Retourneer de visuele weergave van de sub_selectie (alles, leerlingen, ouders, individueel).
	 * @return de weergave, of een lege String
	 */
	public String getSub_selectieVisueel() {
		String visueel = "";
		// An explicit sub_selectie wins; only when it is empty does an individual conversation
		// show "Individueel". Unknown values give an empty string.
		if (sub_selectie != null && !sub_selectie.isEmpty()) {
			if (sub_selectie.equals("alles")) {
				visueel = SchoolPraatModel.getStringFromResources(R.string.sub_selectie_alles);
			}
			else if (sub_selectie.equals("leerling")) {
				visueel = SchoolPraatModel.getStringFromResources(R.string.sub_selectie_leerlingen);
			}
			else if (sub_selectie.equals("ouder")) {
				visueel = SchoolPraatModel.getStringFromResources(R.string.sub_selectie_ouders);
			}
		}
		else if (this.isIndividueelGesprek()) {
			visueel = "Individueel";
		}
		return visueel;
	}
	
	/**
	 * Het tijdstip van het laatstverstuurde bericht
	 *
	 * @return een string;
	 * - als het bericht van vandaag is dan is het het tijdstip van laatste_bericht_epoch
	 * - als het bericht van gisteren is dan is het "gisteren"
	 * - als het bericht in de laatste week is dan is het de dag waarop het bericht gestuurd is (bijvoorbeeld woe.)
	 * - bij oudere berichten een datum
	 */
	public String getTijdstipVisueel() {
		String datum1 = SchoolPraatModel.getYMDDatumAlleenNummersVanEpoch(System.currentTimeMillis(), "-");
		// Start of today in seconds, taken from today's date string, so every comparison below
		// counts from midnight rather than from now.
		int nowEpoch = (int) (SchoolPraatModel.getEpochDatumString(datum1) / (long) 1000); // begin van de huidige dag
		float secondesTerugStap = 60 * 60 * 24; // dag: 60 sec * 60 min * 24 uur -> in seconden
		String zichtbaarDatum = "";
		// Seconds between today's midnight and the last message; 0 or less means the message is
		// from today.
		nowEpoch -= laatste_bericht_epoch;
		if (nowEpoch <= 0) { // bericht van vandaag
			zichtbaarDatum = SchoolPraatModel.getHIDatumVanEpoch(laatste_bericht_epoch);
		}
		
		else if (nowEpoch < secondesTerugStap) { // bericht van gisteren
			zichtbaarDatum = SchoolPraatModel.getStringFromResources(R.string.gisteren);
		}
		else if (nowEpoch < (secondesTerugStap *= 6)) { // bericht in de eerste week
			zichtbaarDatum = SchoolPraatModel.getDagVanEpoch(laatste_bericht_epoch);
		}
		
		else { // verder terug -> datum
			zichtbaarDatum = SchoolPraatModel.getDMYDatumAlleenNummersVanEpoch(laatste_bericht_epoch, "-");
		}
		
		return zichtbaarDatum;
	}

	public boolean isAfgesloten() {
		return afgesloten != null && afgesloten.equals("j");
	}

	@Override
	public void objectIsBeingRemoved(boolean removeObject) {
		if (removeObject) {
			// alle chatberichten bij dit gesprek ook verwijderen
			Factory.getChatGesprekBerichtHandler(this.getVeldid(), this.getKindid()).removeAllObjects();
		}
		super.objectIsBeingRemoved(removeObject);
	}
	
	@Override
	public void removeFilesThatHitTheRetentionLimit() {
		super.removeFilesThatHitTheRetentionLimit();
		// bijwerken berichten waarvan de limiet gehaald is
		Factory.getChatGesprekBerichtHandler(getVeldid(), getKindid()).removeFilesThatHitTheRetentionLimit(true, true);
	}
	
	public void setAangemaakt_door_id(int aangemaakt_door_id) {
		this.aangemaakt_door_id = aangemaakt_door_id;
	}
	
	public void setAangemaakt_door_soort(String aangemaakt_door_soort) {
		this.aangemaakt_door_soort = aangemaakt_door_soort;
	}
	
	public void setAangemaakt_door_naam(String aangemaakt_door_naam) {
		this.aangemaakt_door_naam = aangemaakt_door_naam;
	}
	
	public void setAangemaakt_epoch(int aangemaakt_epoch) {
		this.aangemaakt_epoch = aangemaakt_epoch;
	}
	
	public void setAfgesloten(String afgesloten) {
		this.afgesloten = afgesloten;
	}
	
	public void setAfgesloten_epoch(int afgesloten_epoch) {
		this.afgesloten_epoch = afgesloten_epoch;
	}
	
	public void setBewaard_blijven_tot_epoch(int bewaard_blijven_tot_epoch) {
		this.bewaard_blijven_tot_epoch = bewaard_blijven_tot_epoch;
	}
	
	public void setGroep_id(int groep_id) {
		this.groep_id = groep_id;
	}
	
	public void setHoogste_doorloopnummer(int hoogste_doorloopnummer) {
		this.hoogste_doorloopnummer = hoogste_doorloopnummer;
	}
	
	public void setHoogste_doorloopnummer_gezien(int hoogste_doorloopnummer_gezien) {
		// Only moves forward: a lower or equal value is ignored, so a late or repeated update can
		// never mark read messages as unread again.
		if (hoogste_doorloopnummer_gezien > this.hoogste_doorloopnummer_gezien) {
			this.hoogste_doorloopnummer_gezien = hoogste_doorloopnummer_gezien;
		}
	}
	
	/**
	 * Indien doorloopnummer_hoogst_gezien hoger is dan hoogste_doorloopnummer_gezien, zet en bewaar dan doorloopnummer_hoogst_gezien en return true
	 *
	 * @param doorloopnummer_hoogst_gezien het hoogste gelezen doorloopnummer
	 * @return true als hoogste_doorloopnummer_gezien veranderd is.
	 */
	public boolean setHoogste_doorloopnummer_gezienEnSave(int doorloopnummer_hoogst_gezien) {
		if (doorloopnummer_hoogst_gezien > hoogste_doorloopnummer_gezien) {
			this.setHoogste_doorloopnummer_gezien(doorloopnummer_hoogst_gezien);
			// Saved only when the value actually rose, so repeated calls with the same number do
			// no database writes.
			this.saveDataToDatabase();
			
			return true;
		}
		return false;
	}
	
	public void setLaatste_bericht(String laatste_bericht) {
		this.laatste_bericht = laatste_bericht;
	}
	
	public void setLaatste_bericht_door(String laatste_bericht_door) {
		this.laatste_bericht_door = laatste_bericht_door;
	}
	
	public void setLaatste_bericht_epoch(int laatste_bericht_epoch) {
		this.laatste_bericht_epoch = laatste_bericht_epoch;
	}
	
	public void setOnderwerp(String onderwerp) {
		this.onderwerp = onderwerp;
	}
	
	public void setSoort(String soort) {
		this.soort = soort;
	}
    
    public void setSub_selectie(String sub_selectie) {
		this.sub_selectie = sub_selectie;
	}
    
    /**
     * Deze chat betreft een individueel gesprek
     * @return true als het een individueel gesprek betreft
     */
    public boolean isIndividueelGesprek() {
    	// The isEmpty check is implied by equals; only the exact value "Individueel" counts.
    	return (soort != null && !soort.isEmpty() &&
                soort.equals("Individueel"));
    }
	
	@Override
    protected void loadDataWithJSONObject(JSONObject instance) {
        Field[] fields;
        // getDeclaredFields covers only this class, so superclass fields are filled in a second
        // pass; fields further up the hierarchy are left to the superclass call.
        fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            setValueInFieldFromJSONObject(instance, field);
        }
        fields = this.getClass().getSuperclass().getDeclaredFields();
        for (Field field : fields) {
            setValueInFieldFromJSONObject(instance, field);
        }
        // Runs after the fields are set, so the superclass sees the loaded values.
        super.loadDataWithJSONObject(instance);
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
