package tv.justin.json;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one annotated field from a JSONObject by reflection. The subclass is chosen by the field's
 * declared type.
 */
abstract class JsonField {
    static JsonField create(Field field, boolean alwaysRead) throws JSONException {
        JsonField instance;

        Class<?> clazz = field.getType();

        // Primitive and boxed forms share one reader.
        if ((clazz == Integer.TYPE) || (clazz == Integer.class)) {
            instance = new JsonField$IntField();
        } else if ((clazz == Long.TYPE) || (clazz == Long.class)) {
            instance = new JsonField$LongField();
        } else if (clazz == String.class) {
            instance = new JsonField$StringField();
        } else if ((clazz == Boolean.TYPE) || (clazz == Boolean.class)) {
            instance = new JsonField$BooleanField();
        } else if ((clazz == Double.TYPE) || (clazz == Double.class)) {
            instance = new JsonField$DoubleField();
        } else if (JsonMessage.class.isAssignableFrom(clazz)) {
            instance = new JsonField$EmbeddedJsonField();
        } else if (clazz.isArray()) {
            if (JsonMessage.class.isAssignableFrom(field.getType().getComponentType())) {
                instance = new JsonField$JsonArrayField();
            } else {
                instance = new JsonField$ArrayField();
            }
        } else {
            // An unsupported type fails field discovery, so the whole message fails to build.
            throw new JSONException(String.format(
                    "Field <%s> has an unsupported type: %s",
                    field.getName(), clazz.getCanonicalName()));
        }

        instance.field = field;
        instance.alwaysRead = alwaysRead;

        return instance;
    }

    protected boolean alwaysRead;

    protected Field field;

    public void readFrom(JsonMessage source, JSONObject json) throws JSONException {
        // A field with alwaysRead false is skipped when its key is absent. Otherwise a missing key
        // makes the getter throw.
        if (!alwaysRead && !json.has(field.getName())) {
            return;
        }

        try {
            readValue(source, json);
        } catch (Exception e) {
            wrapException(e);
        }
    }

    abstract void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, InstantiationException, java.lang.NoSuchMethodException, java.lang.reflect.InvocationTargetException, JSONException;

    /**
     * JSONException passes through unchanged. Other exceptions are printed and converted, keeping
     * only their message.
     */
    private void wrapException(Exception e) throws JSONException {
        if (e instanceof JSONException) {
            throw (JSONException) e;
        }

        e.printStackTrace();

        throw new JSONException(e.getMessage());
    }
}
