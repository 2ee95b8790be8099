/*
 * Wraps one Gson whose field naming takes a field's @JsonField value as the key and otherwise
 * keeps the field name unchanged. Every method serializes or parses through that shared instance.
 */
package json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/** One shared Gson; fields marked @JsonField use that key. */
public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                JsonField name = field.getAnnotation(JsonField.class);
                // IDENTITY keeps the Java name, so a field count maps to the key "count", and the
                // same field marked @JsonField("n") maps to "n".
                return name != null ? name.value() : FieldNamingPolicy.IDENTITY.translateName(field);
            })
            .create();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public static Gson getGson() {
        return GSON;
    }

    public String toJson(Object object) {
        return GSON.toJson(object);
    }

    public String listToJson(List<?> list) {
        return GSON.toJson(list);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public <T> List<T> parseList(String json, Class<T> type) {
        // The parameterized List<T> type gives Gson the element class, so elements are built as T
        // rather than as generic maps.
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
