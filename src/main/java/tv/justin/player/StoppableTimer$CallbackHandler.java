package tv.justin.player;

import android.os.Handler;
import android.os.Message;

class StoppableTimer$CallbackHandler extends Handler {
    StoppableTimer timer;

    long interval;
    private long accumulated;
    private long nextTick;

    /**
     * Fires one onTick per whole interval passed. With interval 1000 and nextTick 0, elapsed 2500
     * fires ticks 0, 1 and 2. The strict > holds tick 3 until more than 3000 have passed.
     */
    private void dispatchElapsed(long elapsed) {
        accumulated += elapsed;
        while (accumulated > nextTick) {
            timer.listener.onTick((nextTick / interval));

            nextTick += interval;
        }
    }

    void postElapsed(long elapsed) {
        // elapsed is boxed into a Long in obj.
        sendMessage(obtainMessage(1, elapsed));
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            dispatchElapsed((Long) message.obj);
        }
    }
}
