// Replacement of the school's call-collector server, for the tests and the start command.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The school's call collector on a free loopback port. POST /callcollector takes a form with the
 * comma-separated {@code actions} and answers one JSON object with {@code notificationsOrErrors},
 * a data object per action and, when the call carries OAuth fields, {@code OAuthStatus} (see
 * AccountActions: "nok" and no answers when an OAuth action lacks a valid access token). Download
 * actions answer with the file's bytes; GET /files/&lt;name&gt; serves the images of the data.
 * The data comes from {@code stubs/data} (system property {@code schoolserver.data}).
 */
public final class SchoolServer {

    /** Answers one action: fills its data object and returns its status ("ok", "nok", ...). */
    interface Action {
        String answer(Map<String, String> velden, JSONObject data) throws Exception;
    }

    /** Answers a download action with the file's bytes, or null when there is no such file. */
    interface Download {
        byte[] file(Map<String, String> velden) throws IOException;
    }

    private final HttpServer http;
    private final SchoolData data;
    private final PushActions push;
    private final AccountActions accounts;
    private final ChatActions chat;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();
    private final Map<String, List<Map<String, String>>> ontvangen = new HashMap<>();

    private SchoolServer(String dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        data = new SchoolData(Paths.get(dataDir), "http://127.0.0.1:" + http.getAddress().getPort());
        push = new PushActions(data);
        push.register(actions);
        new LoginActions(data).register(actions);
        accounts = new AccountActions(data, actions);
        chat = new ChatActions(data, accounts, downloads);
        ContentActions.register(data, actions, downloads);
        http.createContext("/callcollector", this::call);
        http.createContext("/files/", this::file);
    }

    /** Starts the server on 127.0.0.1 with a free port. */
    public static SchoolServer start() throws IOException {
        SchoolServer server = new SchoolServer(System.getProperty("schoolserver.data", "stubs/data"));
        server.http.start();
        return server;
    }

    /** The call-collector URL, for DefaultValues.BASE_URL_CALL_COLLECTOR. */
    public String url() {
        return data.base + "/callcollector";
    }

    public void stop() {
        http.stop(0);
    }

    /** The push groups a device registered for a school ("@11@@13@"), or null when not registered. */
    public synchronized String pushInstellingen(String deviceId, int schoolId) {
        return push.instellingen(deviceId, schoolId);
    }

    /** The school sends a push message to the groups in groepids ("" or "-1" = everyone); returns its id. */
    public synchronized int addPushBericht(int schoolId, String bericht, String groepids) {
        try {
            return push.nieuwBericht(schoolId, bericht, groepids);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The school changes a field of a record (a school setting, a menu, ...); the app gets it with its next sync. */
    public synchronized void wijzig(String tabel, int veldid, String veld, Object waarde) {
        try {
            data.wijzig(tabel, veldid, veld, waarde);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The school gives its parents ("ouders") or teachers ("docenten") a new password for its closed menus. */
    public synchronized void wachtwoord(int schoolId, String rol, String wachtwoord) {
        try {
            data.wachtwoorden(schoolId).put(rol, wachtwoord);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of every call the server answered that held the action, oldest first. */
    public synchronized List<Map<String, String>> ontvangen(String actie) {
        return new ArrayList<>(ontvangen.getOrDefault(actie, List.of()));
    }

    /** Adds an account of the school, given as in school.json's accounts (e-mail, password, name, waarden); returns its id. */
    public synchronized int addAccount(int schoolId, String account) {
        try {
            return accounts.addAccount(schoolId, new JSONObject(account));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The school uses a whitelist admitting only these e-mail addresses to log in; with none it no longer does. */
    public synchronized void whitelist(int schoolId, String... emails) {
        try {
            accounts.whitelist(schoolId, emails);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every access token issued so far expires; with refreshTokens their refresh tokens are revoked too. */
    public synchronized void verloopTokens(boolean refreshTokens) {
        accounts.verloopTokens(refreshTokens);
    }

    /** Redeems a one-time token of a web module (777) as its page does: the account's e-mail, or null. */
    public synchronized String inwisselen(String token) {
        return accounts.inwisselen(token);
    }

    /** A teacher writes a message in a chat conversation; returns the message's id. */
    public synchronized int chatBericht(int gesprekId, String naam, String tekst) {
        try {
            return chat.docent(gesprekId, naam, tekst);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void call(HttpExchange exchange) throws IOException {
        Map<String, String> velden = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        List<String> namen = new ArrayList<>();
        for (String naam : velden.getOrDefault("actions", "").split(",")) {
            if (!naam.trim().isEmpty()) {
                namen.add(naam.trim());
            }
        }
        try {
            if (namen.size() == 1 && downloads.containsKey(namen.get(0))) {
                byte[] bestand = downloads.get(namen.get(0)).file(velden);
                if (bestand != null) {
                    send(exchange, 200, type(velden.getOrDefault("bestand", "")), bestand);
                } else {
                    send(exchange, 404, "text/plain", "niet gevonden".getBytes(UTF_8));
                }
                return;
            }
            JSONObject antwoord = new JSONObject();
            JSONObject statussen = new JSONObject();
            boolean toegang = accounts.oauthStatus(namen, velden, antwoord);
            for (String naam : toegang ? namen : List.<String>of()) {
                ontvangen.computeIfAbsent(naam, k -> new ArrayList<>()).add(velden);
                JSONObject actieData = new JSONObject();
                String status;
                try {
                    Action action = actions.get(naam);
                    status = action != null ? action.answer(velden, actieData) : "nok";
                } catch (Exception e) {
                    e.printStackTrace();
                    actieData = new JSONObject();
                    status = "nok";
                }
                statussen.put(naam, status);
                antwoord.put(naam, actieData);
            }
            antwoord.put("notificationsOrErrors", statussen);
            send(exchange, 200, "application/json; charset=utf-8", antwoord.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String naam = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] bestand = data.file(naam);
        if (bestand == null) {
            send(exchange, 404, "text/plain", "niet gevonden".getBytes(UTF_8));
        } else {
            send(exchange, 200, type(naam), bestand);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> velden = new HashMap<>();
        for (String paar : body.split("&")) {
            int is = paar.indexOf('=');
            if (is > 0) {
                velden.put(URLDecoder.decode(paar.substring(0, is), UTF_8), URLDecoder.decode(paar.substring(is + 1), UTF_8));
            }
        }
        return velden;
    }

    private static String type(String naam) {
        return naam.endsWith(".png") ? "image/png" : naam.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
