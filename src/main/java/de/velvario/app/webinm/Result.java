package de.velvario.app.webinm;

/**
 * Result object of the {@link BasicExecutor}.
 * <p/>
 * Either it contained the data or the encountered error.
 *
 * @param <T>
 */
public class Result<T> {

    private T mData;

    private Exception mError;

    public final T getData() {
        return mData;
    }

    public final Exception getError() {
        return mError;
    }

    public final boolean hasError() {
        return mError != null;
    }

    public final boolean isSuccess() {
        // Success needs data and no error; a callable that returns null counts as failed even when
        // it threw nothing.
        return mData != null && !hasError();
    }

    public void setData(T data) {
        mData = data;
    }

    public void setError(Exception e) {
        mError = e;
    }

}
