/*
 * Counts running time in fixed intervals and reports tick numbers to a TimeListener. TimerHandler
 * measures elapsed uptime between start, stop and each scheduled tick, and posts it to
 * CallbackHandler. CallbackHandler adds it up and fires onTick once for each interval boundary
 * passed. Both handlers are built with the constructing thread's looper, so all their state is
 * used on that thread. Stopping keeps the running total, so tick numbers continue after a restart.
 */
package tv.justin.player;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Shared state that both timer handlers read. Built on a thread with a Looper; while started,
 * the listener hears one onTick per interval of running time, on that thread.
 */
public class StoppableTimer {
    CallbackHandler callbackHandler;
    TimeListener listener;
    private final TimerHandler timerHandler;

    public StoppableTimer(TimeListener listener, long interval) {
        this.listener = listener;
        callbackHandler = new CallbackHandler();
        callbackHandler.timer = this;
        callbackHandler.interval = interval;
        timerHandler = new TimerHandler();
        timerHandler.timer = this;
        timerHandler.interval = interval;
    }

    public void start() {
        timerHandler.sendEmptyMessage(1);
    }

    public void stop() {
        timerHandler.sendEmptyMessage(2);
    }

    static class CallbackHandler extends Handler {
        StoppableTimer timer;

        long interval;
        private long accumulated;
        private long nextTick;

        private void dispatchElapsed(long elapsed) {
            accumulated += elapsed;
            // The comparison is strict. With interval 1000, the first report above 0 fires
            // onTick(0) and sets nextTick to 1000. Reaching a total of 2500 then fires onTick(1)
            // and onTick(2), and a total of exactly 3000 does not yet fire onTick(3).
            while (accumulated > nextTick) {
                timer.listener.onTick(nextTick / interval);

                nextTick += interval;
            }
        }

        void postElapsed(long elapsed) {
            // The elapsed time is boxed as a Long in obj, and handleMessage unboxes it.
            sendMessage(obtainMessage(1, elapsed));
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                dispatchElapsed((Long) message.obj);
            }
        }
    }

    public interface TimeListener {
        void onTick(long tickCount);
    }

    static class TimerHandler extends Handler {
        StoppableTimer timer;

        long interval;
        private boolean running;
        private long lastTime;

        private void start() {
            // A start while already running first flushes the elapsed time, so resetting nothing
            // loses time. When not running, lastTime is set to now, so time spent stopped is not
            // counted.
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
            if (running) {
                reportElapsed();
                scheduleTick();
            }
        }

        private void scheduleTick() {
            running = true;
            // At most one tick message is pending, so repeated start calls do not multiply the
            // tick rate.
            if (!hasMessages(3)) {
                sendEmptyMessageDelayed(3, interval);
            }
        }

        private void reportElapsed() {
            // Uptime is used, so time the device spends in deep sleep is not counted as running
            // time.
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
}
