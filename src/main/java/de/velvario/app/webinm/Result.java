package de.velvario.app.webinm;

/**
 * Result object of the {@link BasicExecutor}.
 * <p/>
 * Either it contained the data or the encountered error.
 *
 * @param <T>
 */
public class Result<T> {

    private T mDocument;

    private Exception mError;

    public final T getData() {
        return mDocument;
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
        return mDocument != null && !hasError();
    }

    public void setDocument(T doc) {
        mDocument = doc;
    }

    public void setError(Exception e) {
        mError = e;
    }

}
