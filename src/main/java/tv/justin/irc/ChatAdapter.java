/*
 * Shows the chat entries of an Irc object as list rows, one text row per entry, with the sender's
 * name tinted. The constructor registers the adapter as a listener. On each message it copies the
 * entry count and calls notifyDataSetChanged, so getCount reports the count from the last
 * notification rather than reading it live.
 */
package tv.justin.irc;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tv.justin.JTVApplication;
import tv.justin.R;
import tv.justin.util.JLog;

public class ChatAdapter extends BaseAdapter implements Irc.IrcListener {
  private Irc irc;
  private int count;
  private LayoutInflater inflater;

  /**
   * Hues spread around the colour wheel at 70% saturation and full value; index i maps to hue
   * (i*360)/255 with integer division, so 128 gives 180.
   */
  private static final int[] nickColors = new int[256];

  static {
    for (int i = 0; i < 256; ++i) {
      nickColors[i] = Color.HSVToColor(new float[] { ((i * 360) / 255), .7f, 1f });
    }
  }

  private static int colorFor(String nick) {
    // Masking the hash to its low 8 bits always yields 0 to 255, so a given nick gets the same
    // colour every time.
    return nickColors[nick.hashCode() & 0xFF];
  }

  public ChatAdapter(Irc irc) {
    JLog.logObject(this);

    this.irc = irc;
    this.irc.addListener(this);
    this.count = irc.getEntryCount();
    this.inflater = (LayoutInflater) JTVApplication.getInstance().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    JLog.logObject(this);
    return count;
  }

  @Override
  public Object getItem(int position) {
    return getEntry(position);
  }

  public Irc.IrcEntry getEntry(int position) {
    JLog.logObject(this, position);
    return irc.getEntry(position);
  }

  @Override
  public long getItemId(int position) {
    JLog.logObject(this, position);
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    // Every row is disabled, so chat lines cannot be selected or clicked.
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    JLog.logObject(this, position);

    TextView retval;
    if (convertView != null) {
      retval = (TextView) convertView;
    } else {
      retval = (TextView) inflater.inflate(R.layout.chat_item, parent, false);
    }

    Irc.IrcEntry entry = irc.getEntry(position);
    Spannable span = new SpannableString(String.format("%s: %s", entry.sender, entry.text));
    int color = colorFor(entry.sender);
    // The span covers the sender plus the colon: for sender "bob" it colours characters 0 to 3,
    // which is "bob:".
    span.setSpan(new ForegroundColorSpan(color), 0, entry.sender.length() + 1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    retval.setText(span);
    return retval;
  }

  @Override
  public void onMessage(Irc irc, String nick, String message) {
    JLog.logObject(this);
    count = this.irc.getEntryCount();
    notifyDataSetChanged();
  }

  @Override
  public void onConnectionChanged(Irc irc, boolean isConnected) {
    JLog.logObject(this, isConnected);
  }
}
