/*
 * Runs the signup dialog. It checks username, passwords, birthdate, email and acceptance of the
 * terms in a fixed order, then sends a SignupCall; on success it logs in with the same credentials
 * through a separate LoginListener. The birthdate comes from a DatePickerFragment tagged
 * "datepicker", opened by touching the birthdate field. The picked millis are kept in
 * birthdateMillis and saved in instance state, and onStart attaches the listener again after
 * re-creation. One progress dialog stays up across both backend calls, and the step that ends the
 * flow dismisses it.
 */
package tv.justin.ui.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.error.BaseError;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.oldbackend.BackendProxy.BackendListener;
import tv.justin.oldbackend.SignupCall;
import tv.justin.ui.JTVDialog;
import tv.justin.ui.html.HtmlActivity;
import tv.justin.util.JLog;

public class SignupFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, BackendProxy.BackendListener, DatePickerFragment.DateListener
{
    /**
     * Zero means no date picked, which validation treats as missing.
     */
    private long birthdateMillis;
    private EditText birthdateField;
    private EditText confirmPasswordField;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Holds the credentials between the signup request and the login that follows; set only after
     * every check passes.
     */
    private String pendingPassword;
    private String pendingUsername;
    /**
     * Package-private so LoginListener can dismiss it; null until a request has been sent.
     */
    JTVDialog progressDialog;
    private EditText usernameField;
    private TextView linkText;
    private CheckBox termsCheckBox;

    public SignupFragment()
    {
    }

    /**
     * Each failed check shows a message, moves focus to the matching field where there is one, and
     * returns. The order of the checks decides which message appears when several fields are
     * wrong.
     */
    private void submitSignup()
    {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        String email = emailField.getText().toString();
        if (username.length() == 0)
        {
            JTVDialog.newInstance(R.string.signup_username_missing).show(getFragmentManager(), null);
            usernameField.requestFocus();
            return;
        }
        if (password.isEmpty())
        {
            JTVDialog.newInstance(R.string.signup_password1_missing).show(getFragmentManager(), null);
            passwordField.requestFocus();
            return;
        }
        // Passwords need at least 5 characters: "abcd" fails and "abcde" passes.
        if (password.length() < 5)
        {
            JTVDialog.newInstance(R.string.signup_password1_short).show(getFragmentManager(), null);
            passwordField.requestFocus();
            return;
        }
        if (confirmPassword.isEmpty())
        {
            JTVDialog.newInstance(R.string.signup_password2_missing).show(getFragmentManager(), null);
            confirmPasswordField.requestFocus();
            return;
        }
        if (!password.equals(confirmPassword))
        {
            JTVDialog.newInstance(R.string.signup_password2_no_match).show(getFragmentManager(), null);
            confirmPasswordField.requestFocus();
            return;
        }
        if (birthdateMillis == 0L)
        {
            JTVDialog.newInstance(R.string.signup_birthdate_missing).show(getFragmentManager(), null);
            birthdateField.requestFocus();
            return;
        }
        // the user must be at least about 13 years old
        if (birthdateMillis + 410227200000L > System.currentTimeMillis())
        {
            // 410227200000 ms is 4748 days, about 13 years of 365.25 days. A birthdate 4000 days
            // ago plus that span lands in the future, so the signup is refused.
            JTVDialog.newInstance(R.string.signup_birthdate_young).show(getFragmentManager(), null);
            return;
        }
        if (email.isEmpty())
        {
            JTVDialog.newInstance(R.string.signup_email_missing).show(getFragmentManager(), null);
            emailField.requestFocus();
            return;
        }
        if (!termsCheckBox.isChecked())
        {
            // The message names both documents by their titles.
            String s = getString(R.string.signup_terms_not_accepted,
                getString(R.string.tos_title), getString(R.string.privacy_title));
            JTVDialog.newInstance(s).show(getFragmentManager(), null);
            termsCheckBox.requestFocus();
            return;
        }
        // Kept now because the login that follows needs them after the signup response.
        pendingUsername = username;
        pendingPassword = password;
        // The birthdate is sent as the field text formatted by onDateSelected, not as millis.
        SignupCall call = new SignupCall(username, password, email, birthdateField.getText().toString());
        progressDialog = JTVDialog.newInstance(1, getString(R.string.signup_signing_up), false);
        progressDialog.show(getFragmentManager(), "signup_progress");
        BackendProxy.getInstance().execute(call, this);
    }

    /**
     * Position 1 opens the terms page and 2 the privacy page; any other value does nothing.
     */
    void openHtmlPage(int position)
    {
        Intent intent = null;
        switch (position)
        {
            case 1:
                intent = HtmlActivity.createIntent(getActivity(), "terms.html", R.string.tos_title);
                break;
            case 2:
                intent = HtmlActivity.createIntent(getActivity(), "privacy.html", R.string.privacy_title);
                break;
        }
        if (intent != null)
        {
            startActivity(intent);
        }
    }

    @Override
    public void onDateSelected(long millis, int year, int month, int day)
    {
        birthdateMillis = millis;
        // The picker's month is zero-based, so it is shifted by one and zero-padded: month 0
        // becomes 01 and day 5 becomes 05.
        String s = String.format("%d-%02d-%02d", year, month + 1, day);
        birthdateField.setText(s);
    }

    @Override
    public void onResponse(Object call, Object response)
    {
        handleSignupResult(call, (SignupCall.SignupResult) response);
    }

