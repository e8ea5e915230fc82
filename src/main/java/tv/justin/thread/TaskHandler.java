/*
 * Process-wide singleton that moves work between a cached thread pool and the main thread.
 * Background work goes to the executor, which creates threads on demand and reuses idle ones.
 * Main-thread work is posted to a Handler on the main Looper, and runOnMain runs inline when the
 * caller is already on the main thread. The nested pair tasks are Runnables that pass two stored
 * arguments to a two-argument callback, so their fields must be set before they run.
 */
package tv.justin.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskHandler {

	public static interface BackgroundCallback {
		public void onBackground(Object argument);
	}
	
	public static interface BackgroundCallback2 {
		public void onBackgroundPair(Object argument1, Object argument2);
	}
	
	public static interface ForegroundCallback {
		public void onForeground(Object argument);
	}
	
	public static interface ForegroundCallback2 {
		public void onForegroundPair(Object argument1, Object argument2);
	}
	
	class BackgroundPairTask implements Runnable {
		
		Object argument1, argument2;
		BackgroundCallback2 callback;
		
		@Override
		public void run() {
			callback.onBackgroundPair(argument1, argument2);
		}
		
	}
	
	class ForegroundPairTask implements Runnable {
		
		Object argument1, argument2;
		ForegroundCallback2 callback;
		
		@Override
		public void run() {
			callback.onForegroundPair(argument1, argument2);
		}
		
	}
	
	private static final TaskHandler instance = new TaskHandler();

	/**
	 * Bound to the main Looper explicitly, so the singleton can first be touched from any thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	private TaskHandler() {
		
	}
	
	public static TaskHandler getInstance() {
		return instance;
	}
	
	/**
	 * Always posts, even from the main thread, so the runnable runs later rather than inline,
	 * unlike runOnMain.
	 */
	public void postToMain(Runnable runnable) {
		mainHandler.post(runnable);
	}
	
	/**
	 * Runs the callback on a pool thread with the argument captured at call time.
	 */
	public void runInBackground(final BackgroundCallback callback, final Object argument) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				callback.onBackground(argument);
			}
		});
	}

	// Runs directly when already on the main thread, else posts to it
	public void runOnMain(final ForegroundCallback callback, final Object argument) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onForeground(argument);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onForeground(argument);
				}
			});
		}
	}
	
	public void executeInBackground(Runnable runnable) {
		executor.execute(runnable);
	}

}
