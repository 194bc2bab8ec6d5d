// Push registrations of the replacement school server (tests and start command), kept in memory.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static schoolserver.SchoolData.getal;
import static schoolserver.SchoolData.kind;

/**
 * The devices registered for push per school, with their push groups as "@11@@13@" and the
 * newest push message they have seen (set whenever the app opens the school with action 50).
 */
final class PushActions {

    /** Answer of 50b when the password was the school's supervisor password. */
    private static final String SUPERVISOR = "28374872";

    private static final class Registratie {
        String instellingen = "";
        long gelezen;
    }

    private final SchoolData data;
    private final Map<String, Map<Integer, Registratie>> registraties = new HashMap<>();

    PushActions(SchoolData data) {
        this.data = data;
    }

    void register(Map<String, SchoolServer.Action> actions) {
        actions.put("50", this::registreer);
        actions.put("50b", this::groep);
        actions.put("50c", this::nieuwDeviceId);
        actions.put("51", this::afmelden);
        actions.put("52", this::badges);
        actions.put("53", this::instellingen);
    }

    String instellingen(String deviceId, int schoolId) {
        Registratie registratie = registraties.getOrDefault(deviceId, Map.of()).get(schoolId);
        return registratie != null ? registratie.instellingen : null;
    }

    int nieuwBericht(int schoolId, String bericht, String groepids) throws JSONException {
        StringBuilder groepen = new StringBuilder();
        for (JSONObject groep : data.records("pushgroepen", kind(schoolId))) {
            if (("," + groepids + ",").contains("," + groep.optInt("veldid") + ",")) {
                groepen.append(groepen.length() > 0 ? ", " : "").append(groep.optString("naam"));
            }
        }
        int id = 1;
        long epoch = System.currentTimeMillis() / 1000;
        for (JSONObject record : data.records("pushberichten", r -> true)) {
            id = Math.max(id, record.optInt("veldid") + 1);
            epoch = Math.max(epoch, record.optLong("epoch") + 1);
        }
        Date nu = new Date();
        data.add("pushberichten", new JSONObject().put("veldid", id).put("kindid", schoolId).put("epoch", epoch)
                .put("bericht", bericht).put("datum", new SimpleDateFormat("yyyy-MM-dd").format(nu))
                .put("tijdstip", new SimpleDateFormat("HH:mm").format(nu))
                .put("groepen", groepen.toString()).put("groepids", groepids));
        return id;
    }

    /** 50: registers the device; with instellingen also its push groups. */
    private String registreer(Map<String, String> v, JSONObject d) {
        Registratie registratie = registratie(v);
        if (registratie == null) {
            return "nok";
        }
        if (v.containsKey("instellingen")) {
            registratie.instellingen = v.get("instellingen");
        }
        registratie.gelezen = nieuwsteBericht((int) getal(v, "schoolid"));
        return "ok";
    }

    /** 50b: joins a push group with its password (or the supervisor password), or leaves it. */
    private String groep(Map<String, String> v, JSONObject d) throws JSONException {
        int school = (int) getal(v, "schoolid");
        int groep = (int) getal(v, "groepid");
        String soort = v.getOrDefault("soort", "");
        d.put("groepid", groep);
        d.put("soort", soort);
        d.put("antwoord", "");
        if (data.records("pushgroepen", r -> r.optInt("veldid") == groep && r.optInt("kindid") == school).isEmpty()) {
            return "nok";
        }
        Registratie registratie = registratie(v);
        if (registratie == null) {
            return "nok";
        }
        String id = "@" + groep + "@";
        if (soort.equals("inschrijven")) {
            String wachtwoord = v.getOrDefault("wachtwoord", "");
            JSONObject wachtwoorden = data.wachtwoorden(school);
            String supervisor = wachtwoorden != null ? wachtwoorden.optString("supervisor") : "";
            if (!supervisor.isEmpty() && supervisor.equals(wachtwoord)) {
                d.put("antwoord", SUPERVISOR);
            } else if (!data.groepWachtwoord(groep).isEmpty() && !data.groepWachtwoord(groep).equals(wachtwoord)) {
                return "nok";
            }
            if (!registratie.instellingen.contains(id)) {
                registratie.instellingen += id;
            }
        } else if (soort.equals("uitschrijven")) {
            registratie.instellingen = registratie.instellingen.replace(id, "");
        } else {
            return "nok";
        }
        return "ok";
    }

