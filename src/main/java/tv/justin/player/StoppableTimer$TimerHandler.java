package tv.justin.player;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class StoppableTimer$TimerHandler extends Handler {
    StoppableTimer timer;

    long interval;
    private boolean running;
    private long lastTime;

    /**
     * When already running, the elapsed time is flushed instead of resetting lastTime, so no time
     * is lost. scheduleTick will not double-post.
     */
    private void start() {
        if (running) {
            reportElapsed();
        } else {
            lastTime = SystemClock.uptimeMillis();
        }
        scheduleTick();
    }

    /**
     * The final elapsed time of a running timer is flushed before running is cleared, and the
     * pending tick is removed.
     */
    private void stop() {
        if (running) reportElapsed();
        running = false;
        removeMessages(3);
    }

    private void tick() {
        // A tick already in flight after stop is ignored.
        if (running) {
            reportElapsed();
            scheduleTick();
        }
    }

    private void scheduleTick() {
        running = true;
        if (!hasMessages(3)) {
            sendEmptyMessageDelayed(3, interval);
        }
    }

    private void reportElapsed() {
        // uptimeMillis does not advance during deep sleep.
        long currentTime = SystemClock.uptimeMillis();
        long elapsed = currentTime - lastTime;
        lastTime = currentTime;
        timer.callbackHandler.postElapsed(elapsed);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                start();
                break;
            case 2:
                stop();
                break;
            case 3:
                tick();
                break;
        }
    }
}
