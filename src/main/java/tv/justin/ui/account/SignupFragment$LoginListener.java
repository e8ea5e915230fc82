package tv.justin.ui.account;

import android.widget.Toast;

import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.error.BaseError;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.ui.JTVDialog;

/**
 * Handles the automatic login after signup, on behalf of the signup dialog.
 */
class SignupFragment$LoginListener implements BackendProxy.BackendListener {

    final SignupFragment fragment;

    SignupFragment$LoginListener(SignupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object call, Object response) {
        handleLoginResponse(call, (LoginResponse) response);
    }

    public void handleLoginResponse(Object call, LoginResponse response) {
        // Dismisses the progress dialog that submitSignup opened and handleSignupResult kept open.
        fragment.progressDialog.dismiss();
        if (response == null) {
            // The account exists but logging in failed: the login error is shown and the dialog closes.
            JTVDialog.newInstance(2131361825).show(fragment.getFragmentManager(), null);
            fragment.dismiss();
            return;
        }
        AccountManager.getInstance().login(response);
        String message = fragment.getString(2131361850, response.getUserName());
        Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
        // The signup dialog closes only after the account is stored and the toast shown.
        fragment.dismiss();
    }

    @Override
    public void onError(Object call, BaseError error) {
        handleLoginResponse(call, null);
    }
}
