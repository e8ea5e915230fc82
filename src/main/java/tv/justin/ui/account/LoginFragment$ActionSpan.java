package tv.justin.ui.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The signup link in the login dialog.
 */
class LoginFragment$ActionSpan extends ClickableSpan
{
    final LoginFragment fragment;

    LoginFragment$ActionSpan(LoginFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // Closes the dialog, opens signup in a browser, then finishes the host activity.
        fragment.dismiss();
        Intent intent = LoginFragment.createSignupIntent();
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // Keeps the link colour from super, but draws bold with no underline.
        super.updateDrawState(ds);
        ds.setTypeface(Typeface.DEFAULT_BOLD);
        ds.setUnderlineText(false);
    }
}
