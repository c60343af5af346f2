/*
 * Single-method callback that receives an asynchronous task's result of type T.
 */
package app.optional.im;

public interface TaskCallback<T> {
    void onResult(T result);
}
