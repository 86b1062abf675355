package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 
 * a future task that publishes the outcome to listeners. Futures Listener are those interfaces with 
 * callback() or addListener().
 * Registered FutureProgressCallbacks additionally receive every published progress update. A
 * PostFutureProgressCallback (also when wrapped in a WeakFutureProgressCallback) is initialized with
 * this task when it gets added.
 * 
 * you get this if you call one of the static create() methods
 *
 * @param <V>
 */
public final class ListenableFutureTask<Progress,V> extends FutureTask<V> implements ListenableFuture<V>, 
                                                              ListenableProgressFuture<Progress,V> {

	
	private static final Runnable EMPTY_JOB = new Runnable() {
		
		@Override
		public void run() {
		}
	};
	
	private volatile CopyOnWriteArrayList<FutureProgressCallback<Progress,? super V>> mProgressCallbacks;

    // (non-Javadoc)
    // @see java.util.concurrent.FutureTask#done()
    @Override
    protected void done() {
        executionList.execute();
    }

    // the execution list to hold our listeners.
    private final ExecutionList executionList = new ExecutionList();
    
    private boolean mHasProgress = false;

    private ListenableFutureTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    ListenableFutureTask(Callable<V> callable) {
        super(callable);
    }

    /**
     * create method with bounded callable Object.
     * 
     * @param <V>
     * @param callable
     * @return the new listenable future task
     */
    public static <V> ListenableFutureTask<Void,V> create(Callable<V> callable) {
        return new ListenableFutureTask<Void,V>(callable);
    }
    
    /**
     * create method for a callable which can publish progress.
     * 
     * @param progressCb
     * @return the new listenable future task
     */
    public static <Progress,V> ListenableFutureTask<Progress,V> create(ProgressCallable<Progress,V> progressCb) {
    	return new ListenableFutureTask<Progress,V>(progressCb);
    }
    
    /**
     * 
     * @param rtype the result type
     * @return a new FutureEvent
     */
    public static <V> FutureEvent<V> create(Class<V> rtype) {
    	return new FutureEvent<V>();
    }
    
    /**
     * 
     * @return true if this future already published some progress information
     */
    public boolean hasProgress() {
    	return mHasProgress;
    }
    
    void setHasProgress(boolean hasProgress) {
    	mHasProgress = hasProgress;
    }

    /**
     * Create new ListenableFuture with a known failure cause.
     */
    public static <V> ListenableFuture<V> create(final Exception failCause) {
        if (null == failCause) {
            throw new RuntimeException("failcause may not be null");
        }
        ListeningExecutorService thread = MoreExecutors.futureThreadExecutor();
        ListenableFuture<V> future = thread.submit(new Callable<V>() {
            @Override
            public V call() throws Exception {
                throw failCause;
            }
        });
        return future;
    }

    public static <V> ListenableFuture<V> create(final V result) {
        return new ListenableFuture<V>() {
    
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }
    
            @Override
            public V get() throws InterruptedException, ExecutionException {
                return result;
            }
    
            @Override
            public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return result;
            }
    
            @Override
            public boolean isCancelled() {
                return false;
            }
    
            @Override
            public boolean isDone() {
                return true;
            }
    
            @Override
            public void addListener(Runnable listener, Executor onExecutor) {
                if (null == onExecutor) {
                    listener.run();
                } else {
                    onExecutor.execute(listener);
                }
            }
    
            @Override
            public void addCallback(final FutureCallback<? super V> callback, Executor onExecutor) {
                if (null == onExecutor) {
                    callback.onSuccess(result);
                } else {
                    onExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }
    
			@Override
			public void addCallback(FutureCallback<? super V> callback) {
				callback.onSuccess(result);
			}
    
        };
    }

    /**
     * Wrap callable and a future into a new ListenableFutureTask instance. The returned task is run as soon as
     * the given future completed successfully; if the future fails, its exception is set on the returned task.
     * Add callback() to the returned future to get notified about the outcome.
     * 
     * @param future to watch for completion
     * @param newWrappedGuy the callable to execute after the future completed
     * @return the wrapping task
     */
    public static <Progress,V,O> ListenableFutureTask<Progress,V> wrap(ListenableFuture<O> future, Callable<V> newWrappedGuy) {
        final ListenableFutureTask<Progress,V> flw = new ListenableFutureTask<Progress,V>(newWrappedGuy);
        future.addCallback(new FutureCallback<O>() {
            /**
             * future finished successfully, execute next callable as future task by invoking the run() method
             */
            @Override
            public void onSuccess(O result) {
                flw.run();
            }

            /**
             * distribute exception
             */
            @Override
            public void onFailure(Throwable t) {
                flw.setException(t);
            }
        });
        return flw;
    }

    public static <Progress,V> ListenableFutureTask<Progress,V> create(Runnable runnable, V result) {
        return new ListenableFutureTask<Progress,V>(runnable, result);
    }

    @Override
    public void addListener(Runnable listener, Executor exec) {
        executionList.add(listener, exec);
    }

    // (non-Javadoc)
    // @see java.util.concurrent.FutureTask#setException(java.lang.Throwable)
    @Override
    public void setException(Throwable t) {
        super.setException(t);
    }
    
    

    @Override
    public void addCallback(FutureCallback<? super V> callback, Executor exec) {
    	if (callback instanceof FutureProgressCallback) {
    		addCallbackProgress((FutureProgressCallback) callback, exec);
    	} else {
    		Futures.addCallback(this, callback, exec);
    	}
        
    }
    

    @Override
	public void addCallback(FutureCallback<? super V> callback) {
    	if (callback instanceof FutureProgressCallback) {
    		addCallbackProgress((FutureProgressCallback) callback);
    	} else {
    		Futures.addCallback(this, callback);
    	}
	}
    
    public void addCallbackProgress(FutureProgressCallback<Progress,? super V> callback) {
    	addCallbackProgress(callback, null);
    }
    
    private void addCallbackProgress(FutureProgressCallback<Progress,? super V> callback, Executor exec) {
    	if (callback instanceof PostFutureProgressCallback) {
    		((PostFutureProgressCallback)callback).init(this);
    	} else if (callback instanceof Futures.WeakFutureProgressCallback) {
    		FutureProgressCallback delegate = ((Futures.WeakFutureProgressCallback)callback).getDelegate();
    		if (delegate != null && delegate instanceof PostFutureProgressCallback) {
    			((PostFutureProgressCallback)delegate).init(this);
    		}
    	}
    	ensureProgressList();
    	mProgressCallbacks.add(callback);
    	Futures.addCallback(this, callback, exec);
    }
    
    
    private synchronized void ensureProgressList() {
    	if (mProgressCallbacks == null) {
    		mProgressCallbacks = new CopyOnWriteArrayList<FutureProgressCallback<Progress,? super V>>();
    	}
    }
    
    void progressPublish(Progress values) {
    	if (mProgressCallbacks != null) {
    		for(FutureProgressCallback<Progress,? super V> cb : mProgressCallbacks) {
    			cb.onProgressUpdate(values);
    		}
    	}
    }
    
    
    
}
