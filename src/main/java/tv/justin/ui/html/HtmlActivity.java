/*
 * Screen that shows a bundled HTML asset under a given title. createIntent packs the asset name
 * and title resource id into extras. onCreate reads them and adds an HtmlFragment for that asset
 * on first creation only. The action bar's home button navigates up, and starts and stops are
 * reported to Analytics.
 */
package tv.justin.ui.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import tv.justin.R;
import tv.justin.tracking.Analytics;
import tv.justin.util.JLog;

public class HtmlActivity extends Activity {
	public static Intent createIntent(Context context, String asset, int titleResId) {
		JLog.logObject(HtmlActivity.class, asset, titleResId);
		Intent i = new Intent(context, HtmlActivity.class);
		i.putExtra("asset", asset);
		i.putExtra("title", titleResId);
		return i;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		JLog.logObject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On re-creation the FragmentManager restores the fragment already added, so adding
		// another would stack a duplicate.
		if (savedInstanceState == null) {
			// Falls back to 0 when the extra is missing.
			int titleResId = getIntent().getIntExtra("title", 0);
			getActionBar().setTitle(titleResId);
			HtmlFragment fragment = HtmlFragment.newInstance(
					getIntent().getStringExtra("asset"));
			getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			consumed = true;
			break;
		default:
			// Any item other than home is left to the default handling.
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override protected void onStart() {
		super.onStart();
		Analytics.onActivityStart(this);
	}

	@Override protected void onStop() {
		super.onStop();
		Analytics.onActivityStop(this);
	}
}
