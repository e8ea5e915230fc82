/*
 * One subcategory entry built by Category from its "subcategories" object. It keeps a
 * back-reference to that parent and the key it was listed under.
 */
package tv.justin.data;

import org.json.JSONException;

import tv.justin.json.JsonMessage;
import tv.justin.json.JsonMessage.Json;

public class Subcategory extends JsonMessage implements Comparable {
    @Json private String name;
    @Json private int order;
    @Json private String short_name;

    public final Category parent;
    public final String keyword;

    protected Subcategory(Category parent, String keyword, String data) throws JSONException {
        super(data);
        this.parent = parent;
        this.keyword = keyword;
    }
    
    @Override
    public int compareTo(Object another)
    {
    	return compareTo((Subcategory) another);
    }

    /**
     * Sorts ascending by order, the same rule Category uses.
     */
    public int compareTo(Subcategory b) {
        return this.order - b.order;
    }

    public String getLongName() {
        return name;
    }

    /**
     * getName gives the short name, while getLongName gives the full name.
     */
    public String getName() {
        return short_name;
    }
}
