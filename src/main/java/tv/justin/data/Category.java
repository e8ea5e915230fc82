/*
 * Category parsed from JSON. The @Json-marked fields are left to the JsonMessage superclass, while
 * the constructor reparses the same text for a "subcategories" object. Each entry in that object
 * becomes a Subcategory whose keyword is the entry's key. Subcategories are kept sorted by their
 * order field, and categories compare the same way.
 */
package tv.justin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.justin.json.JsonMessage;
import tv.justin.json.JsonMessage.Json;
import tv.justin.util.JLog;

public class Category extends JsonMessage implements Comparable {
	private final static String LOGTAG = JLog.withTag(Category.class.getSimpleName());
    @Json private String name;
    @Json private int order;
    @Json(alwaysRead = false) private int channel_count;
    @Json(alwaysRead = false) private int viewers_count;
    public ArrayList subcategories;

    public final String keyword;

    public Category(String keyword, String json) throws JSONException {
        super(json);
        this.keyword = keyword;
        this.subcategories = new ArrayList();
        JSONObject subcategoriesJson = getSubcategoriesJson(json);
        if (subcategoriesJson != null) {
			Iterator keys = subcategoriesJson.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				try {
				    Subcategory subcategory = new Subcategory(this, key, subcategoriesJson.getString(key));
				    this.subcategories.add(subcategory);
				} catch(JSONException ex) {
				    JLog.error(LOGTAG, "Error parsing subcategory %s of category %s", key, keyword);
				}
			}
		}
        Collections.sort(this.subcategories);
    }

    private JSONObject getSubcategoriesJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Without a "subcategories" key the list stays empty. A present key whose value is not an
        // object makes getJSONObject throw, which fails the constructor.
        if (o.has("subcategories")) {
            return o.getJSONObject("subcategories");
        }
        return null;
    }

    @Override
    public int compareTo(Object another)
    {
    	return compareTo((Category) another);
    }
    
    public int compareTo(Category another) {
    	// Sorts ascending by order: 3 against 5 yields -2, so order 3 comes first.
    	return this.order - another.order;
    }

    public int getChannelCount() {
        return channel_count;
    }

    public String getName() {
        return name;
    }

    /**
     * Re-sorts in place and returns the internal list itself, so changes made by callers affect
     * this category.
     */
    public List getSubcategories() {
        Collections.sort(this.subcategories);
        return subcategories;
    }

    public int getViewersCount() {
        return viewers_count;
    }
}
