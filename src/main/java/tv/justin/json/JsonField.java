/*
 * Reads one reflected field of a JsonMessage from a JSONObject, using the field's name as the key.
 * create picks a subclass by the field's declared type, and each subclass's readValue fetches the
 * value with the matching org.json getter and stores it through reflection. readFrom applies the
 * alwaysRead rule and turns any other exception into a JSONException, so callers only ever see
 * JSONException.
 */
package tv.justin.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonField {
    /**
     * Boxed and primitive forms share one reader, because Field.set unboxes for primitive fields.
     * A type outside this list, such as a List or a Date, is rejected here when the message class
     * is first scanned, not on each parse.
     */
    static JsonField create(Field field, boolean alwaysRead) throws JSONException {
        JsonField instance;

        Class<?> clazz = field.getType();

        if ((clazz == Integer.TYPE) || (clazz == Integer.class)) {
            instance = new IntField();
        } else if ((clazz == Long.TYPE) || (clazz == Long.class)) {
            instance = new LongField();
        } else if (clazz == String.class) {
            instance = new StringField();
        } else if ((clazz == Boolean.TYPE) || (clazz == Boolean.class)) {
            instance = new BooleanField();
        } else if ((clazz == Double.TYPE) || (clazz == Double.class)) {
            instance = new DoubleField();
        } else if (JsonMessage.class.isAssignableFrom(clazz)) {
            instance = new EmbeddedJsonField();
        } else if (clazz.isArray()) {
            // Arrays of JsonMessage subtypes build each element from its own JSON. Any other
            // component type is copied element by element, as stored.
            if (JsonMessage.class.isAssignableFrom(field.getType().getComponentType())) {
                instance = new JsonArrayField();
            } else {
                instance = new ArrayField();
            }
        } else {
            throw new JSONException(String.format(
                    "Field <%s> has an unsupported type: %s",
                    field.getName(), clazz.getCanonicalName()));
        }

        instance.field = field;
        instance.alwaysRead = alwaysRead;

        return instance;
    }

    /**
     * When false, a key missing from the JSON leaves the field untouched. When true, a missing key
     * makes the getter throw JSONException.
     */
    protected boolean alwaysRead;

    protected Field field;

    public void readFrom(JsonMessage target, JSONObject json) throws JSONException {
        if (!alwaysRead && !json.has(field.getName())) {
            return;
        }

        try {
            readValue(target, json);
        } catch (Exception e) {
            // wrapException always throws, so nothing after this call runs on failure.
            wrapException(e);
        }
    }

    abstract void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    private void wrapException(Exception e) throws JSONException {
        if (e instanceof JSONException) {
            throw (JSONException) e;
        }

        e.printStackTrace();

        // Only the message survives: the original exception type and cause are dropped from the
        // thrown JSONException.
        throw new JSONException(e.getMessage());
    }

    static class ArrayField extends JsonField {
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            JSONArray jArray = json.getJSONArray(field.getName());

            // Elements are stored as org.json returned them. Array.set unboxes and widens for
            // primitive component types, so an Integer 3 fits into a long[]. A mismatch such as a
            // String into an int[] throws IllegalArgumentException, which readFrom converts to
            // JSONException.
            Object array = Array.newInstance(field.getType().getComponentType(), jArray.length());

            for (int i = 0; i < jArray.length(); ++i) {
                Object element = jArray.get(i);
                Array.set(array, i, element);
            }

            field.set(target, array);
        }
    }

    static class BooleanField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            field.set(target, json.getBoolean(field.getName()));
        }
    }

    static class DoubleField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            field.set(target, json.getDouble(field.getName()));
        }
    }

    static class EmbeddedJsonField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
            // getString turns a nested JSON object into its text, which the nested type's String
            // constructor then parses as its own message.
            String instanceJson = json.getString(field.getName());

            @SuppressWarnings("unchecked")
            Constructor<JsonMessage> constructor = (Constructor<JsonMessage>) field.getType().getDeclaredConstructor(String.class);
            JsonMessage nestedInstance = constructor.newInstance(instanceJson);

            field.set(target, nestedInstance);
        }
    }

    static class IntField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            field.set(target, json.getInt(field.getName()));
        }
    }

    static class JsonArrayField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
            JSONArray jArray = json.getJSONArray(field.getName());

            @SuppressWarnings("unchecked")
            Class<JsonMessage> clazz = (Class<JsonMessage>) field.getType().getComponentType();
            // The array takes the JSON array's length, so an empty JSON array yields an empty,
            // non-null Java array.
            Object array = Array.newInstance(clazz, jArray.length());

            for (int i = 0; i < jArray.length(); ++i) {
                // Each element, whether object or string, is read as text and handed to a new
                // instance of the component type.
                String objectJson = jArray.getString(i);

                Constructor<JsonMessage> constructor = clazz.getDeclaredConstructor(String.class);
                JsonMessage arrayElement = constructor.newInstance(objectJson);

                Array.set(array, i, arrayElement);
            }

            field.set(target, array);
        }
    }

    static class LongField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            field.set(target, json.getLong(field.getName()));
        }
    }

    static class StringField extends JsonField {
        @Override
        void readValue(JsonMessage target, JSONObject json) throws IllegalAccessException, JSONException {
            field.set(target, json.getString(field.getName()));
        }
    }
}
