// Logins of the replacement school server (tests and start command): menu passwords and client credentials.
package schoolserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static schoolserver.SchoolData.getal;

/**
 * Passwords of closed menus (200, 211) with the token per role from the data, and the client
 * credentials each installation gets once (OAUTH_GET_CREDENTIALS).
 */
final class LoginActions {

    /** Answer of 200 and 211 for a correct password. */
    private static final String JUIST = "21287764";

    private final SchoolData data;
    private final SecureRandom random = new SecureRandom();
    /** Client id and secret per installation (the app's UUID). */
    private final Map<String, String[]> clients = new HashMap<>();

    LoginActions(SchoolData data) {
        this.data = data;
    }

    void register(Map<String, SchoolServer.Action> actions) {
        actions.put("OAUTH_GET_CREDENTIALS", this::credentials);
        actions.put("200", this::login);
        actions.put("211", this::controleer);
    }

    private String credentials(Map<String, String> v, JSONObject d) throws JSONException {
        String installatie = v.getOrDefault("deviceid", "");
        if (installatie.isEmpty()) {
            return "nok";
        }
        String[] client = clients.computeIfAbsent(installatie, k -> new String[] {"app-" + (clients.size() + 1), sleutel(32)});
        d.put("clientid", client[0]);
        d.put("clientsecret", client[1]);
        return "ok";
    }

    /** 200: the password of a closed menu, for parents or teachers. */
    private String login(Map<String, String> v, JSONObject d) throws JSONException {
        JSONObject wachtwoorden = data.wachtwoorden((int) getal(v, "schoolid"));
        if (wachtwoorden == null) {
            return "nok";
        }
        String wachtwoord = v.getOrDefault("wachtwoord", "");
        String rol = juist(wachtwoorden, "ouders", wachtwoord) ? "ouders" : juist(wachtwoorden, "docenten", wachtwoord) ? "docenten" : "";
        d.put("antwoord", rol.isEmpty() ? "0" : JUIST);
        d.put("soort", rol.equals("ouders") ? "LOGIN_SOORT_OUDER" : rol.equals("docenten") ? "LOGIN_SOORT_DOCENT" : "");
        d.put("token", rol.isEmpty() ? "" : wachtwoorden.optString("token" + rol));
        return "ok";
    }

    /** 211: are the stored parent and teacher passwords still valid? */
    private String controleer(Map<String, String> v, JSONObject d) throws JSONException {
        JSONObject wachtwoorden = data.wachtwoorden((int) getal(v, "schoolid"));
        if (wachtwoorden == null) {
            return "nok";
        }
        boolean ouders = juist(wachtwoorden, "ouders", v.getOrDefault("wachtwoordouders", ""));
        boolean docenten = juist(wachtwoorden, "docenten", v.getOrDefault("wachtwoorddocenten", ""));
        d.put("antwoordouders", ouders ? JUIST : "0");
        d.put("tokenouder", ouders ? wachtwoorden.optString("tokenouders") : "");
        d.put("antwoorddocenten", docenten ? JUIST : "0");
        d.put("tokendocent", docenten ? wachtwoorden.optString("tokendocenten") : "");
        return "ok";
    }

    private static boolean juist(JSONObject wachtwoorden, String rol, String wachtwoord) {
        return !wachtwoord.isEmpty() && wachtwoord.equals(wachtwoorden.optString(rol));
    }

    private String sleutel(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
