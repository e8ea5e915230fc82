package tv.justin.player;

/**
 * Shared state that both timer handlers read. Built on a thread with a Looper; while started,
 * the listener hears one onTick per interval of running time, on that thread.
 */
public class StoppableTimer {
    StoppableTimer$CallbackHandler callbackHandler;
    StoppableTimer$TimeListener listener;
    private final StoppableTimer$TimerHandler timerHandler;

    public StoppableTimer(StoppableTimer$TimeListener listener, long interval) {
        this.listener = listener;
        callbackHandler = new StoppableTimer$CallbackHandler();
        callbackHandler.timer = this;
        callbackHandler.interval = interval;
        timerHandler = new StoppableTimer$TimerHandler();
        timerHandler.timer = this;
        timerHandler.interval = interval;
    }

    public void start() {
        timerHandler.sendEmptyMessage(1);
    }

    public void stop() {
        timerHandler.sendEmptyMessage(2);
    }
}
