// Personal accounts of the replacement school server (tests and start command): OAuth login, tokens and account values.
package schoolserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;
import static schoolserver.SchoolData.getal;

/**
 * The accounts of a school ("accounts" in school.json, more made by CREATE_SCHOLEN_TEMP_ACCOUNT),
 * each with e-mail, password, name and values ("waarden": sleutel to waarde, a list for several).
 * OAUTH_LOGIN answers with an access token, a JWT (RS256, sub the account's id, exp in half an
 * hour) signed with a key made at start whose self-signed certificate goes along, and a refresh
 * token. Actions registered with {@link #oauth} need a valid access token: a call holding one of
 * them without it gets OAuthStatus "nok" with the token's id and no answers.
 */
final class AccountActions {

    /** Answers an action for the account of the call's access token. */
    interface AccountAction {
        String answer(JSONObject account, Map<String, String> velden, JSONObject data) throws Exception;
    }

    private static final long DUUR = 30 * 60 * 1000L;
    private static final Set<String> ROLLEN = Set.of("leerling", "moeder", "vader", "anders");

    private static final class Sessie {
        JSONObject account;
        String id;
        String refresh;
        long verloopt;
    }

    private final SchoolData data;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair sleutels;
    private final String certificaat;
    private final Set<String> oauth = new HashSet<>();
    private final Map<String, Sessie> sessies = new HashMap<>();
    private final Map<String, Sessie> refreshTokens = new HashMap<>();
    /** One-time tokens of the web modules (777) with the e-mail of their account. */
    private final Map<String, String> webTokens = new HashMap<>();
    /** E-mail addresses admitted per school that uses a whitelist. */
    private final Map<Integer, Set<String>> whitelists = new HashMap<>();
    private final Map<String, SchoolServer.Action> actions;
    private int waardeId;

