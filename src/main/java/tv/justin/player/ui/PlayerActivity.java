/*
 * Hosts a full-screen stream player whose overlay fragments are swapped by a PlayerUIStateHandler.
 * onCreate takes the BroadcastItem from the launch intent or from saved state, keeps the screen on
 * and hides the system bars; fragments then read the broadcast through getBroadcast. The handler
 * calls back onTransition, which removes the exit state's fragment and adds the entry state's
 * fragment in one transaction. Unconsumed touches, reappearing system bars and chat closing feed
 * back into the handler or the soft keyboard, and the handler is active only between onStart or
 * onRestoreInstanceState and onSaveInstanceState or onStop.
 */
package tv.justin.player.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import tv.justin.R;
import tv.justin.data.BroadcastItem;
import tv.justin.irc.Irc;
import tv.justin.tracking.Analytics;
import tv.justin.ui.JTVDialog;
import tv.justin.ui.chat.ChatFragment;
import tv.justin.util.JLog;

public class PlayerActivity extends Activity
        implements View.OnSystemUiVisibilityChangeListener,
        PlayerUIStateHandler.PlayerUiStateListener, JTVDialog.JTVDialogListener {

    /**
     * Tags are used both to add and to look up the control and chat fragments, so showFragment and
     * hideFragment must share these constants.
     */
    private static final String controlTag = PlayerControl.class.getSimpleName();
    private static final String chatTag = ChatFragment.class.getSimpleName();
    private BroadcastItem broadcast;
    private Irc irc;
    private PlayerUIStateHandler uiStateHandler;

    public PlayerActivity() {
        this.uiStateHandler = new PlayerUIStateHandler(this);
    }

    /**
     * The extra key "stream" is the same key onCreate and onSaveInstanceState use, so launch and
     * restore read the broadcast the same way.
     */
    public static Intent createIntent(Context context, BroadcastItem broadcast) {
        JLog.logObject(PlayerActivity.class);
        Intent res = new Intent(context, PlayerActivity.class);
        res.putExtra("stream", broadcast);
        return res;
    }

    /**
     * State 3 opens the login dialog directly through the fragment manager, outside the passed
     * transaction; states 1 and 2 add the control or chat fragment to the transaction; any other
     * code adds nothing.
     */
    private void showFragment(FragmentTransaction transaction, int state) {
        JLog.logObject(this, state);
        switch (state) {
            case 3:
                PlayerLoginFragment dialog = new PlayerLoginFragment();
                dialog.show(getFragmentManager(), null);
                break;
            case 1:
                PlayerControl controlFragment = new PlayerControl();
                transaction.add(R.id.control_fragment, controlFragment, controlTag);
                break;
            case 2:
                ChatFragment chatFragment = new ChatFragment();
                transaction.add(R.id.chat_fragment, chatFragment, chatTag);
                break;
        }
    }

    /**
     * Only states 1 and 2 own a fragment to remove, and the tag lookup relies on the matching
     * showFragment case having run earlier.
     */
    private void hideFragment(FragmentTransaction t, int state) {
        JLog.logObject(this, state);
        switch (state) {
            case 1:
                t.remove(getFragmentManager().findFragmentByTag(controlTag));
                break;
            case 2:
                t.remove(getFragmentManager().findFragmentByTag(chatTag));
                break;
        }
    }

    public BroadcastItem getBroadcast() {
        JLog.logObject(this);
        return broadcast;
    }

    /**
     * Retry on the player error dialog makes the PlayerFragment under tag_player reload its
     * current variant; exit on that dialog, or either answer on the cannot-play dialog, ends the
     * activity.
     */
    @Override
    public void onDialogResult(Object id, boolean result) {
        JLog.logObject(this, id, result);
        if("dialog_player_error".equals(id)) {
            if(result) {
                String tag = getString(R.string.tag_player);
                PlayerFragment pf = (PlayerFragment) getFragmentManager().findFragmentByTag(tag);
                if(pf != null) {
                    pf.reloadVariant();
                }
            } else {
                finish();
            }
        }
        if("dialog_cannot_play".equals(id)) {
            finish();
        }
    }

    /**
     * Exit is handled before entry inside one commit, so going from state 1 to state 2 removes the
     * control fragment and adds chat in a single step.
     */
    @Override
    public void onTransition(final PlayerUIStateHandler.UIStateTransition trans) {
        JLog.logObject(this);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        hideFragment(fragmentTransaction, trans.exitCode);
        showFragment(fragmentTransaction, trans.enterCode);
        fragmentTransaction.commit();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onControlsVisibilityChanged(final boolean show) {
        JLog.logObject(this, show);
        // Showing only brings back the action bar; the system bars return by themselves, and
        // onSystemUiVisibilityChange turns that into showControls.
        if(show) {
            getActionBar().show();
        } else {
            getActionBar().hide();
            // Above Jelly Bean the layout flag is added so content is laid out as if the
            // navigation bar were already hidden.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Opens one chat connection lazily for the broadcast's user and reuses it afterwards;
     * onDestroy disconnects it. It needs broadcast, so it only works after onCreate.
     */
    public Irc getIrc() {
        JLog.logObject(this);
        if(irc == null) {
            irc = new Irc(broadcast.getUser());
            irc.connect();
        }
        return irc;
    }

    public void resolveChatLogin(boolean isLoggedIn) {
        JLog.logObject(this, isLoggedIn);
        uiStateHandler.resolveChatLogin(isLoggedIn);
    }

    public PlayerUIStateHandler getUiStateHandler() {
        JLog.logObject(this);
        return uiStateHandler;
    }

    @Override
    public void onChatClosed() {
        JLog.logObject(this);
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
    }

    /**
     * Children get the event first; only an ACTION_DOWN nobody consumed toggles the controls, so
     * taps on buttons do not. Returning true unconditionally keeps the activity receiving the rest
     * of the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        JLog.logObject(this);
        boolean res = super.dispatchTouchEvent(ev);
        if(!res && ev.getAction() == MotionEvent.ACTION_DOWN) {
            uiStateHandler.toggleControls();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JLog.logObject(this);
        // Read before super.onCreate because fragments restored there call getBroadcast from their
        // onAttach or onCreate.
        if(savedInstanceState == null) {
            broadcast = (BroadcastItem)getIntent().getExtras().getSerializable("stream");
        } else {
            broadcast = (BroadcastItem)savedInstanceState.getSerializable("stream");
        }

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.player_activity);

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.player_root).setOnSystemUiVisibilityChangeListener(this);
        // The activity starts with controls hidden and system bars down.
        onControlsVisibilityChanged(false);
    }

    @Override
    protected void onDestroy() {
        JLog.logObject(this);
        super.onDestroy();
        if(irc != null) irc.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        JLog.logObject(this);
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        JLog.logObject(this);
        super.onRestoreInstanceState(savedInstanceState);
        uiStateHandler.setActive(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        JLog.logObject(this);
        super.onSaveInstanceState(outState);
        // Stored under "stream" for the restore branch of onCreate. The handler is switched off
        // after saving because the platform refuses fragment transactions committed after state is
        // saved.
        outState.putSerializable("stream", broadcast);
        uiStateHandler.setActive(false);
    }

    @Override
    protected void onStart() {
        JLog.logObject(this);
        super.onStart();
        uiStateHandler.setActive(true);
        Analytics.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        JLog.logObject(this);
        super.onStop();
        uiStateHandler.setActive(false);
        Analytics.onActivityStop(this);
        // Leaving the foreground always ends the activity.
        finish();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        JLog.logObject(this, visibility);
        // View.VISIBLE means no hiding flags remain, i.e. the system bars came back, so the
        // controls are shown to match.
        if(visibility == View.VISIBLE) {
            uiStateHandler.showControls();
        }
    }
}
