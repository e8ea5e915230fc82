/*
 * Shows a list of broadcasts for whatever BroadcastListCall it is given. For a ChannelListCall
 * with no logged-in account it shows a prompt instead, and the login word in that prompt opens
 * LoginFragment. updateCall swaps in a new BroadcastListAdapter and registers this fragment as its
 * listener, and the adapter then drives the loading and empty views through updateEmptyState. The
 * fragment is retained, so call and adapter survive activity re-creation while onCreateView
 * rebuilds the views and reattaches them. Clicks go to the host activity if it implements
 * BroadcastListHolder, and scrolling pauses ImageLoader until the list is idle.
 */
package tv.justin.ui.browse.list;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.data.BroadcastItem;
import tv.justin.image.ImageLoader;
import tv.justin.oldbackend.BroadcastListCall;
import tv.justin.oldbackend.ChannelListCall;
import tv.justin.ui.BaseAdapter.XAdapterListener;
import tv.justin.ui.account.LoginFragment;
import tv.justin.util.JLog;

public class BroadcastListFragment extends Fragment
		implements OnScrollListener, OnItemClickListener, XAdapterListener {
	/**
	 * Null while the login prompt is shown; onCreateView relies on this to rebuild the prompt on
	 * new views.
	 */
	private BroadcastListAdapter adapter;
	private BroadcastListCall call;
	private AbsListView listView;
	private View loadingView;
	private TextView emptyText;

	public BroadcastListFragment() {
		JLog.logObject(this);
	}

	public void setCall(BroadcastListCall call) {
		updateCall(call, false);
	}

	/**
	 * A call equal to the current one is ignored unless forceUpdate is set, and setCall never
	 * forces. Before it is replaced, the old adapter stops notifying this fragment.
	 */
	public void updateCall(BroadcastListCall call, boolean forceUpdate) {
		JLog.logObject(this, call);
		if (!call.equals(this.call) || forceUpdate) {
			this.call = call;
			if (adapter != null) {
				adapter.removeListener(this);
			}
			// A ChannelListCall needs a logged-in account; without one, no adapter is made and the
			// message text is shown instead of a list.
			if (call instanceof ChannelListCall && !AccountManager.getInstance().isLoggedIn()) {
				adapter = null;
				// This branch needs loadingView and emptyText, so it needs onCreateView to have run.
				loadingView.setVisibility(View.GONE);
				final String key = getString(R.string.drawer_login);
				final String title = getString(R.string.restricted_livechannels, key);
				// Finds the login word inside the formatted message so that only that range of
				// characters becomes clickable.
				final int start = title.indexOf(key);
				SpannableString text = new SpannableString(title);
				text.setSpan(new ActionSpan(this), start, start + key.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				emptyText.setText(text);
				// LinkMovementMethod lets the ClickableSpan in the TextView receive taps.
				emptyText.setMovementMethod(LinkMovementMethod.getInstance());
				emptyText.setVisibility(View.VISIBLE);
			} else {
				if (emptyText != null) {
					emptyText.setText(R.string.empty_list);
				}
				adapter = new BroadcastListAdapter(call);
				adapter.addListener(this);
			}
			// With views present, the list gets the new adapter, which is null for the prompt;
			// otherwise onCreateView attaches it later.
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * The spinner shows only while the list is empty and loading, and the empty text only while it
	 * is empty and not loading; a non-empty list hides both. Before onCreateView, loadingView is
	 * null and nothing is changed.
	 */
	@Override public void updateEmptyState(boolean loading) {
		JLog.logObject(this, loading);
		if (loadingView != null) {
			boolean empty = adapter.isEmpty();
			loadingView.setVisibility(empty && loading ? View.VISIBLE : View.GONE);
			emptyText.setVisibility(!empty || loading ? View.GONE : View.VISIBLE);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		JLog.logObject(this);
		super.onCreate(savedInstanceState);
		// Keeps call and adapter across activity re-creation; only the views are rebuilt.
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		JLog.logObject(this);
		View view = inflater.inflate(R.layout.browse_fragment, null);
		listView = (AbsListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		loadingView = view.findViewById(R.id.loading);
		emptyText = (TextView) view.findViewById(R.id.empty);
		emptyText.setText(R.string.empty_list);
		if (adapter == null) {
			// The retained fragment was showing the login prompt: show it again on the new views.
			updateCall(call, true);
		} else if (adapter.isEmpty()) {
			// An existing empty adapter gets its placeholders back from its loading flag, by the
			// same rule as updateEmptyState.
			boolean loading = adapter.isLoading();
			loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
			emptyText.setVisibility(!loading ? View.VISIBLE : View.GONE);
		}
		return view;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.removeListener(this);
		}
	}

	@Override public void onDestroyView() {
		JLog.logObject(this);
		super.onDestroyView();
		// Cleared so that updateCall does not give an adapter to a list whose view is gone.
		listView = null;
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JLog.logObject(this, position, id);
		Activity activity = getActivity();
		if (activity instanceof BroadcastListHolder) {
			((BroadcastListHolder) activity).onBroadcastSelected(
					(BroadcastItem) parent.getAdapter().getItem(position));
		}
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		JLog.logObject(this);
		// Pause image loading while the list is moving
		ImageLoader.getInstance().setPaused(this, scrollState != OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Override public void onStop() {
		JLog.logObject(this);
		super.onStop();
		// Clears the pause that scrolling may have set, so it does not outlast the fragment being
		// visible.
		ImageLoader.getInstance().setPaused(this, false);
	}

	/**
	 * Activities that implement this receive the broadcast picked in the list; other hosts get no
	 * callback.
	 */
	public static interface BroadcastListHolder {
		public void onBroadcastSelected(BroadcastItem item);
	}

	/**
	 * The clickable login word. It opens LoginFragment as a dialog and draws in the jtv_blue
	 * color, bold and without an underline.
	 */
	private static class ActionSpan extends ClickableSpan {
		final BroadcastListFragment fragment;

		ActionSpan(BroadcastListFragment fragment) {
			this.fragment = fragment;
		}

		@Override public void onClick(View widget) {
			new LoginFragment().show(fragment.getFragmentManager(), null);
		}

		@Override public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(fragment.getResources().getColor(R.color.jtv_blue));
			ds.setTypeface(Typeface.DEFAULT_BOLD);
			ds.setUnderlineText(false);
		}
	}
}
