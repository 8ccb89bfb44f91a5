// Stand-in for the maker's shared utility library: JSON through plain Gson (keys are field names).
package android.liqucn.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** Throws JsonSyntaxException on malformed JSON; callers retry or give up on it. */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> List<T> fromJsonToList(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
