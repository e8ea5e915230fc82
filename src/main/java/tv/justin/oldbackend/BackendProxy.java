package tv.justin.oldbackend;

import tv.justin.JTVApplication;
import tv.justin.backend.BackendCall;
import tv.justin.cache.CacheDB;
import tv.justin.error.BaseError;
import tv.justin.thread.TaskHandler;

/**
 * Runs backend calls off the main thread and answers their listeners on it. A BaseError goes to
 * the call's onError first, and to the listener unless the call handled it.
 */
public class BackendProxy {
    public interface BackendListener<T> {
        public void onResponse(Object call, T response);

        public void onError(Object call, BaseError error);
    }

    private static BackendProxy instance;

    private final CacheDB cache;

    private BackendProxy() {
        cache = new CacheDB(JTVApplication.getInstance());
    }

    public static synchronized BackendProxy getInstance() {
        if (instance == null) {
            instance = new BackendProxy();
        }
        return instance;
    }

    CacheDB getCache() {
        return cache;
    }

    /**
     * Drops every cached answer, e.g. when the account changes.
     */
    public void reset() {
        cache.resetTable();
    }

    public <T> void execute(final BackendCall call, final BackendListener<T> listener) {
        TaskHandler.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object response = call.execute();
                    TaskHandler.getInstance().postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(call, (T) response);
                        }
                    });
                } catch (final BaseError error) {
                    TaskHandler.getInstance().postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!call.onError(error)) {
                                listener.onError(call, error);
                            }
                        }
                    });
                }
            }
        });
    }
}
