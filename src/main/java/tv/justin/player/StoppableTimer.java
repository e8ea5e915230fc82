package tv.justin.player;

/**
 * Shared state that both timer handlers read.
 */
public class StoppableTimer {
    StoppableTimer$CallbackHandler callbackHandler;
    StoppableTimer$TimeListener listener;
}
