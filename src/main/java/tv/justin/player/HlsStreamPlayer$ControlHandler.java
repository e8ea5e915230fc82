package tv.justin.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Codes are 1 prepare, 2 play, 3 pause, 4 release. A single thread executes them strictly in send
 * order.
 */
class HlsStreamPlayer$ControlHandler extends Handler {
    final HlsStreamPlayer player;

    HlsStreamPlayer$ControlHandler(HlsStreamPlayer player, Looper looper) {
        super(looper);
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                player.prepare();
                break;
            case 2:
                player.startPlayback();
                break;
            case 3:
                player.pausePlayback();
                break;
            case 4:
                player.releasePlayer();
                break;
        }
    }
}
