/*
 * Reads an HTML file from the app's assets off the main thread and shows it in a WebView, which is
 * the fragment's root view. onCreate queues loadAsset on TaskHandler's background thread, and
 * loadAsset posts the text to showHtml on the main thread. showHtml stores the text and loads it
 * if the view already exists. The fragment is retained, so the stored html survives re-creation;
 * onViewCreated loads it into each new WebView, whichever step finishes first.
 */
package tv.justin.ui.html;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import tv.justin.R;
import tv.justin.thread.TaskHandler;
import tv.justin.thread.TaskHandler.BackgroundCallback;
import tv.justin.thread.TaskHandler.ForegroundCallback;
import tv.justin.util.JLog;
import tv.justin.util.Utils;

public class HtmlFragment extends Fragment
		implements BackgroundCallback, ForegroundCallback {
	private static final String TAG = JLog.withTag(HtmlFragment.class.getSimpleName());
	private static final String ARG_ASSET = "asset";

	/**
	 * Last loaded page text, kept so a newly created WebView can be filled without reading the
	 * asset again.
	 */
	private String html;
	private WebView webView;

	public static HtmlFragment newInstance(String asset) {
		JLog.logObject(HtmlFragment.class);
		Bundle args = new Bundle();
		args.putString(ARG_ASSET, asset);
		HtmlFragment fragment = new HtmlFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onForeground(Object tag) {
		showHtml((String) tag);
	}

	@Override public void onBackground(Object tag) {
		loadAsset((String) tag);
	}

	/**
	 * Runs on the background thread. A read failure is logged, and nothing is posted or shown.
	 */
	public void loadAsset(String asset) {
		JLog.logObject(this, asset);
		try {
			InputStream in = getResources().getAssets().open(asset);
			String html = Utils.readStream(in);
			in.close();
			// Hands the text back through onForeground, so WebView is touched only on the main
			// thread.
			TaskHandler.getInstance().runOnMain(this, html);
		} catch (IOException e) {
			JLog.logThrowable(TAG, e);
		}
	}

	public void showHtml(String html) {
		JLog.logObject(this, html);
		this.html = html;
		if (webView != null) {
			webView.loadData(html, "text/html", "utf-8");
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		JLog.logObject(this);
		super.onCreate(savedInstanceState);
		// Retained, so onCreate, and with it the asset read, runs once rather than on every
		// re-creation.
		setRetainInstance(true);
		String asset = getArguments().getString(ARG_ASSET);
		TaskHandler.getInstance().runInBackground(this, asset);
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		JLog.logObject(this);
		return inflater.inflate(R.layout.html_fragment, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		JLog.logObject(this);
		super.onViewCreated(view, savedInstanceState);
		// The layout's root must be the WebView itself.
		webView = (WebView) view;
		if (html != null) {
			webView.loadData(html, "text/html", "utf-8");
		}
	}
}
