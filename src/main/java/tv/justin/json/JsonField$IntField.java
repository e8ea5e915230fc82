package tv.justin.json;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$IntField extends JsonField {
  JsonField$IntField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    // getInt throws JSONException when the key is missing.
    field.set(source, json.getInt(field.getName()));
  }
}
