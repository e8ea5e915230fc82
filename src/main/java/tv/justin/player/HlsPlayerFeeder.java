/*
 * Pumps bytes from an HLS channel stream into the producer's buffer on its own handler thread,
 * treating that buffer as a ring. Each feed reads at most one chunk at writePos and advances
 * writePos modulo RING_SIZE. It then asks the producer through updateMarker how much space is
 * free, and queues the next feed unless one is already waiting. Feeding therefore loops until stop
 * or end of stream. A read error or a -1 read ends the stream and signals EOF to the producer. The
 * error is kept so other threads can read it through getError.
 */
package tv.justin.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import tv.justin.error.BaseError;
import tv.justin.hls.HlsChannelStream;
import tv.justin.jni.MediaProducer;

public class HlsPlayerFeeder {
    /**
     * This is the largest chunk per read. RING_SIZE is exactly 500 of these chunks.
     */
    static final short BUFFER_LENGTH = 1880;
    static final int RING_SIZE = 940000;
    private final MediaProducer producer;
    private final HlsChannelStream stream;
    private int writePos;
    /**
     * Free space as last reported by producer.updateMarker. While it is zero, readChunk reads
     * nothing and prefetch asks the producer again.
     */
    private int available;
    private boolean stopped;
    private boolean endOfStream;
    /**
     * Volatile because it is written on the feeder thread but read through getError from other
     * threads.
     */
    private volatile Throwable error;

    private Handler handler;

    HlsPlayerFeeder(HlsChannelStream stream, MediaProducer producer) {
        this.stream = stream;
        this.producer = producer;
        startHandlerThread();
    }

    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread(FeedHandler.class.getSimpleName());
        thread.start();

        handler = new FeedHandler(this, thread.getLooper());
    }

    final void feed() {
        if (!stopped && !endOfStream) {
            prefetch();
            int readLength = readChunk();
            if (readLength == -1) {
                endOfStream = true;
                producer.signalEof();
            } else if (readLength == 0) {
                // With no free space, the feeder thread sleeps 250 ms before queuing the next
                // feed, so a full ring is polled about four times a second instead of spinning.
                SystemClock.sleep(250);
            } else {
                writePos = (writePos + readLength) % RING_SIZE;
                available = producer.updateMarker(readLength);
            }
            // The hasMessages check keeps at most one feed pending, so the self-posted loop and
            // requestFeed cannot pile up duplicate feeds. Once stopped or at end of stream,
            // nothing is posted and the loop ends.
            if (!handler.hasMessages(1)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Only when the last known free space is zero, updateMarker(0) asks the producer again without
     * reporting new bytes, so space the consumer has freed becomes usable.
     */
    private void prefetch() {
        if (available == 0) {
            available = producer.updateMarker(0);
        }
    }

    private int readChunk() {
        int readLength;
        if (available != 0) {
            int toReadLength = computeReadSize();
            producer.buffer.position(writePos);
            try {
                // The buffer position was set to writePos just before this read, so the data lands
                // in the current ring slot. A BaseError is stored and treated like a -1 read,
                // which makes feed signal EOF.
                readLength = stream.read(producer.buffer, toReadLength);
            } catch (BaseError e) {
                error = e;
                readLength = -1;
            }
        } else {
            readLength = 0;
        }

        return readLength;
    }

    /**
     * Returns min(BUFFER_LENGTH, available, RING_SIZE - writePos), so a read never crosses the
     * buffer end. For example, writePos 939000 with available 5000 gives 1000.
     */
    private int computeReadSize() {
        int toReadLength = BUFFER_LENGTH;
        if (BUFFER_LENGTH > available) {
            toReadLength = available;
        }

        if (writePos + toReadLength > RING_SIZE) {
            toReadLength = RING_SIZE - writePos;
        }

        return toReadLength;
    }

    /**
     * Runs on the feeder thread, so no read is in progress. Feed messages still queued are dropped
     * as the thread's looper quits.
     */
    final void stop() {
        producer.destroy();
        stopped = true;
        handler.getLooper().quit();
    }

    public void requestFeed() {
        // Message 1 feeds and message 2 stops. Both run in order on the feeder thread.
        handler.sendEmptyMessage(1);
    }

    public void requestStop() {
        handler.sendEmptyMessage(2);
    }

    public Throwable getError() {
        return error;
    }

    static class FeedHandler extends Handler {
        final HlsPlayerFeeder feeder;

        FeedHandler(HlsPlayerFeeder feeder, Looper looper) {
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
}
