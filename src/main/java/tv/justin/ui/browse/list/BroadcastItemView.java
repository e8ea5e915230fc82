/*
 * Shows one broadcast in a list row: a thumbnail plus title, channel and viewer count. setData
 * fills these after onFinishInflate has found the child views. It asks the shared ImageLoader for
 * the thumbnail, tagging the request with the item, so a cached bitmap shows at once and otherwise
 * arrives later in onImageLoaded. A bitmap that arrives while UIBlocker reports the UI blocked is
 * held in pendingBitmap, and the view registers with UIBlocker so onUiBlockChanged can show it and
 * unregister once the block lifts.
 */
package tv.justin.ui.browse.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.justin.R;
import tv.justin.data.BroadcastItem;
import tv.justin.image.ImageLoader;
import tv.justin.ui.UIBlocker;
import tv.justin.util.JLog;

public class BroadcastItemView extends RelativeLayout
		implements ImageLoader.ImageListener, UIBlocker.UIBlockListener {
	/**
	 * The item now bound; onImageLoaded compares its identity with the loader's tag, so a recycled
	 * row ignores bitmaps for items it no longer shows.
	 */
	private BroadcastItem broadcastItem;
	private Bitmap pendingBitmap;

	private ImageView imageView;
	private TextView titleView, userView, viewCountView;
	/**
	 * Requested thumbnail size in pixels, read once from dimension resources and passed with every
	 * load.
	 */
	private int thumbWidth, thumbHeight;

	public BroadcastItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.stream_thumbnail_width);
		thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.stream_thumbnail_height);
	}

	/**
	 * Cross-fades over 250 ms from whatever drawable the ImageView shows now to the new bitmap,
	 * rather than swapping it abruptly.
	 */
	private void setBitmap(Bitmap bitmap) {
		Drawable[] layers = new Drawable[] {
			imageView.getDrawable(),
			new BitmapDrawable(getResources(), bitmap)
		};
		TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
		transitionDrawable.setCrossFadeEnabled(true);
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(250);
	}

	@Override
	public void onImageLoaded(Object tag, Bitmap bitmap) {
		JLog.logObject(this);
		// Identity check, since the view may have been rebound to another item after this request
		// was made.
		if (tag == broadcastItem) {
			if (!UIBlocker.getInstance().isBlocked()) {
				setBitmap(bitmap);
			} else {
				// Keep the bitmap until the UI is unblocked
				pendingBitmap = bitmap;
				UIBlocker.getInstance().addListener(this);
			}
		}
	}

	@Override
	public void onUiBlockChanged(boolean blocked) {
		// Acts only when an unblock finds a bitmap waiting; otherwise the view stays registered
		// across further block changes.
		if (!blocked && pendingBitmap != null) {
			setBitmap(pendingBitmap);
			pendingBitmap = null;
			UIBlocker.getInstance().removeListener(this);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (ImageView) findViewById(R.id.thumbnail);
		titleView = (TextView) findViewById(R.id.txt_title);
		userView = (TextView) findViewById(R.id.txt_channel);
		viewCountView = (TextView) findViewById(R.id.txt_viewers);
	}

	public void setData(BroadcastItem item) {
		JLog.logObject(this);
		// Rebinding the same item does nothing, so a thumbnail already shown or fading in is not
		// reset.
		if (item != broadcastItem) {
			Bitmap bitmap = ImageLoader.getInstance().loadImage(
					item, item.getThumbnailUrl(), thumbWidth, thumbHeight, this);
			// A null result, meaning no bitmap is ready yet, clears the old thumbnail; the new one
			// then comes through onImageLoaded.
			imageView.setImageBitmap(bitmap);
			// When the new thumbnail is not ready and an earlier item was bound, the earlier
			// item's request for this view is withdrawn.
			if (bitmap == null && broadcastItem != null) {
				ImageLoader.getInstance().removeRequest(broadcastItem.getThumbnailUrl(), this);
			}
			titleView.setText(item.getTitle());
			userView.setText(item.getUser());
			int count = item.getViewCount();
			// Only a count of exactly 1 picks the singular string; 0 and 2 both use the plural,
			// and count is passed as the format argument.
			viewCountView.setText(getContext()
					.getString(count == 1 ? R.string.viewer : R.string.viewers, count));
			broadcastItem = item;
			// Discards any bitmap kept for the old item while the UI was blocked, and the
			// registration that waited to show it.
			pendingBitmap = null;
			UIBlocker.getInstance().removeListener(this);
		}
	}
}
