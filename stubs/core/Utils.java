// Stand-in for the host app's SDK, which is not served anywhere: JSON building and parsing, and
// the app's own files.
package core;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    private static final Gson GSON = new Gson();

    private Utils() {
    }

    /** size is the number of fields the caller will put; JSONObject needs no hint. */
    public static JsonBuilder jsonBuilder(int size) {
        return new JsonBuilder();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /** A file in the app's own files folder. */
    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static final class JsonBuilder {
        private final JSONObject json = new JSONObject();

        public JsonBuilder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public JSONObject build() {
            return json;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
