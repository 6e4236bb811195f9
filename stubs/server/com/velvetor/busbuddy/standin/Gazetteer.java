package com.velvetor.busbuddy.standin;

// Stand-in side (not the app): the small gazetteer (stubs/gazetteer.json) behind the HERE geocode /
// autosuggest stand-in and the Directions stand-in's place lookups, and the word matching the
// business directory stand-in shares.

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Gazetteer {

    static final class Place {
        final String id, resultType, title, label, words;
        final double lat, lng;
        final JSONObject address;
        final String category;

        Place(String id, String resultType, String title, String label, String words, double lat, double lng,
              JSONObject address, String category) {
            this.id = id;
            this.resultType = resultType;
            this.title = title;
            this.label = label;
            this.words = words;
            this.lat = lat;
            this.lng = lng;
            this.address = address;
            this.category = category;
        }
    }

    final List<Place> places = new ArrayList<>();

    Gazetteer(JSONObject file) throws Exception {
        String city = file.getString("city"), province = file.getString("province"), country = file.getString("country");
        JSONArray list = file.getJSONArray("places");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            String street = (p.optString("houseNumber") + " " + p.getString("street")).trim();
            String where = street + ", " + city + ", " + province + " " + p.getString("postalCode") + ", " + country;
            String title = p.has("title") ? p.getString("title") : where;
            String label = p.has("title") ? title + ", " + where : where;
            // countryCode is always "CAN" here, whatever the file's country says, whereas the HERE
            // service gives each result its own three-letter country code.
            JSONObject address = new JSONObject().put("label", label).put("countryCode", "CAN").put("countryName", country)
                    .put("stateCode", province).put("city", city).put("street", p.getString("street"))
                    .put("postalCode", p.getString("postalCode"));
            if (p.has("houseNumber")) address.put("houseNumber", p.getString("houseNumber"));
            places.add(new Place(p.getString("id"), p.getString("resultType"), title, label,
                    label + " " + p.optString("category"), p.getDouble("lat"), p.getDouble("lng"), address,
                    p.optString("category")));
        }
    }

    /** Places whose text has every word of the query (as a word start), titles that start with it first. */
    List<Place> search(String query) {
        List<Place> found = new ArrayList<>();
        if (words(query).isEmpty()) return found;
        for (Place p : places) {
            if (matches(query, p.words)) {
                if (p.title.toLowerCase(Locale.ROOT).startsWith(query.trim().toLowerCase(Locale.ROOT))) {
                    found.add(0, p);
                } else {
                    found.add(p);
                }
            }
        }
        return found;
    }

    Place byId(String id) {
        for (Place p : places) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** The nearest place within maxMetres, or null. */
    Place near(double lat, double lng, double maxMetres) {
        Place best = null;
        double bestDistance = maxMetres;
        for (Place p : places) {
            double d = Schedule.distance(lat, lng, p.lat, p.lng);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** True when each query word starts some word of the text (a plural "s" is ignored on both). */
    static boolean matches(String query, String text) {
        List<String> textWords = words(text);
        for (String q : words(query)) {
            boolean found = false;
            for (String w : textWords) {
                if (w.startsWith(q)) found = true;
            }
            if (!found) return false;
        }
        return true;
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))) {
            if (w.length() > 3 && w.endsWith("s")) w = w.substring(0, w.length() - 1);
            if (w.length() > 0) words.add(w);
        }
        return words;
    }
}
