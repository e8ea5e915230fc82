package tv.justin.json;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$LongField extends JsonField {
  JsonField$LongField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    // getLong throws JSONException when the key is missing.
    field.set(source, json.getLong(field.getName()));
  }
}
