// Replacement of Twitter's API for the tests: OAuth 1.0a login (request token, authorisation, access token) and statuses/update.
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Twitter on a free loopback port, for one consumer. Every call must carry a valid HMAC-SHA1
 * signature. POST oauth/request_token gives a request token; GET oauth/authenticate (the browser
 * page, the person agrees at once) redirects to the callback with a verifier; POST
 * oauth/access_token trades token and verifier for an access token; POST
 * 1.1/statuses/update.json (form) and update_with_media.json (multipart, {@code media[]}) post a
 * tweet and answer its status as JSON. Received tweets are kept in {@link #tweets}.
 */
public final class TwitterServer {

    /** A tweet as received: its text and its image (or null). */
    public static final class Tweet {
        public final String status;
        public final byte[] media;

        Tweet(String status, byte[] media) {
            this.status = status;
            this.media = media;
        }
    }

    public final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final String base, consumerKey, consumerSecret;
    /** token -> secret, for request and access tokens. */
    private final Map<String, String> secrets = new HashMap<>();
    /** request token -> callback, and -> verifier once the person agreed. */
    private final Map<String, String> callbacks = new HashMap<>(), verifiers = new HashMap<>();
    private int volgnummer;

    private TwitterServer(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::call);
    }

    public static TwitterServer start(String consumerKey, String consumerSecret) throws IOException {
        TwitterServer server = new TwitterServer(consumerKey, consumerSecret);
        server.http.start();
        return server;
    }

    /** The root URL, e.g. http://127.0.0.1:1234/ (oauth/... and 1.1/... lie beneath it). */
    public String url() {
        return base;
    }

    private synchronized void call(HttpExchange ex) throws IOException {
        String pad = ex.getRequestURI().getPath();
        Map<String, String> velden = new HashMap<>();
        Map<String, byte[]> delen = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), velden);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), delen);
        } else {
            form(new String(body, UTF_8), velden);
        }
        try {
            if (pad.equals("/oauth/authenticate") || pad.equals("/oauth/authorize")) {
                String token = velden.get("oauth_token");
                if (!callbacks.containsKey(token)) {
                    answer(ex, 404, "text/plain", "unknown token");
                    return;
                }
                String verifier = "verifier-" + (++volgnummer);
                verifiers.put(token, verifier);
                ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                answer(ex, 302, "text/plain", "");
                return;
            }
            String token = signedToken(ex, velden, !delen.isEmpty());
            if (token == null) {
                answer(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            } else if (pad.equals("/oauth/request_token") && token.isEmpty() && velden.containsKey("oauth_callback")) {
                String nieuw = "request-" + (++volgnummer);
                secrets.put(nieuw, "request-secret-" + volgnummer);
                callbacks.put(nieuw, velden.get("oauth_callback"));
                answer(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + nieuw + "&oauth_token_secret="
                        + secrets.get(nieuw) + "&oauth_callback_confirmed=true");
            } else if (pad.equals("/oauth/access_token") && verifiers.containsKey(token)
                    && verifiers.get(token).equals(velden.get("oauth_verifier"))) {
                callbacks.remove(token);
                verifiers.remove(token);
                secrets.remove(token);
                String nieuw = (++volgnummer) + "-access";
                secrets.put(nieuw, "access-secret-" + volgnummer);
                answer(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + nieuw + "&oauth_token_secret="
                        + secrets.get(nieuw) + "&user_id=1&screen_name=ouder");
            } else if (pad.matches("/1\\.1/statuses/update(_with_media)?\\.json") && token.endsWith("-access")) {
                String status = delen.containsKey("status") ? new String(delen.get("status"), UTF_8) : velden.get("status");
                tweets.add(new Tweet(status, delen.get("media[]")));
                // The answer holds only id, text, created_at and a user with id and screen_name,
                // and the id is the count of tweets received so far; Twitter's status object has
                // many more fields and its ids are large unique numbers.
                JSONObject json = new JSONObject().put("id", tweets.size()).put("text", status)
                        .put("created_at", DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(ZonedDateTime.now()))
                        .put("user", new JSONObject().put("id", 1).put("screen_name", "ouder"));
                answer(ex, 200, "application/json", json.toString());
            } else {
                answer(ex, 403, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            }
        } catch (Exception e) {
            answer(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Checks the OAuth header's consumer and signature (over the oauth fields, the query and a
     * form body), and puts its oauth fields in velden. Returns the token used ("" for none), or
     * null when the signature is wrong.
     */
    private String signedToken(HttpExchange ex, Map<String, String> velden, boolean multipart) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        for (String veld : header.substring(6).split(",")) {
            String[] kv = veld.trim().split("=", 2);
            oauth.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), UTF_8));
        }
        String token = oauth.getOrDefault("oauth_token", "");
        String handtekening = oauth.remove("oauth_signature");
        oauth.remove("realm");
        // The check never looks at oauth_timestamp or oauth_nonce, so an old or repeated signed
        // request passes here, whereas Twitter rejects requests whose timestamp lies too far from
        // its own clock.
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !token.isEmpty() && !secrets.containsKey(token)) {
            return null;
        }
        TreeMap<String, String> basis = new TreeMap<>(oauth);
        if (!multipart) {
            basis.putAll(velden);
        }
        StringBuilder params = new StringBuilder();
        basis.forEach((k, v) -> params.append(params.length() == 0 ? "" : "&").append(enc(k)).append('=').append(enc(v)));
        String tekst = ex.getRequestMethod() + "&" + enc(base + ex.getRequestURI().getPath().substring(1)) + "&" + enc(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(secrets.getOrDefault(token, ""))).getBytes(UTF_8), "HmacSHA1"));
        velden.putAll(oauth);
        return Base64.getEncoder().encodeToString(mac.doFinal(tekst.getBytes(UTF_8))).equals(handtekening) ? token : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void form(String tekst, Map<String, String> velden) {
        if (tekst != null && !tekst.isEmpty()) {
            for (String paar : tekst.split("&")) {
                String[] kv = paar.split("=", 2);
                velden.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
    }

    /** Splits a multipart body into its parts by name, as bytes. */
    private static void multipart(byte[] body, String boundary, Map<String, byte[]> delen) {
        String tekst = new String(body, ISO_8859_1);
        for (String deel : tekst.split("--" + boundary)) {
            int kop = deel.indexOf("\r\n\r\n");
            int naam = deel.indexOf("name=\"");
            if (kop > 0 && naam > 0 && naam < kop) {
                String inhoud = deel.substring(kop + 4, deel.endsWith("\r\n") ? deel.length() - 2 : deel.length());
                delen.put(deel.substring(naam + 6, deel.indexOf('"', naam + 6)), inhoud.getBytes(ISO_8859_1));
            }
        }
    }

    private static void answer(HttpExchange ex, int code, String type, String tekst) throws IOException {
        byte[] bytes = tekst.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
