// Stand-in for the host app's SDK, which is not served anywhere: a callback with one result.
package core;

public interface ResultCallback<T> {
    void onResult(T result);
}
