/*
 * Wraps a native engine in a Java class that runs every native call on one worker thread, so
 * native code sees one call at a time in the order the calls were queued. Most methods lock on
 * Ratatouille.class, and all instances share that lock. Setup and channel updates are queued and
 * the caller does not wait. Version lookup and shutdown block for up to one second to get their
 * result. The constructor queues the callback, then the config, then the persistence, and then
 * reads the version.
 */
package com.lorvivel.ratatouille;

import com.lorvivel.ratatouille.channels.IRatatouilleChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Ratatouille {

	/**
	 * Cached engine version. It is refreshed whenever a config with non-null JSON is applied. It
	 * is left null when a fetch fails or times out.
	 */
	public String mVersion;
	/**
	 * Null after shutdown. Both execute helpers recreate it when they find it null.
	 */
	public ThreadPoolExecutor threadPoolExecutor;

	public RatatouilleConfig ratatouilleConfig;

	public RatatouilleClientCallback ratatouilleClientCallback;

	public Ratatouille(RatatouilleClientCallback ratatouilleClientCallback,
					   RatatouilleConfig ratatouilleConfig,
					   RatatouillePersistence ratatouillePersistence) {
		// The class-wide lock is reentrant, so the nested setters below can take it again without
		// blocking.
		synchronized (Ratatouille.class) {

			// The pool must exist first because each of the three calls below queues work on it.
			initThreadPool();
			setClientCallback(ratatouilleClientCallback);
			setConfig(ratatouilleConfig);
			init(ratatouillePersistence);

			if (this.ratatouilleClientCallback != null) {
				this.ratatouilleClientCallback.logMessage("Ratatouille created [version: " + getVersion() + "]");
			}
		}
	}

	/**
	 * Runs on the pool thread, which already runs the native calls one at a time. It takes no class
	 * lock: the sync calls hold that lock while they wait for this thread.
	 */
	private RatatouilleResult execute() {

		return executeCore();
	}

	/**
	 * Queues the task and returns without waiting. Exceptions thrown by the task are logged
	 * through logException, but Errors pass through. If the worker is busy and 50 tasks are
	 * already waiting, execute throws RejectedExecutionException; it is printed and the task is
	 * dropped.
	 */
	private void executeOnThreadPoolAsync(final Runnable runnable) {
		synchronized (Ratatouille.class) {

			if (threadPoolExecutor == null) {
				initThreadPool();
			}
			try {
				threadPoolExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							runnable.run();
						} catch (Exception e) {
							logException(e);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks the caller for at most one second while it still holds the class lock. The callable
	 * waits behind any queued async tasks, and they use up that second. On timeout or failure the
	 * exception is logged and null is returned. A timed-out task is not cancelled.
	 */
	private <T> T executeOnThreadPoolSync(final Callable<T> callable) {
		synchronized (Ratatouille.class) {

			if (threadPoolExecutor == null) {
				initThreadPool();
			}

			T result = null;
			try {
				result = threadPoolExecutor.submit(callable).get(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				logException(e);
			}

			return result;
		}
	}

	/**
	 * Does nothing when there is no persistence or its JSON is null, so initCore is never called.
	 */
	private void init(final RatatouillePersistence ratatouillePersistence) {

		synchronized (Ratatouille.class) {
			if (ratatouillePersistence != null && ratatouillePersistence.toJson() != null) {
				executeOnThreadPoolAsync(new Runnable() {
					@Override
					public void run() {
						new StringBuilder()
						.append("persistence : ")
						.append(ratatouillePersistence.toJson().toString());

						try {
							initCore(ratatouillePersistence.toJson().toString());
						} catch (UnsatisfiedLinkError e) {
							if (ratatouilleClientCallback != null) {
								ratatouilleClientCallback.requestLoadNativeLib();
								initCore(ratatouillePersistence.toJson().toString());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Core and maximum size are both one, so the keep-alive never removes the single worker.
	 */
	private void initThreadPool() {
		threadPoolExecutor = new ThreadPoolExecutor(
									1, 1,
									3, TimeUnit.MINUTES,
									new ArrayBlockingQueue<Runnable>(50));
	}

	/**
	 * The full stack trace goes to the callback as one "ERROR: " message, or to stderr when there
	 * is no callback.
	 */
	private void logException(Exception e) {
		if (ratatouilleClientCallback != null) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ratatouilleClientCallback.logMessage("ERROR: " + errors.toString());

		} else {
			e.printStackTrace();
		}
	}

	private void setClientCallback(final RatatouilleClientCallback ratatouilleClientCallback) {

		synchronized (Ratatouille.class) {

			// The field is set at once so Java-side logging uses it straight away. The native
			// hand-off happens later on the pool.
			this.ratatouilleClientCallback = ratatouilleClientCallback;

			executeOnThreadPoolAsync(new Runnable() {
				@Override
				public void run() {
					try {
						setClientCallbackCore(ratatouilleClientCallback);
					} catch (UnsatisfiedLinkError e) {
						if (ratatouilleClientCallback != null) {
							ratatouilleClientCallback.requestLoadNativeLib();
							setClientCallbackCore(ratatouilleClientCallback);
						}
					}
				}
			});
		}
	}

	/**
	 * The listener runs on the pool thread once executeCore returns. If executeCore throws, the
	 * exception is logged and the listener is not called.
	 */
	public void executeAsync(final OnRatatouilleFinishedListener onRatatouilleFinishedListener) {

		synchronized (Ratatouille.class) {

			executeOnThreadPoolAsync(new Runnable() {
				@Override
				public void run() {

					RatatouilleResult res = execute();
					if (onRatatouilleFinishedListener != null) {
						onRatatouilleFinishedListener.onFinish(res);
					}
				}
			});
		}
	}

	public String getVersion() {
		return getVersion(false);
	}

	/**
	 * The field is replaced even with null. Native config and the version refresh happen only when
	 * the JSON is non-null.
	 */
	public void setConfig(final RatatouilleConfig ratatouilleConfig) {

		synchronized (Ratatouille.class) {

			this.ratatouilleConfig = ratatouilleConfig;
			if (ratatouilleConfig != null && ratatouilleConfig.toJson() != null) {
				executeOnThreadPoolAsync(new Runnable() {
					@Override
					public void run() {
						try {
							setConfigCore(ratatouilleConfig.toJson().toString());
						} catch (UnsatisfiedLinkError e) {
							if (ratatouilleClientCallback != null) {
								ratatouilleClientCallback.requestLoadNativeLib();
								setConfigCore(ratatouilleConfig.toJson().toString());
							}
						}
					}
				});

				// The pool runs one task at a time in FIFO order, so this blocking fetch runs only
				// after the setConfigCore task queued above.
				mVersion = getVersion(true);
			}
		}
	}

	/**
	 * The executor is stopped even if the native shutdown times out. A later queuing call builds a
	 * new pool.
	 */
	public void shutdown() {

		synchronized (Ratatouille.class) {
			try {
				executeOnThreadPoolSync(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						shutdownCore();
						return null;
					}
				});
				threadPoolExecutor.shutdown();
				threadPoolExecutor = null;
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	/**
	 * Sends the enum constant's name, such as "Charger", with the data's JSON text. The listener
	 * always receives null. It is called even when a link error with no callback skipped the
	 * update.
	 */
	public void updateChannelData(final RatatouilleChannelName channelName,
								  final IRatatouilleChannelData channelData,
								  final OnRatatouilleFinishedListener onRatatouilleFinishedListener) {

		synchronized (Ratatouille.class) {
			try {
				executeOnThreadPoolAsync(new Runnable() {
					@Override
					public void run() {
						try {
							updateChannelDataCore(channelName.name(), channelData.toJson().toString());
						} catch (UnsatisfiedLinkError e) {
							if (ratatouilleClientCallback != null) {
								ratatouilleClientCallback.logMessage(e.getMessage());
								ratatouilleClientCallback.requestLoadNativeLib();
								updateChannelDataCore(channelName.name(), channelData.toJson().toString());
							}
						}
						if (onRatatouilleFinishedListener != null) {
							onRatatouilleFinishedListener.onFinish(null);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A failed or timed-out fetch stores null, so the next plain getVersion() tries again.
	 */
	private String getVersion(boolean forceFetch) {
		if (mVersion == null || forceFetch) {
			try {
				mVersion = executeOnThreadPoolSync(new Callable<String>() {
					@Override
					public String call() throws Exception {
						return getVersionCore();
					}
				});
			} catch (Exception e) {
				logException(e);
			}
		}
		return mVersion;
	}

	/**
	 * Every caller here runs these inside pool tasks. Calling one before the library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	private native RatatouilleResult executeCore();
	private native void setClientCallbackCore(RatatouilleClientCallback ratatouilleClientCallback);
	private native void initCore(String persistenceJson);
	private native void shutdownCore();
	private native void setConfigCore(String ratatouilleConfigJson);
	private native String getVersionCore();
	private native void updateChannelDataCore(String channelName, String channelDataJson);

}
