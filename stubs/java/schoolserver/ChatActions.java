// Chat of the replacement school server (tests and start command): group memberships, conversations, messages and their files, in memory.
package schoolserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static schoolserver.SchoolData.getal;

/**
 * The chat of a school's accounts, every action behind OAuth. The chat groups are the push groups
 * with their passwords; joining one gives the account the value "chat_groep_aanmelding". A
 * conversation ("chat_gesprekken" in school.json, or made by CREATE_CHAT_GESPREK) is "Individueel"
 * between its maker and the group's staff, or a staff conversation with every account of the group
 * whose role fits its sub_selectie. Its messages ("chat_gesprek_berichten") are numbered in order;
 * each participant keeps the highest number seen ("gezien" in the file) and may leave. Epochs come
 * from a clock that never gives a second twice, so every change reaches the next sync.
 */
final class ChatActions {

    private static final String GESPREK = "{appId: '', aangemaakt_door_soort: 'Deelnemer', aangemaakt_door_naam: '', afgesloten: 'n',"
            + " afgesloten_epoch: 0, bewaard_blijven_tot_epoch: 0, hoogste_doorloopnummer: 0, laatste_bericht: '', laatste_bericht_door: '',"
            + " laatste_bericht_epoch: 0, onderwerp: '', soort: 'Individueel', sub_selectie: ''}";
    private static final String BERICHT = "{bericht: '', bestand: '', bestand_map: '', bestand_naam: '', bestand_extensie: '', bestand_grootte: '',"
            + " bestand_type: '', verwijderd: 'n', appId: '', app_id: '', verstuurd_door_soort: 'Deelnemer'}";

    private static final class Deelnemer {
        int gezien;
        long epoch;
        boolean verlaten;
    }

    private static final class Gesprek {
        final JSONObject record;
        final List<JSONObject> berichten = new ArrayList<>();
        final Map<Integer, Deelnemer> deelnemers = new HashMap<>();

        Gesprek(JSONObject record) {
            this.record = record;
        }
    }

    private final SchoolData data;
    private final AccountActions accounts;
    private final Map<Integer, Gesprek> gesprekken = new LinkedHashMap<>();
    /** Files that came with messages, by their name on the server. */
    private final Map<String, byte[]> bestanden = new HashMap<>();
    private long klok;
    private int berichtId;
    /** Account values made here get ids of their own range, apart from those of AccountActions. */
    private int waardeId = 100000;

