package tv.justin.ui.account;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable label in the signup terms text. position picks the page to open.
 */
class SignupFragment$ActionSpan extends ClickableSpan
{
    final SignupFragment fragment;
    private int position;

    public SignupFragment$ActionSpan(SignupFragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        // Routes to openHtmlPage: 1 for terms, 2 for privacy.
        fragment.openHtmlPage(position);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // Keeps the link colour but draws bold with no underline.
        super.updateDrawState(ds);
        ds.setTypeface(Typeface.DEFAULT_BOLD);
        ds.setUnderlineText(false);
    }
}
