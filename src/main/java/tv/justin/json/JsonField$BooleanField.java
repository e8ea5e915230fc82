package tv.justin.json;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$BooleanField extends JsonField {
  JsonField$BooleanField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    // getBoolean throws JSONException when the key is missing.
    field.set(source, json.getBoolean(field.getName()));
  }
}
