/*
 * Builds three dialog kinds from one fragment class. The static factories store every setting in
 * the arguments Bundle, and onCreateDialog reads them back to build either an indeterminate
 * progress dialog or an alert. Keeping settings in the arguments lets the framework rebuild the
 * dialog after recreation. Answers from question dialogs flow from onClick to the hosting
 * activity, along with the id given at creation.
 */
package tv.justin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

/**
 * The app's dialogs: a message with OK, a question whose answer goes to the host activity's
 * JTVDialogListener, and a progress spinner.
 */
public class JTVDialog extends DialogFragment implements DialogInterface.OnClickListener {
	public interface JTVDialogListener {
		public void onDialogResult(Object id, boolean result);
	}

	private static JTVDialog create(Serializable id, String message, int messageRes,
			int positiveRes, int negativeRes, boolean progress, boolean cancelable) {
		Bundle args = new Bundle();
		args.putSerializable("id", id);
		args.putString("message", message);
		args.putInt("messageRes", messageRes);
		args.putInt("positiveRes", positiveRes);
		args.putInt("negativeRes", negativeRes);
		args.putBoolean("progress", progress);
		JTVDialog dialog = new JTVDialog();
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	public static JTVDialog newInstance(int messageRes) {
		return create(null, null, messageRes, 0, 0, false, true);
	}

	public static JTVDialog newInstance(String message) {
		return create(null, message, 0, 0, 0, false, true);
	}

	public static JTVDialog newInstance(Serializable id, String message, int positiveRes,
			int negativeRes, boolean cancelable) {
		return create(id, message, 0, positiveRes, negativeRes, false, cancelable);
	}

	public static JTVDialog newInstance(Serializable id, String message, boolean cancelable) {
		return create(id, message, 0, 0, 0, true, cancelable);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int messageRes = args.getInt("messageRes");
		// A nonzero string resource wins over the literal message; the plain-text factories pass
		// 0, so the literal is used.
		String message = messageRes != 0 ? getString(messageRes) : args.getString("message");
		if (args.getBoolean("progress")) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			return dialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
		int positiveRes = args.getInt("positiveRes");
		// Only question dialogs set a positive resource; both their buttons then report through
		// onClick. A plain message's OK has no listener and reports nothing.
		if (positiveRes != 0) {
			builder.setPositiveButton(positiveRes, this);
			builder.setNegativeButton(args.getInt("negativeRes"), this);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An activity that does not implement the listener gets no answer. The result is true only
		// for the positive button, and dismissing without a button reports nothing.
		if (getActivity() instanceof JTVDialogListener) {
			((JTVDialogListener) getActivity()).onDialogResult(getArguments().getSerializable("id"),
					which == DialogInterface.BUTTON_POSITIVE);
		}
	}
}
