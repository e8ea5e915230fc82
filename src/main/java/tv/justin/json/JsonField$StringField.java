package tv.justin.json;

import org.json.JSONException;
import org.json.JSONObject;

class JsonField$StringField extends JsonField {
  JsonField$StringField() {
    super();
  }

  @Override
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    // getString throws JSONException when the key is missing.
    field.set(source, json.getString(field.getName()));
  }
}
