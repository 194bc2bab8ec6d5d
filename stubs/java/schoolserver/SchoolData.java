// Data of the replacement school server (tests and start command): the tables of school.json.
package schoolserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * school.json: top-level arrays are tables of records as the app reads them, plus the passwords.
 * "{base}" in the file becomes the server's base URL. A record's epoch in the file counts seconds
 * from one day before the server started, so all records are recent and ordered as in the file.
 */
final class SchoolData {
    final String base;
    final int paginagrootte;
    private final JSONObject root;
    private final Path files;

    SchoolData(Path dir, String base) throws IOException {
        this.base = base;
        files = dir.resolve("files");
        try {
            root = new JSONObject(Files.readString(dir.resolve("school.json")).replace("{base}", base));
            long basis = System.currentTimeMillis() / 1000 - 86400;
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                JSONArray tabel = root.optJSONArray(it.next());
                for (int i = 0; tabel != null && i < tabel.length(); i++) {
                    JSONObject record = tabel.getJSONObject(i);
                    record.put("epoch", basis + record.getLong("epoch"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        paginagrootte = root.optInt("paginagrootte", 10);
    }

    /** The records of a table that pass the filter, in file order. */
    List<JSONObject> records(String tabel, Predicate<JSONObject> filter) {
        List<JSONObject> lijst = new ArrayList<>();
        JSONArray records = root.optJSONArray(tabel);
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (filter.test(record)) {
                lijst.add(record);
            }
        }
        return lijst;
    }

    /** Puts under key the filtered records newer than epoch, and the ids of all of them as valideids. */
    void sync(JSONObject data, String tabel, String key, Predicate<JSONObject> filter, long epoch) throws JSONException {
        JSONArray nieuw = new JSONArray();
        List<JSONObject> alle = records(tabel, filter);
        for (JSONObject record : alle) {
            if (record.optLong("epoch") > epoch) {
                nieuw.put(record);
            }
        }
        data.put(key, nieuw);
        data.put("valideids", ids(alle));
    }

    void add(String tabel, JSONObject record) throws JSONException {
        root.getJSONArray(tabel).put(record);
    }

    /** Sets a field of a record and gives it an epoch newer than all of its table, so the next sync brings it. */
    void wijzig(String tabel, int veldid, String veld, Object waarde) throws JSONException {
        long epoch = System.currentTimeMillis() / 1000;
        for (JSONObject record : records(tabel, r -> true)) {
            epoch = Math.max(epoch, record.optLong("epoch") + 1);
        }
        for (JSONObject record : records(tabel, r -> r.optInt("veldid") == veldid)) {
            record.put(veld, waarde).put("epoch", epoch);
        }
    }

    boolean isSchool(int schoolId) {
        return !records("scholen", r -> r.optInt("veldid") == schoolId).isEmpty();
    }

    /** Passwords and tokens of a school's closed menus and its supervisor password, or null. */
    JSONObject wachtwoorden(int schoolId) {
        JSONObject alle = root.optJSONObject("wachtwoorden");
        return alle != null ? alle.optJSONObject(String.valueOf(schoolId)) : null;
    }

    /** The password of a push group, "" for an open group. */
    String groepWachtwoord(int groepId) {
        JSONObject alle = root.optJSONObject("groepwachtwoorden");
        return alle != null ? alle.optString(String.valueOf(groepId), "") : "";
    }

    /** The bytes of a file in the files folder, or null. */
    byte[] file(String naam) throws IOException {
        Path pad = files.resolve(naam);
        if (!naam.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(pad)) {
            return null;
        }
        return Files.readAllBytes(pad);
    }

    static Predicate<JSONObject> kind(int kindid) {
        return r -> r.optInt("kindid") == kindid;
    }

    static JSONArray ids(List<JSONObject> records) {
        JSONArray ids = new JSONArray();
        for (JSONObject record : records) {
            ids.put(record.optInt("veldid"));
        }
        return ids;
    }

    static Set<Integer> idSet(List<JSONObject> records) {
        Set<Integer> ids = new HashSet<>();
        for (JSONObject record : records) {
            ids.add(record.optInt("veldid"));
        }
        return ids;
    }

    /** A form field as a number, 0 when missing or not numeric. */
    static long getal(Map<String, String> velden, String naam) {
        try {
            return Long.parseLong(velden.getOrDefault(naam, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
