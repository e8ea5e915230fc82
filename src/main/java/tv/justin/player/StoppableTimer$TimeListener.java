package tv.justin.player;

/**
 * tickCount is nextTick / interval at the moment of firing.
 */
public interface StoppableTimer$TimeListener {
    void onTick(long tickCount);
}
