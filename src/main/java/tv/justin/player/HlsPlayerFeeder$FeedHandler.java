package tv.justin.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the feeder's HandlerThread. Code 1 feeds one chunk and code 2 stops. Other codes are
 * ignored.
 */
class HlsPlayerFeeder$FeedHandler extends Handler {
    final HlsPlayerFeeder feeder;

    HlsPlayerFeeder$FeedHandler(HlsPlayerFeeder feeder, Looper looper) {
        super(looper);
        this.feeder = feeder;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                feeder.feed();
                break;
            case 2:
                feeder.stop();
                break;
        }
    }
}