    public void handleSignupResult(Object call, SignupCall.SignupResult result)
    {
        // A successful signup leaves the progress dialog up until LoginListener finishes.
        if (result.success)
        {
            LoginCall loginCall = new LoginCall(pendingUsername, pendingPassword);
            BackendProxy.getInstance().execute(loginCall, new LoginListener(this));
        }
        else
        {
            progressDialog.dismiss();
            // A failure shows the message carried in the result.
            JTVDialog.newInstance(result.message).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onError(Object call, BaseError error)
    {
        // A backend error shows a generic message and leaves the pending credentials as they were.
        progressDialog.dismiss();
        JTVDialog.newInstance(getString(R.string.signup_error_unknown)).show(getFragmentManager(), null);
    }

    @Override
    public void onClick(View v)
    {
        // Only the positive button is wired to this method, in onResume.
        JLog.logObject(this, v.getId());
        submitSignup();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.signup_fragment, null);
        if (savedInstanceState != null)
        {
            // Restores the picked birthdate millis saved by onSaveInstanceState.
            birthdateMillis = savedInstanceState.getLong("birthdate");
        }
        usernameField = (EditText)root.findViewById(R.id.txt_username);
        passwordField = (EditText)root.findViewById(R.id.txt_password1);
        confirmPasswordField = (EditText)root.findViewById(R.id.txt_password2);
        birthdateField = (EditText)root.findViewById(R.id.txt_birthdate);
        // Touching the field opens the picker; see onTouch.
        birthdateField.setOnTouchListener(this);
        emailField = (EditText)root.findViewById(R.id.txt_email);
        // The editor action on the email field submits the form.
        emailField.setOnEditorActionListener(this);
        termsCheckBox = (CheckBox)root.findViewById(R.id.chk_terms);
        linkText = (TextView)root.findViewById(R.id.txt_terms);
        String termsLabel = getString(R.string.tos_title);
        String privacyLabel = getString(R.string.privacy_title);
        String termsPartial = getString(R.string.signup_terms, termsLabel, privacyLabel);
        // Each label is searched for inside the formatted sentence so only the two titles become
        // links; the positions 1 and 2 given to the spans match the cases in openHtmlPage.
        int termsIndex = termsPartial.indexOf(termsLabel);
        int privacyIndex = termsPartial.indexOf(privacyLabel);
        SpannableString termsFull = new SpannableString(termsPartial);
        // Both labels must appear in the text, or setSpan throws on index -1.
        termsFull.setSpan(new ActionSpan(this, 1), termsIndex, termsIndex + termsLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsFull.setSpan(new ActionSpan(this, 2), privacyIndex, privacyIndex + privacyLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setText(termsFull);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.signup_title);
        builder.setView(root);
        // Null listeners here: onResume takes over the positive button so failed checks keep the
        // dialog open, while cancel just dismisses.
        builder.setPositiveButton(R.string.signup_button, null);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Any editor action on the email field submits, and returning true consumes it.
        submitSignup();
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        android.app.AlertDialog dialog = (android.app.AlertDialog)getDialog();
        // The buttons exist only once the dialog is shown, hence this is done in onResume.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the millis are saved; onCreateDialog reads them back.
        outState.putLong("birthdate", birthdateMillis);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FragmentManager fm = getFragmentManager();
        // A picker restored after re-creation has lost its plain-field listener; attaching it here
        // lets the picked date reach this fragment.
        Fragment frag = fm.findFragmentByTag("datepicker");
        if (frag instanceof DatePickerFragment)
        {
            DatePickerFragment dpf = (DatePickerFragment)frag;
            dpf.setDateListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Picking only on down, and only with no picker showing, stops repeated touches from
        // stacking dialogs.
        if ((event.getAction() != MotionEvent.ACTION_DOWN) || (getFragmentManager().findFragmentByTag("datepicker") != null))
        {
            // Returning false on every path lets the EditText still handle the touch itself.
            return false;
        }
        else
        {
            // Passing the current millis opens the picker on the last picked date, or on today
            // when it is zero.
            DatePickerFragment dpf = new DatePickerFragment(birthdateMillis);
            dpf.setDateListener(this);
            dpf.show(getFragmentManager(), "datepicker");
            return false;
        }
    }

    /**
     * The position picks which page openHtmlPage opens.
     */
    static class ActionSpan extends ClickableSpan
    {
        final SignupFragment fragment;
        private int position;

        public ActionSpan(SignupFragment fragment, int position)
        {
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            fragment.openHtmlPage(position);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setUnderlineText(false);
        }
    }

    /**
     * A separate listener for the login that follows, because the fragment's own onResponse casts
     * every response to SignupResult.
     */
    static class LoginListener implements BackendProxy.BackendListener {

        final SignupFragment fragment;

        LoginListener(SignupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onResponse(Object call, Object response) {
            handleLoginResponse(call, (LoginResponse) response);
        }

        public void handleLoginResponse(Object call, LoginResponse response) {
            // Dismisses the progress dialog shown since submitSignup, whether the login worked or
            // not.
            fragment.progressDialog.dismiss();
            if (response == null) {
                // The account exists but logging in failed: the login error is shown and the dialog closes.
                JTVDialog.newInstance(R.string.login_error).show(fragment.getFragmentManager(), null);
                fragment.dismiss();
                return;
            }
            // Stores the login, shows a toast with the new username, then closes the dialog.
            AccountManager.getInstance().login(response);
            String message = fragment.getString(R.string.signed_up_as, response.getUserName());
            Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
            fragment.dismiss();
        }

        @Override
        public void onError(Object call, BaseError error) {
            handleLoginResponse(call, null);
        }
    }
}
