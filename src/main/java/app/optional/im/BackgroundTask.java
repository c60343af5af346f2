/*
 * A unit of background work whose exception makes AsyncRunner deliver null.
 */
package app.optional.im;

public interface BackgroundTask<T> {
    T execute() throws Exception;
}
