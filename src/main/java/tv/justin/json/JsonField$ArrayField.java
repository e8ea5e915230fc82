package tv.justin.json;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonField$ArrayField extends JsonField {
  JsonField$ArrayField() {
    super();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  void readValue(JsonMessage source, JSONObject json) throws IllegalAccessException, JSONException {
    JSONArray jArray = json.getJSONArray(field.getName());

    // Elements are stored as JSONArray returns them. A type the component cannot hold makes
    // Array.set throw.
    Object array = Array.newInstance(field.getType().getComponentType(), jArray.length());

    for (int i = 0; i < jArray.length(); ++i) {
      Object element = jArray.get(i);
      Array.set(array, i, element);
    }

    field.set(source, array);
  }
}
