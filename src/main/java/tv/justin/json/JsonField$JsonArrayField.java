package tv.justin.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonField$JsonArrayField extends JsonField {
  JsonField$JsonArrayField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
    // An empty JSON array yields a zero-length array.
    JSONArray jArray = json.getJSONArray(field.getName());

    @SuppressWarnings("unchecked")
    Class<JsonMessage> clazz = (Class<JsonMessage>) field.getType().getComponentType();
    Object array = Array.newInstance(clazz, jArray.length());

    for (int i = 0; i < jArray.length(); ++i) {
      // Each element is turned into a string and parsed again by the component's String
      // constructor.
      String objectJson = jArray.getString(i);

      Constructor<JsonMessage> constructor = clazz.getDeclaredConstructor(String.class);
      JsonMessage arrayElement = constructor.newInstance(objectJson);

      Array.set(array, i, arrayElement);
    }

    field.set(source, array);
  }
}
