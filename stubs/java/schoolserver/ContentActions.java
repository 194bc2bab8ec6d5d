// Content actions of the replacement school server (tests and start command): the school's modules.
package schoolserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static schoolserver.SchoolData.getal;
import static schoolserver.SchoolData.idSet;
import static schoolserver.SchoolData.ids;
import static schoolserver.SchoolData.kind;

/**
 * Syncs of the school's data: every answer holds the records newer than the epoch the app sends
 * and valideids with the ids of all records of that parent. News and blog posts come in pages.
 */
final class ContentActions {

    /** News and blog order: newest first by date, time and id. */
    private static final Comparator<JSONObject> NIEUWSTE_EERST = Comparator
            .comparing((JSONObject r) -> r.optString("datum"))
            .thenComparingInt(r -> r.optInt("tijdstip"))
            .thenComparingInt(r -> r.optInt("veldid"))
            .reversed();

    private ContentActions() {
    }

    static void register(SchoolData data, Map<String, SchoolServer.Action> actions, Map<String, SchoolServer.Download> downloads) {
        actions.put("1", (v, d) -> {
            data.sync(d, "scholen", "scholen", r -> true, getal(v, "epochScholen"));
            return "ok";
        });
        actions.put("10", (v, d) -> {
            data.sync(d, "teksten", "teksten", r -> true, getal(v, "epochTeksten"));
            return "ok";
        });
        actions.put("2", perSchool(data, "menuitems", "epochMenu"));
        actions.put("4", perSchool(data, "agendaitems", "epochAgenda"));
        actions.put("6", perSchool(data, "mediaalbums", "epochMediaAlbums"));
        actions.put("8", perSchool(data, "team", "epochTeams"));
        actions.put("9", perSchool(data, "pushgroepen", "epochPushGroepen"));
        actions.put("11", perSchool(data, "vacatureItems", "epochVacatures"));
        actions.put("13", perSchool(data, "pushberichten", "epochPushBerichten"));
        actions.put("GET_GROEPEN_NIVEAUS", perSchool(data, "groepen_niveaus", "epochGroepenNiveaus"));
        actions.put("3b", (v, d) -> {
            // chapters hang under a menu of the school, and the answer names the school as schoolID
            int school = (int) getal(v, "schoolid");
            d.put("schoolID", school);
            Set<Integer> menus = idSet(data.records("menuitems", kind(school)));
            data.sync(d, "hs", "hs", r -> menus.contains(r.optInt("kindid")), getal(v, "epochHS"));
            return data.isSchool(school) ? "ok" : "nok";
        });
        actions.put("7", perOuder(data, "mediaalbums", "mediaalbumid", "mediaitems", "mediaitems", "epochMediaItems"));
        actions.put("32", perOuder(data, "blogberichten", "blogberichtid", "blogmediaitems", "mediaitems", "epochBlogBerichtMediaItems"));
        actions.put("33", perOuder(data, "blogberichten", "blogberichtid", "bestanden", "bestanden", "epochBlogBerichtBestanden"));
        actions.put("5", paginas(data, "nieuwsitems", "meernieuws", "epochNieuws"));
        actions.put("31", paginas(data, "blogberichten", "meerblogberichten", "epochBlogBerichten"));
        downloads.put("GET_FILE_PHPIMG", v -> {
            Set<Integer> berichten = idSet(data.records("blogberichten", kind((int) getal(v, "schoolid"))));
            List<JSONObject> bestanden = data.records("bestanden", r -> berichten.contains(r.optInt("kindid"))
                    && r.optString("bestand").equals(v.get("bestand")) && r.optString("bestand_map").equals(v.get("map")));
            return bestanden.isEmpty() ? null : data.file(bestanden.get(0).optString("bestand"));
        });
    }

    /** A table whose records have the school as kindid; the answer carries the table's name as key. */
    private static SchoolServer.Action perSchool(SchoolData data, String tabel, String epochVeld) {
        return (v, d) -> {
            int school = (int) getal(v, "schoolid");
            d.put("kindid", school);
            data.sync(d, tabel, tabel, kind(school), getal(v, epochVeld));
            return data.isSchool(school) ? "ok" : "nok";
        };
    }

    /** Records under a parent record (album, blog post) of the school; kindid is the parent's id. */
    private static SchoolServer.Action perOuder(SchoolData data, String ouders, String ouderVeld, String tabel, String key, String epochVeld) {
        return (v, d) -> {
            int ouder = (int) getal(v, ouderVeld);
            int school = (int) getal(v, "schoolid");
            d.put("kindid", ouder);
            if (data.records(ouders, r -> r.optInt("veldid") == ouder && r.optInt("kindid") == school).isEmpty()) {
                return "nok";
            }
            data.sync(d, tabel, key, kind(ouder), getal(v, epochVeld));
            return "ok";
        };
    }

    /**
     * News or blog posts in pages. With an epoch: the records changed since. With epoch 0: the
     * newest page, or with laatstedatum/laatstetijd/veldidsmetzelfdedatumentijd the page older than
     * that record. The "more" flag is "ja" on every record except the oldest of all.
     */
    private static SchoolServer.Action paginas(SchoolData data, String tabel, String meerVeld, String epochVeld) {
        return (v, d) -> {
            int school = (int) getal(v, "schoolid");
            d.put("kindid", school);
            List<JSONObject> alle = data.records(tabel, kind(school));
            alle.sort(NIEUWSTE_EERST);
            long epoch = getal(v, epochVeld);
            JSONObject vanaf = new JSONObject();
            vanaf.put("datum", v.getOrDefault("laatstedatum", ""));
            vanaf.put("tijdstip", getal(v, "laatstetijd"));
            vanaf.put("veldid", getal(v, "veldidsmetzelfdedatumentijd"));
            List<JSONObject> pagina = new ArrayList<>();
            for (JSONObject record : alle) {
                if (epoch > 0 ? record.optLong("epoch") > epoch
                        : vanaf.optString("datum").isEmpty() || NIEUWSTE_EERST.compare(record, vanaf) > 0) {
                    pagina.add(record);
                }
            }
            if (epoch == 0 && pagina.size() > data.paginagrootte) {
                pagina = pagina.subList(0, data.paginagrootte);
            }
            JSONArray items = new JSONArray();
            for (JSONObject record : pagina) {
                JSONObject item = new JSONObject(record.toString());
                item.put(meerVeld, record == alle.get(alle.size() - 1) ? "nee" : "ja");
                items.put(item);
            }
            d.put(tabel, items);
            d.put("valideids", ids(alle));
            return data.isSchool(school) ? "ok" : "nok";
        };
    }
}
