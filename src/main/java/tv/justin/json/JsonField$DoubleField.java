package tv.justin.json;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$DoubleField extends JsonField {
  JsonField$DoubleField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    // getDouble throws JSONException when the key is missing.
    field.set(source, json.getDouble(field.getName()));
  }
}
