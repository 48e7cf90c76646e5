/*
 * Reads a string from a JSON object, returning the given default when the key is absent or
 * getString throws.
 */
package utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String getStringOrDefault(JSONObject obj, String key, String defaultValue){
        if (obj.has(key)) {
            try {
                return obj.getString(key);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return defaultValue;
    }
}
