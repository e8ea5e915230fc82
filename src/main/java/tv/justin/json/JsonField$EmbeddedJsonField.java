package tv.justin.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$EmbeddedJsonField extends JsonField {
  JsonField$EmbeddedJsonField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
    // The nested message is rebuilt from this value's string form through its String constructor.
    String instanceJson = json.getString(field.getName());

    @SuppressWarnings("unchecked")
    Constructor<JsonMessage> constructor = (Constructor<JsonMessage>) field.getType().getDeclaredConstructor(String.class);
    // Exceptions thrown by that constructor arrive wrapped in InvocationTargetException.
    JsonMessage nestedInstance = constructor.newInstance(instanceJson);

    field.set(source, nestedInstance);
  }
}
