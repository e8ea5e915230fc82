package tv.justin.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.justin.thread.TaskHandler;
import tv.justin.util.WeakSet;

/**
 * Adapter whose items arrive in batches from loadItems(), run off the main thread. The first batch
 * is asked for once the subclass is built, and each next one when the last row is shown, until
 * notifyEmptyState(true) says there are no more.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter
		implements TaskHandler.BackgroundCallback, TaskHandler.ForegroundCallback {
	public interface XAdapterListener {
		public void updateEmptyState(boolean loading);
	}

	private final List<Object> items = new ArrayList<Object>();
	private final WeakSet listeners = new WeakSet();
	private boolean loading = true;
	private boolean noMoreItems;

	protected BaseAdapter() {
		// Posted, so the subclass constructor has finished before loadItems runs.
		TaskHandler.getInstance().postToMain(new Runnable() {
			@Override
			public void run() {
				loadNext();
			}
		});
	}

	protected abstract List<?> loadItems();

	protected abstract View createView(Object item);

	protected abstract void bindView(View view, Object item);

	protected abstract long getItemId(Object item);

	/**
	 * Called from loadItems: true means there are no more items to load.
	 */
	protected void notifyEmptyState(boolean empty) {
		noMoreItems = empty;
	}

	public boolean isLoading() {
		return loading;
	}

	public void addListener(XAdapterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(XAdapterListener listener) {
		listeners.remove(listener);
	}

	private void loadNext() {
		loading = true;
		notifyListeners();
		TaskHandler.getInstance().runInBackground(this, null);
	}

	@Override
	public void onBackground(Object argument) {
		TaskHandler.getInstance().runOnMain(this, loadItems());
	}

	@Override
	public void onForeground(Object batch) {
		if (batch != null) {
			items.addAll((List<?>) batch);
		}
		loading = false;
		notifyDataSetChanged();
		notifyListeners();
	}

	private void notifyListeners() {
		for (Object listener : listeners) {
			((XAdapterListener) listener).updateEmptyState(loading);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItemId(items.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		View view = convertView;
		if (view == null) {
			view = createView(item);
		} else {
			bindView(view, item);
		}
		if (position == items.size() - 1 && !loading && !noMoreItems) {
			loadNext();
		}
		return view;
	}
}