    /** 50c: the device got a new push id; its registrations move to it. */
    private String nieuwDeviceId(Map<String, String> v, JSONObject d) {
        String nieuw = v.getOrDefault("deviceidnew", "");
        Map<Integer, Registratie> oud = registraties.remove(v.getOrDefault("deviceidold", ""));
        if (oud == null || nieuw.isEmpty()) {
            return "nok";
        }
        registraties.computeIfAbsent(nieuw, k -> new HashMap<>()).putAll(oud);
        return "ok";
    }

    /** 51: removes the device's registration for a school; 101 when there was none. */
    private String afmelden(Map<String, String> v, JSONObject d) throws JSONException {
        int school = (int) getal(v, "schoolid");
        d.put("schoolid", school);
        Map<Integer, Registratie> scholen = registraties.get(v.getOrDefault("deviceid", ""));
        return scholen != null && scholen.remove(school) != null ? "ok" : "101";
    }

    /** 52: per registered school the push messages for the device's groups it has not seen. */
    private String badges(Map<String, String> v, JSONObject d) throws JSONException {
        JSONArray badges = new JSONArray();
        for (Map.Entry<Integer, Registratie> entry : registraties.getOrDefault(v.getOrDefault("deviceid", ""), Map.of()).entrySet()) {
            Registratie registratie = entry.getValue();
            List<JSONObject> ongelezen = data.records("pushberichten", r -> r.optInt("kindid") == entry.getKey()
                    && r.optLong("epoch") > registratie.gelezen && voorGroepen(r.optString("groepids"), registratie.instellingen));
            badges.put(new JSONObject().put("veldid", (int) entry.getKey()).put("aantal", ongelezen.size()));
        }
        d.put("badgenumbers", badges);
        return "ok";
    }

    /** 53: the device's push groups for a school. */
    private String instellingen(Map<String, String> v, JSONObject d) throws JSONException {
        int school = (int) getal(v, "schoolid");
        String instellingen = instellingen(v.getOrDefault("deviceid", ""), school);
        d.put("kindid", school);
        d.put("instellingen", instellingen != null ? instellingen : "");
        return data.isSchool(school) ? "ok" : "nok";
    }

    private Registratie registratie(Map<String, String> v) {
        String device = v.getOrDefault("deviceid", "");
        int school = (int) getal(v, "schoolid");
        if (device.isEmpty() || !data.isSchool(school)) {
            return null;
        }
        Map<Integer, Registratie> scholen = registraties.computeIfAbsent(device, k -> new HashMap<>());
        if (!scholen.containsKey(school)) {
            scholen.put(school, new Registratie());
            scholen.get(school).gelezen = nieuwsteBericht(school);
        }
        return scholen.get(school);
    }

    private long nieuwsteBericht(int school) {
        long epoch = 0;
        for (JSONObject bericht : data.records("pushberichten", kind(school))) {
            epoch = Math.max(epoch, bericht.optLong("epoch"));
        }
        return epoch;
    }

    /** A message is for everyone when groepids is empty or holds -1, else for the listed groups. */
    private static boolean voorGroepen(String groepids, String instellingen) {
        if (groepids.isEmpty()) {
            return true;
        }
        for (String groep : groepids.split(",")) {
            if (groep.trim().equals("-1") || instellingen.contains("@" + groep.trim() + "@")) {
                return true;
            }
        }
        return false;
    }
}
