package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics v3's MapBuilder (the library is not served by any registry):
 * the members the app calls, building a hit's parameter map.
 */
public class MapBuilder {
    private static final String[][] CAMPAIGN_PARAMS = {
        {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
        {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};

    private final Map<String, String> map = new HashMap<String, String>();

    public MapBuilder set(String paramName, String paramValue) {
        map.put(paramName, paramValue);
        return this;
    }

    /**
     * Copies the campaign parameters found in the URL's query into their hit fields.
     */
    public MapBuilder setCampaignParamsFromUrl(String utmParams) {
        Uri uri = Uri.parse(utmParams);
        if (uri.isHierarchical()) {
            for (String[] param : CAMPAIGN_PARAMS) {
                String value = uri.getQueryParameter(param[0]);
                if (value != null) {
                    map.put(param[1], value);
                }
            }
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
