/*
 * Fills a subclass's annotated fields from JSON text during construction. Reflection finds the
 * annotated fields once per concrete class and caches them in a static map. Each parse builds a
 * JSONObject and lets every cached JsonField read its own key. All failures, including a null
 * source, surface as JSONException.
 */
package tv.justin.json;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses pass JSON text to the constructor, which fills every field marked with
 * JsonMessage.Json.
 */
public class JsonMessage implements Serializable {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Json {
        /**
         * Defaults to true, so an annotated field whose key is absent makes construction fail
         * unless the field sets alwaysRead = false.
         */
        boolean alwaysRead() default true;
    }

    private static final HashMap sFields = new HashMap();

    protected JsonMessage(String json) throws JSONException {
        // Parsing runs inside this constructor, before the subclass's own field initializers, so
        // an initializer on an annotated field would overwrite the parsed value.
        handleNull(json);

        try {
            parse(json);
        } catch (Exception e) {
            handleException(e);
        }
    }

    private HashMap findJsonFields() throws JSONException {
        HashMap fields = new HashMap();

        // Only fields declared by the concrete class are scanned, so annotated fields in an
        // intermediate superclass are not read.
        for (Field field : getClass().getDeclaredFields()) {
            field.setAccessible(true);

            Json annotation = field.getAnnotation(Json.class);

            if (annotation != null) {
                JsonField jsonField = JsonField.create(field, annotation.alwaysRead());

                fields.put(field.getName(), jsonField);
            }
        }

        return fields;
    }

    private HashMap getJsonFields() throws JSONException {
        // The cache is keyed by runtime class, so each subclass is scanned only on its first
        // construction.
        HashMap fields = (HashMap) sFields.get(getClass());

        if (fields == null) {
            fields = findJsonFields();
            sFields.put(getClass(), fields);
        }

        return fields;
    }

    private static void handleException(Exception e) throws JSONException {
        if (e instanceof JSONException) {
            throw (JSONException) e;
        } else {
            throw new JSONException(e.getMessage());
        }
    }

    private static void handleNull(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("Null source");
        }
    }

    private void parse(String json) throws JSONException {
        HashMap fields = getJsonFields();

        JSONObject jSource = new JSONObject(json);

        // HashMap iteration order is unspecified, so fields must not depend on being read in any
        // particular order.
        for (Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
            JsonField jsonField = (JsonField) entry.getValue();
            jsonField.readFrom(this, jSource);
        }
    }

}
