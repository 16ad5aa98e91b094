/*
 * Converts between JSON and lists or maps, using a JsonCodec for each element. Every reader
 * returns an empty new collection rather than null when its input is null, while parse passes a
 * null object through as null.
 */
package ashy.earl.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers over {@link JsonCodec}s. A missing object or array reads as null or an empty list.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static <T> T parse(JSONObject json, JsonCodec<T> codec) {
        // A null object gives null without calling the codec.
        return json == null ? null : codec.fromJson(json);
    }

    public static <T> List<T> parseList(JSONArray array, JsonCodec<T> codec) {
        List<T> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, so [{...}, 5, {...}]
            // yields two items.
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(codec.fromJson(item));
        }
        return list;
    }

    public static <T> JSONArray toJsonArray(Collection<T> list, JsonCodec<T> codec) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array.
        if (list != null) for (T item : list) array.put(codec.toJson(item));
        return array;
    }

    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) return list;
        // Each element yields one string, so a number 5 becomes "5".
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /**
     * The plain values (numbers, strings, booleans) of an array.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parseValues(JSONArray array) {
        List<T> list = new ArrayList<>();
        if (array == null) return list;
        // The cast is unchecked: a T that does not match shows up only when the caller uses the
        // element.
        for (int i = 0; i < array.length(); i++) list.add((T) array.opt(i));
        return list;
    }

    public static JSONArray toJsonArray(Collection<?> values) {
        // A null collection gives an empty array.
        return values == null ? new JSONArray() : new JSONArray(values);
    }

    public static <T> Map<String, List<T>> readListMap(JSONObject json, JsonCodec<T> codec) {
        Map<String, List<T>> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A key whose value is not an array maps to an empty list, since optJSONArray returns
            // null there.
            map.put(key, parseList(json.optJSONArray(key), codec));
        }
        return map;
    }

    public static <T> JSONObject writeListMap(Map<String, ? extends Collection<T>> map, JsonCodec<T> codec) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ? extends Collection<T>> entry : map.entrySet()) {
                json.put(entry.getKey(), toJsonArray(entry.getValue(), codec));
            }
        } catch (JSONException e) {
            // The checked JSONException from put is rethrown unchecked, so callers need not catch
            // it.
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
