package de.velvario.app.webinm;

/**
 * Callback that receives a {@link Result}.
 *
 * Every implementer must define at least this method.
 * @param <T>
 */
public interface ResultHandler<T> {

    /**
     * Called on the thread that started the executor.
     */
    void onResult(Result<T> result);

}
