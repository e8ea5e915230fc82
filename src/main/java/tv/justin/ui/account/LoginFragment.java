/*
 * Runs the login dialog. It takes a username and password, checks that both are non-empty, shows a
 * progress dialog tagged "login_progress" and sends a LoginCall through BackendProxy with itself
 * as listener. The response handler finds that progress dialog by tag and dismisses it. It then
 * either passes the result to AccountManager, closes and shows a toast, or shows a login error.
 * Backend errors take the failure path. In onResume the login and forgot-password buttons get view
 * click listeners in place of the dialog's default handler, which would close the dialog on every
 * tap.
 */
package tv.justin.ui.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import tv.justin.oldbackend.BackendProxy.BackendListener;
import tv.justin.ui.JTVDialog;
import tv.justin.util.JLog;

public class LoginFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, TextView.OnEditorActionListener, BackendProxy.BackendListener {

    /**
     * Taken from the shown dialog in onResume; null until then.
     */
    private View positiveButton, neutralButton;
    private EditText usernameField, passwordField;

    public LoginFragment() {
    }

    /**
     * The username goes into the arguments so the prefilled field survives re-creation.
     */
    public LoginFragment(String username) {
        Bundle args = new Bundle();
        args.putString("username", username);
        this.setArguments(args);
    }

    /**
     * Builds a browser VIEW intent for the signup page; ActionSpan uses it as well.
     */
    public static Intent createSignupIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://www.video-portal.example/user/signup_mobile");
        intent.setData(uri);

        return intent;
    }

    private void bindViews(View root) {
        usernameField = (EditText)root.findViewById(R.id.txt_username);
        // With the no-arg constructor there are no arguments, so the field starts empty.
        if (this.getArguments() != null) {
            String username = this.getArguments().getString("username");
            usernameField.setText(username);
        }
        passwordField = (EditText)root.findViewById(R.id.txt_password);
        // Lets the keyboard's send action on the password field submit the form; see
        // onEditorAction.
        passwordField.setOnEditorActionListener(this);
    }

    /**
     * Checks stop at the first empty field and show a message, so an incomplete form never reaches
     * the backend.
     */
    private void submitLogin() {
        JLog.logObject(this);
        String username = usernameField.getText().toString();
        if (TextUtils.isEmpty(username)) {
            JTVDialog.newInstance(R.string.login_missing_user).show(getFragmentManager(), null);
            return;
        }
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            JTVDialog.newInstance(R.string.login_missing_password).show(getFragmentManager(), null);
            return;
        }
        LoginCall call = new LoginCall(username, password);
        JTVDialog progress = JTVDialog.newInstance(1, getString(R.string.login_logging_in), false);
        // The tag is how handleLoginResponse finds this dialog again to dismiss it.
        progress.show(getFragmentManager(), "login_progress");

        BackendProxy.getInstance().execute(call, this);
    }

    private void setupSignupLink(View root) {
        TextView signupText = (TextView)root.findViewById(R.id.txt_signup);
        String signupLabel = getString(R.string.login_signup_action_text);
        String signupPartial = getString(R.string.login_signup_text, signupLabel);
        // The label is searched for inside the formatted sentence so only that phrase becomes
        // clickable. If the text were "No account? Sign up" with the label "Sign up", the span
        // would cover indices 12 to 19.
        int signupIndex = signupPartial.indexOf(signupLabel);
        SpannableString signupFull = new SpannableString(signupPartial);
        signupFull.setSpan(new ActionSpan(this), signupIndex, signupIndex + signupLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        signupText.setText(signupFull);
        // The ClickableSpan receives taps only with LinkMovementMethod set.
        signupText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private AlertDialog createDialog(View root) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login_title);
        builder.setView(root);
        // Login and forgot-password are taken over again in onResume; cancel keeps the builder's
        // default dismissal.
        builder.setPositiveButton(R.string.login_login_button, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setNeutralButton(R.string.login_forgotpw_button, this);

        return builder.create();
    }

    @Override
    public void onResponse(Object call, Object response) {
        handleLoginResponse(call, (LoginResponse) response);
    }

    public void handleLoginResponse(Object call, LoginResponse response) {
        // A null response, as onError passes, and a response without a token both count as
        // failure.
        String token = response != null ? response.getToken() : null;
        JLog.logObject(this, token != null);
        // Found by tag rather than kept in a field; a null result is tolerated.
        DialogFragment progress = (DialogFragment)getFragmentManager().findFragmentByTag("login_progress");
        if (progress != null) {
            progress.dismiss();
        }
        if (token != null) {
            // AccountManager takes the whole response before the dialog closes and the toast names
            // the user.
            AccountManager.getInstance().login(response);
            dismiss();
            Toast.makeText(JTVApplication.getInstance(), getString(R.string.logged_in_as, response.getUserName()), Toast.LENGTH_SHORT).show();
        } else {
            JTVDialog.newInstance(R.string.login_error).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onError(Object call, BaseError error) {
        handleLoginResponse(call, null);
    }

    /* DialogInterface.OnClickListener */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive and neutral buttons act; the neutral one opens the password reset page
        // in a browser.
        switch (which) {
            case Dialog.BUTTON_NEUTRAL:
                // resetting password
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("http://www.video-portal.example/user/reset_password");
                intent.setData(uri);
                startActivity(intent);
                break;
            case Dialog.BUTTON_POSITIVE:
                // logging in
                submitLogin();
                break;
            default:
                break;
        }
    }

    /* OnClickListener */
    @Override
    public void onClick(View view) {
        JLog.logObject(this, view.getId());
        // Matches against the buttons taken in onResume and sends both to the dialog handler, so
        // the two click paths share one piece of logic.
        if (view == positiveButton) {
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        } else if (view == neutralButton) {
            onClick(getDialog(), DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /* DialogFragment */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The instance is kept through activity re-creation, so the object given to BackendProxy
        // as listener is still the one showing the dialog.
        setRetainInstance(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.login_fragment, null);
        bindViews(root);
        setupSignupLink(root);

        return createDialog(root);
    }

    /* OnEditorActionListener */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        JLog.logObject(this, actionId);
        // Only the IME send action submits; returning false either way leaves the framework's
        // default handling of the action in place.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitLogin();
            return false;
        }
        return false;
    }

    /* Fragment */
    @Override
    public void onResume() {
        super.onResume();
        // AlertDialog buttons exist only once the dialog is shown, which is why they are fetched
        // here and not in onCreateDialog.
        AlertDialog dialog = (AlertDialog)getDialog();
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
    }

    /**
     * Static nested span that reaches only the fragment passed in.
     */
    static class ActionSpan extends ClickableSpan
    {
        final LoginFragment fragment;

        ActionSpan(LoginFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            // Closes the dialog, opens the signup page in the browser, then finishes the host
            // activity.
            fragment.dismiss();
            Intent intent = LoginFragment.createSignupIntent();
            fragment.startActivity(intent);
            fragment.getActivity().finish();
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            // Draws the link bold and without the default underline.
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setUnderlineText(false);
        }
    }
}
