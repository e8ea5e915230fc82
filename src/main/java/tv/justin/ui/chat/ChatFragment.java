/*
 * Chat panel shown inside PlayerActivity. It takes the Irc connection from the activity when
 * attached and lists the history through a ChatAdapter built over that connection. When the editor
 * action fires, non-empty input is sent and tracked along with the activity's current broadcast.
 * It works only when attached to a PlayerActivity, because both onAttach and the tracking cast the
 * activity to that type.
 */
package tv.justin.ui.chat;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import tv.justin.R;
import tv.justin.irc.ChatAdapter;
import tv.justin.irc.Irc;
import tv.justin.player.ui.PlayerActivity;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.util.JLog;

public class ChatFragment extends Fragment
		implements OnTouchListener, OnEditorActionListener {
	private ListView listView;
	private EditText editText;
	private Irc irc;

	private void trackMessageSent() {
		PlayerActivity activity = (PlayerActivity) getActivity();
		MixpanelTrack.getInstance().trackChatMessage(activity.getBroadcast());
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// irc must be set before onCreateView, which builds the history adapter from it.
		irc = ((PlayerActivity)activity).getIrc();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		JLog.logObject(this);
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		JLog.logObject(this);
		View view = inflater.inflate(R.layout.chat_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.chat_history);
		listView.setAdapter(new ChatAdapter(irc));
		editText = (EditText) view.findViewById(R.id.chat_input);
		editText.setOnEditorActionListener(this);
		view.setOnTouchListener(this);
		return view;
	}

	/**
	 * Empty input is ignored. Returning false leaves the action to its default handling even after
	 * a message is sent.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String msg = v.getText().toString();
		if (msg.length() != 0) {
			irc.sendMessage(msg);
			// Clears the input only after a send, so text stays if nothing was sent.
			v.setText(null);
			trackMessageSent();
		}
		return false;
	}

	/**
	 * Consumes every touch that reaches the root view, so it is not handed on to parent views.
	 */
	@Override public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
