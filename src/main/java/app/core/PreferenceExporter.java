/*
 * Keeps a registry that maps preference keys to a display name and a category. put fills it and
 * clear empties it. toJson turns it into JSON along with the current boolean value of each key.
 * Only registered keys are exported, and any other preference is ignored. JSON errors are printed
 * and skipped, so a failing key is left out rather than stopping the export.
 */
package app.core;

import android.content.SharedPreferences;
import android.util.Pair;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceExporter {

    // key -> name, category
    private final HashMap<String, Pair<String, String>> entries = new HashMap<>();

    /**
     * For example, put("motion", "Motion alerts", "Alerts") with motion stored as true yields
     * {"Alerts":{"motion":{"enabled":true,"name":"Motion alerts"}}}. Keys in the same category
     * share one category object. Key order follows HashMap iteration and is not stable.
     */
    public JSONObject toJson(SharedPreferences preferences) {
        JSONObject root = new JSONObject();

        for (String key : getKeys()) {

            // Groups each key under its category: { category: { key: { enabled, name } } }
            String category = getCategory(key);
            JSONObject categoryObject = null;

            if (root.has(category)) {
                try {
                    categoryObject = root.getJSONObject(category);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                categoryObject = new JSONObject();
            }

            if (categoryObject != null) {

                JSONObject itemObject = null;

                if (categoryObject.has(key)) {
                    try {
                        itemObject = categoryObject.getJSONObject(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    itemObject = new JSONObject();
                }

                if (itemObject != null) {
                    try {
                        // A key missing from preferences exports as false. SharedPreferences
                        // throws ClassCastException if the stored value is not a boolean.
                        itemObject.put("enabled", preferences.getBoolean(key, false));
                        itemObject.put("name", getName(key));
                        categoryObject.put(key, itemObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    root.put(category, categoryObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return root;
    }

    public void put(String key, String name, String category) {
        entries.put(key, new Pair<>(name, category));
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Returns the live key view, so later put or clear calls show through it, and changing the
     * registry while iterating it throws ConcurrentModificationException.
     */
    public Set<String> getKeys() {
        return entries.keySet();
    }

    public String getName(String key) {
        // Throws NullPointerException for a key never passed to put, because get returns null for
        // it.
        return entries.get(key).first;
    }

    public String getCategory(String key) {
        return entries.get(key).second;
    }
}