    /** Reads the conversations and messages of the data and registers the actions. */
    ChatActions(SchoolData data, AccountActions accounts, Map<String, SchoolServer.Download> downloads) throws IOException {
        this.data = data;
        this.accounts = accounts;
        try {
            lees();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        accounts.oauth("CREATE_CHAT_GESPREK_DEELNAMEN", this::deelname);
        accounts.oauth("GET_CHAT_GESPREKKEN", this::gesprekken);
        accounts.oauth("CREATE_CHAT_GESPREK", this::nieuwGesprek);
        accounts.oauth("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN", this::gezien);
        accounts.oauth("ACTION_VERLAAT_CHAT_GESPREK", this::verlaat);
        accounts.oauth("GET_CHAT_GESPREK_BERICHTEN", this::berichten);
        accounts.oauth("CREATE_CHAT_GESPREK_BERICHT", this::nieuwBericht);
        accounts.oauth("DELETE_CHAT_GESPREK_BERICHT", this::verwijder);
        downloads.put("GET_CHAT_GESPREK_BERICHT_BESTAND", this::bestand);
    }

    /** Reads the conversations of the data with their participants' highest numbers seen, and their messages. */
    private void lees() throws JSONException {
        for (JSONObject record : data.records("chat_gesprekken", r -> true)) {
            Gesprek gesprek = new Gesprek(vul(record, GESPREK).put("aangemaakt_epoch", record.getLong("epoch")));
            JSONObject gezien = (JSONObject) gesprek.record.remove("gezien");
            for (Iterator<String> it = gezien != null ? gezien.keys() : List.<String>of().iterator(); it.hasNext(); ) {
                String id = it.next();
                Deelnemer deelnemer = new Deelnemer();
                deelnemer.gezien = gezien.getInt(id);
                deelnemer.epoch = record.getLong("epoch");
                gesprek.deelnemers.put(Integer.parseInt(id), deelnemer);
            }
            gesprekken.put(record.getInt("veldid"), gesprek);
            klok = Math.max(klok, record.getLong("epoch"));
        }
        for (JSONObject record : data.records("chat_gesprek_berichten", r -> true)) {
            berichtId = Math.max(berichtId, record.getInt("veldid"));
            klok = Math.max(klok, record.getLong("epoch"));
            plaats(gesprekken.get(record.getInt("kindid")), vul(record, BERICHT).put("aangemaakt_epoch", record.getLong("epoch")), record.getLong("epoch"));
        }
    }

    /** A member of the school's staff writes in a conversation; returns the message's id. */
    int docent(int gesprekId, String naam, String tekst) throws JSONException {
        JSONObject bericht = vul(new JSONObject().put("veldid", ++berichtId).put("kindid", gesprekId).put("bericht", tekst)
                .put("verstuurd_door_id", 0).put("verstuurd_door_naam", naam).put("verstuurd_door_soort", "Docent")
                .put("aangemaakt_epoch", System.currentTimeMillis() / 1000), BERICHT);
        plaats(gesprekken.get(gesprekId), bericht, tik());
        return berichtId;
    }

    /** CREATE_CHAT_GESPREK_DEELNAMEN: joins a group with its password (or the supervisor password), or leaves it. */
    private String deelname(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        int school = (int) getal(v, "schoolid");
        String groep = String.valueOf(getal(v, "groepid"));
        String soort = v.getOrDefault("soort", "");
        d.put("soort", soort);
        if (account.getInt("kindid") != school || data.records("pushgroepen", r -> groep.equals(r.optString("veldid")) && r.optInt("kindid") == school).isEmpty()) {
            return "nok";
        }
        JSONArray waarden = account.getJSONArray("account_values");
        int index = aanmelding(account, groep);
        if (soort.equals("uitschrijven") && index >= 0) {
            d.put("veldid", waarden.getJSONObject(index).getInt("veldid"));
            waarden.remove(index);
            return "ok";
        }
        String wachtwoord = v.getOrDefault("wachtwoord", "");
        String groepWachtwoord = data.groepWachtwoord(Integer.parseInt(groep));
        JSONObject wachtwoorden = data.wachtwoorden(school);
        boolean supervisor = wachtwoorden != null && !wachtwoorden.optString("supervisor").isEmpty() && wachtwoorden.optString("supervisor").equals(wachtwoord);
        if (!soort.equals("inschrijven") || !supervisor && !groepWachtwoord.isEmpty() && !groepWachtwoord.equals(wachtwoord)) {
            return "nok";
        }
        long epoch = System.currentTimeMillis() / 1000;
        if (index < 0) {
            waarden.put(new JSONObject().put("veldid", ++waardeId).put("kindid", account.getInt("veldid")).put("epoch", epoch)
                    .put("sleutel", "chat_groep_aanmelding").put("waarde", groep));
            account.put("epoch", epoch);
        }
        d.put("account_value", waarden.getJSONObject(index < 0 ? waarden.length() - 1 : index));
        return "ok";
    }

    /** GET_CHAT_GESPREKKEN: the account's conversations changed after epochChatGesprekken, and the ids of all of them. */
    private String gesprekken(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        long epoch = getal(v, "epochChatGesprekken");
        JSONArray nieuw = new JSONArray();
        JSONArray ids = new JSONArray();
        for (Gesprek gesprek : gesprekken.values()) {
            if (zichtbaar(gesprek, account)) {
                JSONObject record = voor(gesprek, account);
                ids.put(record.getInt("veldid"));
                if (record.getLong("epoch") > epoch) {
                    nieuw.put(record);
                }
            }
        }
        d.put("chat_gesprekken", nieuw).put("valideids", ids);
        return "ok";
    }

    /** CREATE_CHAT_GESPREK: a conversation of the account with the staff of one of its groups, with its first message. */
    private String nieuwGesprek(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        String groep = String.valueOf(getal(v, "groepid"));
        if (aanmelding(account, groep) < 0) {
            return "NOTIFICATION_GEEN_DEELNEMER_GESPREK";
        }
        if (leeg(v)) {
            return "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
        }
        int id = 1;
        for (int ander : gesprekken.keySet()) {
            id = Math.max(id, ander + 1);
        }
        Gesprek gesprek = new Gesprek(vul(new JSONObject().put("veldid", id).put("kindid", account.getInt("kindid"))
                .put("aangemaakt_door_id", account.getInt("veldid")).put("aangemaakt_door_naam", naam(account))
                .put("aangemaakt_epoch", System.currentTimeMillis() / 1000).put("groep_id", Integer.parseInt(groep))
                .put("onderwerp", v.getOrDefault("onderwerp", "").trim()), GESPREK));
        gesprekken.put(id, gesprek);
        JSONObject bericht = bericht(gesprek, account, v);
        d.put("chat_gesprekken", new JSONArray().put(voor(gesprek, account).put("chat_gesprek_berichten", new JSONArray().put(bericht))));
        return "ok";
    }

    /** UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN: the account has seen the messages up to a number. */
    private String gezien(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        Gesprek gesprek = gesprek(account, v, d);
        if (gesprek == null) {
            return "NOTIFICATION_GESPREK_NIET_GEVONDEN";
        }
        Deelnemer deelnemer = deelnemer(gesprek, account);
        int gezien = (int) Math.min(getal(v, "hoogste_doorloopnummer_gezien"), gesprek.berichten.size());
        if (gezien > deelnemer.gezien) {
            deelnemer.gezien = gezien;
            deelnemer.epoch = tik();
        }
        d.put("hoogste_doorloopnummer_gezien", deelnemer.gezien);
        return "ok";
    }

    /** ACTION_VERLAAT_CHAT_GESPREK: the account leaves the conversation, which is no longer among its conversations. */
    private String verlaat(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        Gesprek gesprek = gesprek(account, v, d);
        if (gesprek == null) {
            return "NOTIFICATION_GESPREK_NIET_GEVONDEN";
        }
        deelnemer(gesprek, account).verlaten = true;
        return "ok";
    }

    /** GET_CHAT_GESPREK_BERICHTEN: the messages of a conversation changed after epoch. */
    private String berichten(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        Gesprek gesprek = gesprek(account, v, d);
        if (gesprek == null) {
            return "NOTIFICATION_GEEN_DEELNEMER_GESPREK";
        }
        d.put("chat_gesprek_berichten", nieuwer(gesprek, getal(v, "epoch")));
        return "ok";
    }

    /** CREATE_CHAT_GESPREK_BERICHT: the account writes in an open conversation; answers all messages after epoch. */
    private String nieuwBericht(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        Gesprek gesprek = gesprek(account, v, d);
        if (gesprek == null) {
            return "NOTIFICATION_GEEN_DEELNEMER_GESPREK";
        }
        if (gesprek.record.getString("afgesloten").equals("j")) {
            return "NOTIFICATION_GESPREK_AFGESLOTEN";
        }
        if (leeg(v)) {
            return "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
        }
        bericht(gesprek, account, v);
        d.put("chat_gesprek_berichten", nieuwer(gesprek, getal(v, "epoch")));
        return "ok";
    }

    /** DELETE_CHAT_GESPREK_BERICHT: the account deletes one of its own messages. */
    private String verwijder(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        Gesprek gesprek = gesprek(account, v, d);
        long id = getal(v, "bericht_id");
        d.put("bericht_id", id);
        for (JSONObject bericht : gesprek != null ? gesprek.berichten : List.<JSONObject>of()) {
            if (bericht.getInt("veldid") == id && eigen(bericht, account) && !bericht.getString("verwijderd").equals("j")) {
                bericht.put("verwijderd", "j").put("epoch", tik());
                return "ok";
            }
        }
        return "nok";
    }

    /** GET_CHAT_GESPREK_BERICHT_BESTAND: the file of a message in one of the account's conversations. */
    private byte[] bestand(Map<String, String> v) throws IOException {
        try {
            JSONObject account = accounts.account(v);
            Gesprek gesprek = account != null ? gesprek(account, v, new JSONObject()) : null;
            for (JSONObject bericht : gesprek != null ? gesprek.berichten : List.<JSONObject>of()) {
                String naam = bericht.getString("bestand");
                if (bericht.getInt("veldid") == getal(v, "bericht_id") && !naam.isEmpty() && naam.equals(v.get("bestand"))) {
                    return bestanden.containsKey(naam) ? bestanden.get(naam) : data.file(naam);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Makes the account's message of the call, with the uploaded file if any, and places it in the conversation. */
    private JSONObject bericht(Gesprek gesprek, JSONObject account, Map<String, String> v) throws JSONException {
        JSONObject bericht = vul(new JSONObject().put("veldid", ++berichtId).put("kindid", gesprek.record.getInt("veldid"))
                .put("bericht", v.getOrDefault("bericht", "").trim()).put("verstuurd_door_id", account.getInt("veldid"))
                .put("verstuurd_door_naam", naam(account)).put("aangemaakt_epoch", System.currentTimeMillis() / 1000)
                .put("appId", v.getOrDefault("app_id", "")).put("app_id", v.getOrDefault("app_id", "")), BERICHT);
        if (v.containsKey("uploadData")) {
            byte[] inhoud = Base64.getDecoder().decode(v.get("uploadData"));
            String type = v.getOrDefault("bestand_type", "");
            String naam = v.getOrDefault("bestand_naam", "");
            String extensie = v.getOrDefault("bestand_extensie", "");
            if (extensie.isEmpty()) {
                extensie = naam.contains(".") ? naam.substring(naam.lastIndexOf('.') + 1).toLowerCase() : "jpg";
            }
            String bestand = "bericht" + berichtId + "." + extensie;
            bestanden.put(bestand, inhoud);
            bericht.put("bestand", bestand).put("bestand_map", "chat" + gesprek.record.getInt("veldid")).put("bestand_naam", naam)
                    .put("bestand_extensie", extensie).put("bestand_type", type).put("bestand_grootte", Math.max(1, (inhoud.length + 512) / 1024) + " kB");
        }
        plaats(gesprek, bericht, tik());
        // one's own message counts as seen
        deelnemer(gesprek, account).gezien = bericht.getInt("doorloopnummer");
        return bericht;
    }

    /** Adds a message as the conversation's last: its number, and the conversation's summary and epoch. */
    private static void plaats(Gesprek gesprek, JSONObject bericht, long epoch) throws JSONException {
        gesprek.berichten.add(bericht);
        bericht.put("doorloopnummer", gesprek.berichten.size()).put("epoch", epoch);
        gesprek.record.put("hoogste_doorloopnummer", gesprek.berichten.size()).put("laatste_bericht", bericht.getString("bericht"))
                .put("laatste_bericht_door", bericht.getString("verstuurd_door_naam"))
                .put("laatste_bericht_epoch", bericht.getLong("aangemaakt_epoch")).put("epoch", epoch);
    }

    /** The conversation of the call's gesprek_id (echoed in the answer) when the account takes part in it, or null. */
    private Gesprek gesprek(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        int id = (int) getal(v, "gesprek_id");
        d.put("gesprek_id", id);
        Gesprek gesprek = gesprekken.get(id);
        return gesprek != null && zichtbaar(gesprek, account) ? gesprek : null;
    }

    /** Whether the account takes part: its own conversation, or its group's with its role; not when it left. */
    private boolean zichtbaar(Gesprek gesprek, JSONObject account) throws JSONException {
        JSONObject record = gesprek.record;
        Deelnemer deelnemer = gesprek.deelnemers.get(account.getInt("veldid"));
        if (record.getInt("kindid") != account.getInt("kindid") || deelnemer != null && deelnemer.verlaten) {
            return false;
        }
        if (record.getString("soort").equals("Individueel")) {
            return record.getString("aangemaakt_door_soort").equals("Deelnemer") && record.getInt("aangemaakt_door_id") == account.getInt("veldid");
        }
        String selectie = record.getString("sub_selectie");
        boolean leerling = index(account, "algemeen_account_rol", "leerling") >= 0;
        return aanmelding(account, record.getString("groep_id")) >= 0
                && (selectie.isEmpty() || selectie.equals("alles") || selectie.equals(leerling ? "leerling" : "ouder"));
    }

    /** The conversation as the account sees it: with its own highest number seen, and its epoch. */
    private JSONObject voor(Gesprek gesprek, JSONObject account) throws JSONException {
        Deelnemer deelnemer = deelnemer(gesprek, account);
        return new JSONObject(gesprek.record.toString()).put("hoogste_doorloopnummer_gezien", deelnemer.gezien)
                .put("epoch", Math.max(gesprek.record.getLong("epoch"), deelnemer.epoch));
    }

    /** The account's part in the conversation; new when first seen, so the conversation reaches the account's next sync. */
    private Deelnemer deelnemer(Gesprek gesprek, JSONObject account) throws JSONException {
        return gesprek.deelnemers.computeIfAbsent(account.getInt("veldid"), k -> {
            Deelnemer deelnemer = new Deelnemer();
            deelnemer.epoch = tik();
            return deelnemer;
        });
    }

    private static JSONArray nieuwer(Gesprek gesprek, long epoch) throws JSONException {
        JSONArray nieuw = new JSONArray();
        for (JSONObject bericht : gesprek.berichten) {
            if (bericht.getLong("epoch") > epoch) {
                nieuw.put(bericht);
            }
        }
        return nieuw;
    }

    private static boolean eigen(JSONObject bericht, JSONObject account) throws JSONException {
        return bericht.getString("verstuurd_door_soort").equals("Deelnemer") && bericht.getInt("verstuurd_door_id") == account.getInt("veldid");
    }

    /** A message needs a text or a file. */
    private static boolean leeg(Map<String, String> v) {
        return v.getOrDefault("bericht", "").trim().isEmpty() && !v.containsKey("uploadData");
    }

    /** The index in the account's values of its membership of the group, or -1. */
    private static int aanmelding(JSONObject account, String groep) throws JSONException {
        return index(account, "chat_groep_aanmelding", groep);
    }

    private static int index(JSONObject account, String sleutel, String waarde) throws JSONException {
        JSONArray waarden = account.getJSONArray("account_values");
        for (int i = 0; i < waarden.length(); i++) {
            if (waarden.getJSONObject(i).getString("sleutel").equals(sleutel) && waarden.getJSONObject(i).getString("waarde").equals(waarde)) {
                return i;
            }
        }
        return -1;
    }

    private static String naam(JSONObject account) {
        return ((account.optString("voornaam") + " " + account.optString("tussenvoegsel")).trim() + " " + account.optString("achternaam")).trim();
    }

    /** The record with the fields of the defaults it lacks. */
    private static JSONObject vul(JSONObject record, String standaard) throws JSONException {
        JSONObject gevuld = new JSONObject(standaard);
        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            String veld = it.next();
            gevuld.put(veld, record.get(veld));
        }
        return gevuld;
    }

    /** The next epoch: now, or one second after the last one given. */
    private long tik() {
        klok = Math.max(System.currentTimeMillis() / 1000, klok + 1);
        return klok;
    }
}
