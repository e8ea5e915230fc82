/*
 * Collects a username and password in an AlertDialog, sends them as a LoginCall through the
 * BackendProxy, and reports the outcome to the hosting PlayerActivity. Input arrives in three
 * ways: the positive button, the negative button, and the keyboard send action on the password
 * field. All three lead to onClick(DialogInterface,int) or attemptLogin. onResume rebinds the
 * dialog's buttons to this View.OnClickListener, so a button press does not close the dialog by
 * itself. A separate progress dialog tagged login_progress is shown while the call runs, and
 * onResponse finds it by that tag and dismisses it.
 */
package tv.justin.player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.justin.JTVApplication;
import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.error.BaseError;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.ui.JTVDialog;
import tv.justin.util.JLog;

/**
 * Login dialog for the player. It stays open on empty or rejected input, and it resolves the
 * PlayerActivity's chat login on the way out.
 */
public class PlayerLoginFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, TextView.OnEditorActionListener, BackendProxy.BackendListener<LoginResponse> {

	private EditText passwordInput;

	private EditText usernameInput;

	/**
	 * Looked up in onResume, and compared by identity in onClick(View) to route a tap.
	 */
	private View positiveButton;

	private View negativeButton;
	
	/**
	 * Set only after both fields pass the empty checks, so the success toast names the user whose
	 * request was sent.
	 */
	private String lastUsername, lastPassword;

	/**
	 * Checks the username first, then the password, and shows a message dialog for the first empty
	 * one without sending anything; for example, an empty username with a filled password reports
	 * only the missing user.
	 */
	private void attemptLogin() {
		JLog.logObject(this);

		String username = usernameInput.getText().toString();
		if (TextUtils.isEmpty(username)) {
			JTVDialog.newInstance(R.string.login_missing_user).show(getFragmentManager(), null);
		} else {
			String password = passwordInput.getText().toString();

			if (TextUtils.isEmpty(password)) {
				JTVDialog.newInstance(R.string.login_missing_password).show(getFragmentManager(), null);
			} else {
				lastUsername = username;
				lastPassword = password;
				LoginCall call = new LoginCall(username, password);
				// The tag must match the lookup in onResponse, which dismisses this
				// dialog.
				JTVDialog.newInstance(1, getString(R.string.login_logging_in), false).show(getFragmentManager(), "login_progress");
				// The result comes back through onResponse or onError, with this fragment as the
				// listener.
				BackendProxy.getInstance().execute(call, this);
			}

		}
	}

	/**
	 * Dismisses the progress dialog on every outcome, then counts a response as success only if it
	 * has a non-null token; a null response, as passed from onError, shows the error dialog and
	 * leaves the login dialog open for another try.
	 */
	@Override
	public void onResponse(Object caller, LoginResponse loginResponse) {
		JLog.logObject(this, loginResponse != null);
		DialogFragment progressFragment = (DialogFragment) getFragmentManager().findFragmentByTag("login_progress");
		// findFragmentByTag returns null when no progress dialog with that tag is present.
		if (progressFragment != null)
			progressFragment.dismiss();
		
		if (loginResponse != null && loginResponse.getToken() != null) {
			AccountManager.getInstance().login(loginResponse);
			dismiss();
			Toast.makeText(JTVApplication.getInstance(), getString(R.string.logged_in_as, lastUsername), Toast.LENGTH_SHORT).show();
			// The cast assumes the host activity is a PlayerActivity; true reports a successful
			// chat login.
			PlayerActivity activity = (PlayerActivity) getActivity();
			activity.resolveChatLogin(true);
		} else {
			JTVDialog.newInstance(R.string.login_error).show(getFragmentManager(), null);
		}
	}

	/**
	 * Sends every backend error down the same failure path as a missing token, so the error
	 * details are not shown.
	 */
	@Override
	public void onError(Object caller, BaseError error) {
		onResponse(caller, null);
	}

	/**
	 * Cancelling, for example with the back key, reports a failed chat login, the same as the
	 * negative button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((PlayerActivity)getActivity()).resolveChatLogin(false);
	}
	
	/**
	 * The positive button tries to log in and leaves dismissal to onResponse; the negative button
	 * reports failure and closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case Dialog.BUTTON_POSITIVE:
				attemptLogin();
				break;
			case Dialog.BUTTON_NEGATIVE:
				((PlayerActivity)getActivity()).resolveChatLogin(false);
				dismiss();
				break;
		}
	}

	/**
	 * Receives taps once onResume has rebound the buttons, and forwards them to the
	 * DialogInterface handler with the current dialog.
	 */
	@Override
	public void onClick(View view) {
		JLog.logObject(this, view.getId());
		if (view == positiveButton) {
			onClick(getDialog(), Dialog.BUTTON_POSITIVE);
		} else if (view == negativeButton) {
			onClick(getDialog(), Dialog.BUTTON_NEGATIVE);
		}
	}

	/**
	 * Keeps references to both fields for attemptLogin; the button listeners set here are replaced
	 * in onResume.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.player_login_fragment, null);
		usernameInput = (EditText) view.findViewById(R.id.txt_username);
		passwordInput = (EditText) view.findViewById(R.id.txt_password);
		// Lets the keyboard's send action submit the form.
		passwordInput.setOnEditorActionListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.player_login_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.login_login_button, this);
		builder.setNegativeButton(R.string.cancel, this);

		return builder.create();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		JLog.logObject(this, actionId);

		if (actionId == EditorInfo.IME_ACTION_SEND) {
			attemptLogin();
		}

		// Returns false even after handling send, so the event is not reported as consumed.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Replace the default button handling so the dialog stays open on failed input
		AlertDialog alertDialog = (AlertDialog) getDialog();
		// AlertDialog buttons exist only once the dialog is shown, so this lookup has to wait
		// until onResume.
		positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);

		negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(this);
	}
}
