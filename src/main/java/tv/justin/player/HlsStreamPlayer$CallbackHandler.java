package tv.justin.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import tv.justin.util.JLog;

/**
 * Runs on the main looper. Code 1 is ready, code 2 is a size in arg1/arg2, and code 3 is an error
 * in obj. The listener is read at delivery, so an event is dropped if the listener is null then.
 */
class HlsStreamPlayer$CallbackHandler extends Handler {
    final HlsStreamPlayer player;

    HlsStreamPlayer$CallbackHandler(HlsStreamPlayer player, Looper looper) {
        super(looper);
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        JLog.logObject(this, msg.what);
        switch (msg.what) {
            case 1:
                if (player.listener != null) {
                    player.listener.onReady();
                }
                break;
            case 2:
                int width = msg.arg1;
                int height = msg.arg2;
                if (player.listener != null) {
                    player.listener.onSizeChanged(width, height);
                }
                break;
            case 3:
                Throwable error = (Throwable) msg.obj;
                if (player.listener != null) {
                    player.listener.onError(error);
                }
                break;
        }
    }
}
