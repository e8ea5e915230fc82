/*
 * Fetches the category list with a GET and turns the JSON object into a sorted list of Category
 * entries, one for each key.
 */
package tv.justin.backend.call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.justin.backend.BackendApi;
import tv.justin.backend.BackendCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.data.Category;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.JsonParseError;
import tv.justin.util.JLog;

public class CategoryListCall extends BackendCall {

	/**
	 * Each key and value pair becomes a Category. A value that getString cannot read is logged and
	 * skipped, so the list can be shorter than the number of keys.
	 */
	private List toCategories(JSONObject json) {
		final List categories = new ArrayList();
		final Iterator i = json.keys();
		while (i.hasNext()) {
			final String key = i.next().toString();
			try {
				categories.add(new Category(key, json.getString(key)));
			} catch (JSONException e) {
				JLog.error("JTV-Backend", "Error parsing category %s", key);
			}
		}
		return categories;
	}

	@Override
	public Object parseResponse(HttpResponse response) {
		return parseCategoryList(response);
	}

	public List parseCategoryList(HttpResponse response) {
		// An absent or zero-length body is rejected before parsing, since there is nothing to
		// build a JSONObject from.
		if (response.body == null || response.body.length == 0)
			throw new InvalidHttpResponseError(BackendApi.CATEGORY_LIST, response);

		String body = new String(response.body);
		try {
			JSONObject json = new JSONObject(body);
			List categories = toCategories(json);

			// Sorting relies on Category's natural ordering, because JSONObject keys come back in
			// no guaranteed order.
			Collections.sort(categories);
			return categories;
		} catch (JSONException e) {
			throw new JsonParseError(body, e);
		}
	}

	@Override
	protected HttpRequest createRequest() {
		HttpRequest.Builder b = HttpRequest.builder();
		b.setMethod("GET");
		b.setUrl(BackendApi.CATEGORY_LIST);
		return b.build();
	}

}
