package de.velvario.app.webinm;

import android.os.Handler;
import android.os.Looper;

import de.velvario.app.DebugVelvario;

import java.util.concurrent.Callable;

/**
 * An executor for long running task.
 * <p/>
 * On {@link #exec} the defined callable is run in a background thread. The result is passed back to the handler defined by
 * {@link #setHandler(ResultHandler)} on the UI thread.
 * <p/>
 * Overwriting {@link #onPostExecError(Exception)} one can react on the case that calling the handler itself encounter an exception.
 * <p/>
 * Overwrite {@link #exec()} for custom behaviour.
 * <p/>
 */
public class BasicExecutor<T> {

    public static String TAG = DebugVelvario.mkTag(BasicExecutor.class);

    private Callable<T> mCallable;

    private ResultHandler<T> mResultHandler = new DefaultResultHandler<T>();

    /**
     * Used when no handler is set. A failed result is rethrown, so onPostExecError still sees it.
     */
    private static class DefaultResultHandler<T> implements ResultHandler<T> {

        @Override
        public void onResult(Result<T> result) {
            if (!result.isSuccess()) {
                Exception e = result.getError();
                throw new BasicExecutorException("Result contains error: " + e.getMessage(), e);
            }
            DebugVelvario.elog(TAG, "NO RESULTHANDLER SET!");
        }
    }

    public static class BasicExecutorException extends RuntimeException {

        private BasicExecutorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public void exec() {
        exec(mCallable, mResultHandler);
    }

    public void onPostExecError(Exception e) {
        // Do nothing by default
    }

    public final void setCallable(Callable<T> callable) {
        mCallable = callable;
    }

    public final void setHandler(ResultHandler<T> handler) {
        if (handler == null) {
            mResultHandler = new DefaultResultHandler<T>();
        } else {
            mResultHandler = handler;
        }
    }

    /**
     * Any exception from the callable is captured in the result instead of killing the worker
     * thread.
     */
    private <T> Result<T> computeResult(Callable<T> callable) {
        Result<T> result = new Result<T>();
        try {
            T data = callable.call();
            result.setData(data);
        } catch (Exception e) {
            result.setError(e);
        }
        return result;
    }

    private <T> void exec(final Callable<T> callable, final ResultHandler<T> handler) {
        // Results are posted to the looper of the thread that calls exec. That thread needs a
        // Looper, which means exec is normally called on the main thread.
        final Handler uiThreadHandler = new Handler(Looper.myLooper());
        Thread t = new Thread() {

            @Override
            public void run() {
                final Result<T> result = computeResult(callable);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from the handler are logged and passed to onPostExecError
                            // instead of crashing the UI thread.
                            handler.onResult(result);
                        } catch (Exception problem) {
                            DebugVelvario.elog(TAG, problem);
                            onPostExecError(problem);
                        }
                    }
                });
            }

        };
        t.start();
    }

}
