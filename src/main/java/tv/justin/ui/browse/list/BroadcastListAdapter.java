/*
 * Feeds broadcast rows to a list. It wraps a BroadcastListCall and starts it loading on
 * construction, then lets BaseAdapter drive row creation and binding through the overridden hooks.
 * Rows are inflated as BroadcastItemView and filled by setData, and item ids come from each
 * broadcast's id.
 */
package tv.justin.ui.browse.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import tv.justin.JTVApplication;
import tv.justin.R;
import tv.justin.data.BroadcastItem;
import tv.justin.oldbackend.BroadcastListCall;
import tv.justin.ui.BaseAdapter;
import tv.justin.util.JLog;

public class BroadcastListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BroadcastListCall call;

	/**
	 * Creating the adapter starts the call's load right away. The inflater comes from the
	 * application object, not from an activity.
	 */
	BroadcastListAdapter(BroadcastListCall call) {
		JLog.logObject(this, call);
		this.call = call;
		call.load();
		inflater = (LayoutInflater) JTVApplication.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected long toItemId(BroadcastItem item) {
		JLog.logObject(this, item);
		return item.getId();
	}

	@Override protected long getItemId(Object item) {
		return toItemId((BroadcastItem) item);
	}

	/**
	 * A null or empty result reports the empty state; any other result asks the call for more
	 * through loadMore. The list is returned as is, even when null.
	 */
	@Override protected List<BroadcastItem> loadItems() {
		JLog.logObject(this);
		List<BroadcastItem> list = call.getItems();
		if (list == null || list.isEmpty()) {
			notifyEmptyState(true);
		} else {
			call.loadMore();
		}
		return list;
	}

	@Override protected void bindView(View view, Object item) {
		bindItemView((BroadcastItemView) view, (BroadcastItem) item);
	}

	protected void bindItemView(BroadcastItemView view, BroadcastItem item) {
		JLog.logObject(this, item);
		view.setData(item);
	}

	protected BroadcastItemView createItemView(BroadcastItem item) {
		JLog.logObject(this, item);
		// Inflated with no parent, so the inflater applies no layout params from a parent to the
		// row.
		BroadcastItemView view = (BroadcastItemView) inflater.inflate(R.layout.browse_item, null);
		view.setData(item);
		return view;
	}

	@Override protected View createView(Object item) {
		return createItemView((BroadcastItem) item);
	}
}
