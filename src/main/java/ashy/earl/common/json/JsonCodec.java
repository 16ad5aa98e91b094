package ashy.earl.common.json;

import org.json.JSONObject;

/**
 * Reads a value from, and writes it to, a JSON object.
 */
public interface JsonCodec<T> {
    T fromJson(JSONObject json);

    JSONObject toJson(T value);
}
