/*
 * Entry activity that reports the launch URI as an analytics campaign and pulls a registration id
 * out of a registration deep link. It then starts BrowseActivity with that id and finishes itself.
 * onCreate runs these steps in that order, and they share only the registrationId field.
 */
package tv.justin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;
import java.util.Map;

import tv.justin.ui.browse.BrowseActivity;
import tv.justin.util.JLog;

public class Launcher extends Activity {
    private String registrationId;

    private Map buildCampaignParams(Uri uri) {
        assert uri != null;
        MapBuilder builder = new MapBuilder();
        // When utm_source is present, the full URI is parsed for campaign fields; otherwise the
        // authority alone becomes a referral source, and a URI with neither adds no campaign
        // fields.
        if (uri.getQueryParameter("utm_source") != null) {
            //Preferred: parse campaign params from uri
            builder.setCampaignParamsFromUrl(uri.toString());
        } else if (uri.getAuthority() != null) {
            //Optional: build a reasonable campaign from the referral info
            builder.set("&cm", "referral");
            builder.set("&cs", uri.getAuthority());
        }
        return builder.build();
    }

    private void trackCampaign() {
        Intent launchIntent = getIntent();

        if (launchIntent != null && launchIntent.getData() != null) {

            Map campaignData = buildCampaignParams(launchIntent.getData());

            JLog.info("App-Analytics", "Campaign data: %s", campaignData);
            //Pass in the map with the hit
            EasyTracker.getInstance(this).send(campaignData);
        } else {
            JLog.info("App-Analytics", "No campaign data found.");
        }
    }

    private void readRegistrationId() {
        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.getData() != null) {
            Uri launchUri = launchIntent.getData();
            String scheme = launchUri.getScheme();
            String host = launchUri.getHost();
            if ("streaming.example".equals(scheme) && "registration".equals(host)) {
                List<String> paths = launchUri.getPathSegments();
                if (paths.size() != 0 && "successful".equals(paths.get(0)) && paths.size() > 1) {
                    registrationId = paths.get(1);
                }
            }
        }
    }

    private void openBrowse() {
        // registrationId is still null here when the launch URI was not a successful registration
        // link.
        final Intent launchIntent = BrowseActivity.createIntent(this, registrationId);
        startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackCampaign();
        readRegistrationId();
        openBrowse();
        finish();
    }
}
