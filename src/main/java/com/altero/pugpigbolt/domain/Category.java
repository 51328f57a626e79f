/*
 * Builds Category objects from a JSON array and splits a category's term into key/value fields.
 * fromJSONArray keeps only the object entries, and fields parses the term afresh on every call.
 */
package com.altero.pugpigbolt.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A feed entry or story category: a scheme and a term.
 */
public class Category {
    public final String scheme;
    public final String term;

    private Category(JSONObject json) {
        this.scheme = json.optString("scheme");
        // term falls back to null when absent, which fields treats as having no fields.
        this.term = json.optString("term", null);
    }

    /**
     * The term read as comma separated fields, each either "key" or "key=value"; a field without a
     * value maps to "".
     */
    public Map<String, String> fields() {
        Map<String, String> fields = new HashMap<>();
        if (term != null) {
            for (String field : term.split(",")) {
                // The limit 2 keeps any further '=' in the value: "a=b=c" gives key a with value
                // "b=c". A repeated key keeps its last value.
                String[] pair = field.split("=", 2);
                fields.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
            }
        }
        return fields;
    }

    public static List<Category> fromJSONArray(JSONArray array) {
        List<Category> categories = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                if (json != null) {
                    categories.add(new Category(json));
                }
            }
        }
        return categories;
    }
}
