/*
 * Drives native playback of one HLS channel stream onto a surface. Control steps (prepare, play,
 * pause, release) are posted to a private control thread and run there in order. Because the
 * constructor queues prepare first, later play, pause and release always run after setup. Prepare
 * creates a direct ring buffer wrapped by a MediaProducer, an OMX engine and player that read from
 * that producer, and an HlsPlayerFeeder that fills the buffer. Native callbacks are reposted to
 * the main looper through CallbackHandler before they reach the listener. After release, any later
 * control step or callback throws IllegalStateException.
 */
package tv.justin.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

import tv.justin.hls.HlsChannelStream;
import tv.justin.jni.MediaProducer;
import tv.justin.jni.OmxEngine;
import tv.justin.jni.OmxPlayer;
import tv.justin.util.JLog;

public class HlsStreamPlayer implements OmxPlayer.OmxPlayerListener {
    private static final String TAG = HlsStreamPlayer.class.getSimpleName();

    private static final String sourceNullMessage = TAG + ": Source must not be null.";
    private static final String surfaceNullMessage = TAG + ": Surface must not be null.";
    private static final String destroyedMessage = TAG + ": Player is already destroyed.";

    private final HlsChannelStream channelStream;
    private final Surface surface;
    private MediaProducer producer;
    private OmxEngine engine;
    private OmxPlayer omxPlayer;
    private HlsPlayerFeeder feeder;

    private Handler controlHandler;
    private Handler callbackHandler;

    /**
     * Set at the end of releasePlayer on the control thread. It is checked by every control step
     * and every native callback.
     */
    private boolean destroyed;

    HlsPlayer.PlayerListener listener;

    public HlsStreamPlayer(HlsChannelStream channelStream, Surface surface) {
        JLog.logObject(this);

        this.channelStream = channelStream;
        this.surface = surface;
        checkArguments();

        initHandlers();

        controlHandler.sendEmptyMessage(1);
    }

    private void checkArguments() {
        if (channelStream == null) {
            throw new NullPointerException(sourceNullMessage);
        }

        if (surface == null) {
            throw new NullPointerException(surfaceNullMessage);
        }
    }

    private void initHandlers() {
        HandlerThread thread = new HandlerThread(ControlHandler.class.getSimpleName());
        thread.start();

        controlHandler = new ControlHandler(this, thread.getLooper());
        callbackHandler = new CallbackHandler(this, Looper.getMainLooper());
    }

    final void prepare() {
        JLog.logObject(this);

        initProducer();

        initEngine();

        // The feeder is created last, after the producer it writes into exists. Its thread starts
        // now, but feeding begins only with the first requestFeed from startPlayback.
        feeder = new HlsPlayerFeeder(channelStream, producer);
    }

    private void initProducer() {
        // Sized to RING_SIZE so the feeder's modulo arithmetic matches the buffer's capacity
        // exactly.
        ByteBuffer buffer = ByteBuffer.allocateDirect(HlsPlayerFeeder.RING_SIZE);
        producer = new MediaProducer(buffer);
        producer.create();
    }

    private void initEngine() {
        engine = new OmxEngine();
        engine.create();

        // The player is built on the already created engine and reads its media from the producer
        // made in initProducer.
        omxPlayer = engine.createPlayer(producer, surface);
        omxPlayer.setListener(this);
    }

    final void startPlayback() {
        JLog.logObject(this);

        checkNotDestroyed();

        omxPlayer.play();
        // Every play kicks the feeder, and the feeder's pending-message check keeps this from
        // queuing duplicate feeds.
        feeder.requestFeed();
    }

    final void pausePlayback() {
        JLog.logObject(this);

        checkNotDestroyed();

        // Only the OMX player is paused. The feeder keeps looping and fills the ring until no
        // space is left, then polls.
        omxPlayer.pause();
    }

    final void releasePlayer() {
        JLog.logObject(this);

        checkNotDestroyed();

        // The native player and engine are destroyed here. The feeder's stop is queued on its own
        // thread, where it destroys the producer.
        omxPlayer.destroy();
        engine.destroy();

        feeder.requestStop();

        destroyed = true;
    }

    private void checkNotDestroyed() {
        if (destroyed) {
            throw new IllegalStateException(destroyedMessage);
        }
    }

    @Override
    public void onCompleted() {
        JLog.logObject(this);

        checkNotDestroyed();

        // Completion reaches the listener as onCompleted. It is followed by onError if the feeder
        // ended on a stream failure.
        callbackHandler.sendEmptyMessage(1);

        Throwable error = feeder.getError();
        if (error != null) {
            // Code 3 carries the stored Throwable in obj. Because it is sent after code 1, the
            // listener hears completion before the error.
            Message message = callbackHandler.obtainMessage(3, error);
            callbackHandler.sendMessage(message);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        JLog.logObject(this);

        checkNotDestroyed();

        // Width and height travel in arg1 and arg2 of a code-2 message to the main looper.
        Message message = callbackHandler.obtainMessage(2, width, height);
        callbackHandler.sendMessage(message);
    }

    /**
     * Stored directly and read on the main looper when each message is delivered, so it can be set
     * after construction.
     */
    public void setListener(HlsPlayer.PlayerListener listener) {
        JLog.logObject(this, listener);

        this.listener = listener;
    }

    public void play() {
        JLog.logObject(this);

        // Posted rather than run, so it always runs after prepare, which the constructor queued
        // first.
        controlHandler.sendEmptyMessage(2);
    }

    public void pause() {
        JLog.logObject(this);

        controlHandler.sendEmptyMessage(3);
    }

    public void release() {
        JLog.logObject(this);

        controlHandler.sendEmptyMessage(4);
    }

    /**
     * Runs on the main looper. Code 1 is completion, code 2 is a size in arg1/arg2, and code 3 is an error
     * in obj. The listener is read at delivery, so an event is dropped if the listener is null then.
     */
    static class CallbackHandler extends Handler {
        final HlsStreamPlayer player;

        CallbackHandler(HlsStreamPlayer player, Looper looper) {
            super(looper);
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {
            JLog.logObject(this, msg.what);
            switch (msg.what) {
                case 1:
                    if (player.listener != null) {
                        player.listener.onCompleted();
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

    /**
     * Runs on the control thread. Code 1 prepares, 2 plays, 3 pauses and 4 releases, each in
     * arrival order.
     */
    static class ControlHandler extends Handler {
        final HlsStreamPlayer player;

        ControlHandler(HlsStreamPlayer player, Looper looper) {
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
}