    /** Makes the key pair and its certificate, reads the accounts of the data and registers the actions. */
    AccountActions(SchoolData data, Map<String, SchoolServer.Action> actions) throws IOException {
        this.data = data;
        this.actions = actions;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sleutels = generator.generateKeyPair();
            certificaat = certificaat();
            for (JSONObject account : data.records("accounts", r -> true)) {
                waarden(account);
            }
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException(e);
        }
        actions.put("OAUTH_LOGIN", this::login);
        actions.put("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", this::vernieuw);
        actions.put("RESTORE_PASSWORD", this::herstel);
        actions.put("CREATE_SCHOLEN_TEMP_ACCOUNT", this::aanmaken);
        actions.put("UPDATE_ACCOUNT_VOOR_CHAT", metAccount(this::rol));
        actions.put("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE", metAccount(this::telefoon));
        oauth("GEBRUIKER_GET_INFO", (a, v, d) -> {
            d.put("scholen_account", gebruiker(a));
            return "ok";
        });
        oauth("777", (a, v, d) -> {
            String token = sleutel(16);
            webTokens.put(token, a.getString("email"));
            d.put("token", token);
            return "ok";
        });
        oauth("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT", (a, v, d) -> heeft(a, "algemeen_account_rol", null) ? "ok" : "nok");
        oauth("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_BLOG_BERICHTEN", (a, v, d) -> heeft(a, "algemeen_account_rol", null) ? "ok" : "nok");
        oauth("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE", (a, v, d) ->
                heeft(a, "algemeen_account_telefoon", null) && heeft(a, "overblijf_module_akkoord", "j") ? "ok" : "nok");
        oauth("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN", (a, v, d) ->
                !a.optString("voornaam").isEmpty() && !a.optString("achternaam").isEmpty() ? "ok" : "nok");
        oauth("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT", this::koppel);
        oauth("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_WHITELIST", this::koppel);
    }

    /** Registers an action that needs a valid access token; it answers for the token's account. */
    void oauth(String naam, AccountAction action) {
        oauth.add(naam);
        actions.put(naam, metAccount(action));
    }

    /** The account of the call's access token when that token is valid, or null. */
    JSONObject account(Map<String, String> velden) {
        Sessie sessie = sessies.get(velden.getOrDefault("accesstoken", ""));
        boolean geldig = sessie != null && sessie.id.equals(velden.get("accesstokenid")) && sessie.verloopt > System.currentTimeMillis();
        return geldig ? sessie.account : null;
    }

    /** Puts OAuthStatus and OAuthId in the answer; false when the call holds an OAuth action without a valid access token. */
    boolean oauthStatus(List<String> namen, Map<String, String> velden, JSONObject antwoord) throws JSONException {
        boolean nodig = namen.stream().anyMatch(oauth::contains);
        if (!nodig && !velden.containsKey("accesstoken")) {
            return true;
        }
        boolean toegang = !nodig || account(velden) != null;
        antwoord.put("OAuthStatus", toegang ? "ok" : "nok");
        antwoord.put("OAuthId", velden.getOrDefault("accesstokenid", ""));
        return toegang;
    }

    /** Adds an account given as in school.json; returns its id. */
    int addAccount(int schoolId, JSONObject account) throws JSONException {
        int id = 1;
        for (JSONObject ander : data.records("accounts", r -> true)) {
            id = Math.max(id, ander.optInt("veldid") + 1);
        }
        account.put("veldid", id).put("kindid", schoolId).put("epoch", System.currentTimeMillis() / 1000);
        waarden(account);
        data.add("accounts", account);
        return id;
    }

    /** The school uses a whitelist admitting these e-mail addresses; with none it no longer does. */
    void whitelist(int schoolId, String... emails) throws JSONException {
        whitelists.put(schoolId, new HashSet<>(List.of(emails)));
        data.wijzig("scholen", schoolId, "whitelist", emails.length > 0 ? "Ja" : "Nee");
    }

    /** Every access token issued so far expires; with ookRefreshTokens their refresh tokens no longer work either. */
    void verloopTokens(boolean ookRefreshTokens) {
        for (Sessie sessie : sessies.values()) {
            sessie.verloopt = 0;
        }
        if (ookRefreshTokens) {
            refreshTokens.clear();
        }
    }

    /** Redeems a one-time token of a web module, as its page does: the account's e-mail, or null. */
    String inwisselen(String token) {
        return webTokens.remove(token);
    }

    private String login(Map<String, String> v, JSONObject d) throws Exception {
        int school = (int) getal(v, "schoolid");
        String email = v.getOrDefault("email", "").trim();
        Set<String> whitelist = whitelists.getOrDefault(school, Set.of());
        if (!whitelist.isEmpty() && whitelist.stream().noneMatch(email::equalsIgnoreCase)) {
            return "NOTIFICATION_EMAILADRES_NIET_OP_WHITELIST";
        }
        JSONObject account = zoek(school, email);
        if (account == null || !account.getString("wachtwoord").equals(v.get("wachtwoord"))) {
            return "nok";
        }
        d.put("oauth", tokens(account));
        d.put("userobject", gebruiker(account));
        return "ok";
    }

    private String vernieuw(Map<String, String> v, JSONObject d) throws Exception {
        Sessie oud = refreshTokens.remove(v.getOrDefault("refreshtoken", ""));
        if (oud == null || oud.account.getInt("kindid") != getal(v, "schoolid")) {
            return "nok";
        }
        sessies.values().remove(oud);
        d.put("oauth", tokens(oud.account));
        return "ok";
    }

    /** RESTORE_PASSWORD: the account gets a mail to set a new password. */
    private String herstel(Map<String, String> v, JSONObject d) {
        return zoek((int) getal(v, "schoolid"), v.getOrDefault("email", "").trim()) != null ? "ok" : "NOTIFICATION_OBJECT_NIET_GEVONDEN";
    }

    private String aanmaken(Map<String, String> v, JSONObject d) throws JSONException {
        int school = (int) getal(v, "schoolid");
        if (!data.isSchool(school)) {
            return "nok";
        }
        for (String veld : new String[] {"email", "wachtwoord", "voornaam", "achternaam"}) {
            if (v.getOrDefault(veld, "").trim().isEmpty() || !ROLLEN.contains(v.get("rol"))) {
                return "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
            }
        }
        String email = v.get("email").trim();
        if (zoek(school, email) != null) {
            return "NOTIFICATION_EMAILADRES_BESTAAT_AL";
        }
        addAccount(school, new JSONObject().put("email", email).put("wachtwoord", v.get("wachtwoord"))
                .put("voornaam", v.get("voornaam").trim()).put("tussenvoegsel", v.getOrDefault("tussenvoegsel", "").trim())
                .put("achternaam", v.get("achternaam").trim()).put("waarden", new JSONObject().put("algemeen_account_rol", v.get("rol"))));
        return "ok";
    }

    /** UPDATE_ACCOUNT_VOOR_CHAT: the account's role. */
    private String rol(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        if (!ROLLEN.contains(v.get("rol"))) {
            return "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
        }
        d.put("kindid", account.getInt("veldid"));
        d.put("account_value", zet(account, "algemeen_account_rol", v.get("rol")));
        return "ok";
    }

    /** UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE: the phone number, sent once the terms are accepted. */
    private String telefoon(JSONObject account, Map<String, String> v, JSONObject d) throws JSONException {
        String telefoon = v.getOrDefault("telefoon", "").trim();
        if (telefoon.isEmpty()) {
            return "NOTIFICATION_VERPLICHTE_VELDEN_LEEG";
        }
        zet(account, "overblijf_module_akkoord", "j");
        d.put("kindid", account.getInt("veldid"));
        d.put("account_value", zet(account, "algemeen_account_telefoon", telefoon));
        return "ok";
    }

    /** PUSHACCOUNT_UPDATE_*: the device gets the push groups of the account's chat groups. */
    private String koppel(JSONObject account, Map<String, String> v, JSONObject d) throws Exception {
        int school = (int) getal(v, "schoolid");
        d.put("kindid", school);
        if (v.getOrDefault("deviceid", "").isEmpty() || account.getInt("kindid") != school) {
            return "nok";
        }
        StringBuilder groepen = new StringBuilder();
        JSONArray waarden = account.getJSONArray("account_values");
        for (int i = 0; i < waarden.length(); i++) {
            if (waarden.getJSONObject(i).getString("sleutel").equals("chat_groep_aanmelding")) {
                groepen.append('@').append(waarden.getJSONObject(i).getString("waarde")).append('@');
            }
        }
        return actions.get("50").answer(Map.of("deviceid", v.get("deviceid"), "schoolid", String.valueOf(school),
                "instellingen", groepen.toString()), new JSONObject());
    }

    private SchoolServer.Action metAccount(AccountAction action) {
        return (v, d) -> {
            JSONObject account = account(v);
            return account != null ? action.answer(account, v, d) : "nok";
        };
    }

    private JSONObject zoek(int schoolId, String email) {
        List<JSONObject> gevonden = data.records("accounts", r -> r.optInt("kindid") == schoolId && r.optString("email").equalsIgnoreCase(email));
        return email.isEmpty() || gevonden.isEmpty() ? null : gevonden.get(0);
    }

    private JSONObject tokens(JSONObject account) throws JSONException {
        Sessie sessie = new Sessie();
        sessie.account = account;
        sessie.id = sleutel(16);
        sessie.refresh = sleutel(32);
        sessie.verloopt = System.currentTimeMillis() + DUUR;
        String token = Jwts.builder().setSubject(String.valueOf(account.getInt("veldid"))).setId(sessie.id)
                .setExpiration(new Date(sessie.verloopt)).claim("scopes", List.of("user:full"))
                .signWith(SignatureAlgorithm.RS256, sleutels.getPrivate()).compact();
        sessies.put(token, sessie);
        refreshTokens.put(sessie.refresh, sessie);
        return new JSONObject().put("tokentype", "Bearer").put("accesstoken", token).put("accesstokenid", sessie.id)
                .put("refreshtoken", sessie.refresh).put("certificate", certificaat);
    }

    /** The account as the app keeps it (ScholenAccounts with its values), without e-mail and password. */
    private static JSONObject gebruiker(JSONObject account) throws JSONException {
        JSONObject gebruiker = new JSONObject();
        for (String veld : new String[] {"veldid", "kindid", "epoch", "voornaam", "tussenvoegsel", "achternaam"}) {
            gebruiker.put(veld, account.opt(veld) != null ? account.opt(veld) : "");
        }
        String naam = (account.optString("voornaam") + " " + account.optString("tussenvoegsel")).trim() + " " + account.optString("achternaam");
        gebruiker.put("naam", naam.trim());
        JSONArray waarden = account.getJSONArray("account_values");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < waarden.length(); i++) {
            ids.put(waarden.getJSONObject(i).getInt("veldid"));
        }
        gebruiker.put("account_values", new JSONArray(waarden.toString()));
        gebruiker.put("valideids", ids);
        return gebruiker;
    }

    private static boolean heeft(JSONObject account, String sleutel, String waarde) throws JSONException {
        JSONArray waarden = account.getJSONArray("account_values");
        for (int i = 0; i < waarden.length(); i++) {
            JSONObject record = waarden.getJSONObject(i);
            if (record.getString("sleutel").equals(sleutel) && !record.getString("waarde").isEmpty()
                    && (waarde == null || waarde.equals(record.getString("waarde")))) {
                return true;
            }
        }
        return false;
    }

    /** Sets a value of the account (one record per key); returns the record. */
    private JSONObject zet(JSONObject account, String sleutel, String waarde) throws JSONException {
        long epoch = System.currentTimeMillis() / 1000;
        account.put("epoch", epoch);
        JSONArray waarden = account.getJSONArray("account_values");
        for (int i = 0; i < waarden.length(); i++) {
            if (waarden.getJSONObject(i).getString("sleutel").equals(sleutel)) {
                return waarden.getJSONObject(i).put("waarde", waarde).put("epoch", epoch);
            }
        }
        JSONObject record = new JSONObject().put("veldid", ++waardeId).put("kindid", account.getInt("veldid"))
                .put("epoch", epoch).put("sleutel", sleutel).put("waarde", waarde);
        waarden.put(record);
        return record;
    }

    /** Turns the "waarden" of an account into its value records. */
    private void waarden(JSONObject account) throws JSONException {
        JSONObject waarden = account.optJSONObject("waarden");
        JSONArray records = new JSONArray();
        for (Iterator<String> it = waarden != null ? waarden.keys() : List.<String>of().iterator(); it.hasNext(); ) {
            String sleutel = it.next();
            JSONArray lijst = waarden.optJSONArray(sleutel);
            for (int i = 0; i < (lijst != null ? lijst.length() : 1); i++) {
                records.put(new JSONObject().put("veldid", ++waardeId).put("kindid", account.getInt("veldid"))
                        .put("epoch", account.getLong("epoch")).put("sleutel", sleutel)
                        .put("waarde", lijst != null ? lijst.getString(i) : waarden.getString(sleutel)));
            }
        }
        account.remove("waarden");
        account.put("account_values", records);
    }

    private String sleutel(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A self-signed X.509 v1 certificate (PEM) of the key pair, written as plain DER. */
    private String certificaat() throws GeneralSecurityException {
        byte[] algoritme = der(0x30, new byte[] {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b}, new byte[] {5, 0});
        byte[] naam = der(0x30, der(0x31, der(0x30, new byte[] {6, 3, 0x55, 4, 3}, der(0x0c, "schoolserver".getBytes(UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long nu = System.currentTimeMillis();
        byte[] geldig = der(0x30, der(0x17, utc.format(new Date(nu - 86400000L)).getBytes(UTF_8)),
                der(0x17, utc.format(new Date(nu + 365 * 86400000L)).getBytes(UTF_8)));
        byte[] tbs = der(0x30, new byte[] {2, 1, 1}, algoritme, naam, geldig, naam, sleutels.getPublic().getEncoded());
        Signature handtekening = Signature.getInstance("SHA256withRSA");
        handtekening.initSign(sleutels.getPrivate());
        handtekening.update(tbs);
        byte[] certificaat = der(0x30, tbs, algoritme, der(0x03, new byte[] {0}, handtekening.sign()));
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificaat)
                + "\n-----END CERTIFICATE-----\n";
    }

    /** A DER element: tag, length and the parts as its content. */
    private static byte[] der(int tag, byte[]... delen) {
        ByteArrayOutputStream inhoud = new ByteArrayOutputStream();
        for (byte[] deel : delen) {
            inhoud.writeBytes(deel);
        }
        int lengte = inhoud.size();
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        if (lengte >= 256) {
            element.write(0x82);
            element.write(lengte >> 8);
        } else if (lengte >= 128) {
            element.write(0x81);
        }
        element.write(lengte);
        element.writeBytes(inhoud.toByteArray());
        return element.toByteArray();
    }
}
