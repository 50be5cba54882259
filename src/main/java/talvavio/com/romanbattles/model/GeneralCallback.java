/*
 * Single-method callback that hands one response of type T to a listener.
 */
package talvavio.com.romanbattles.model;

public interface GeneralCallback<T> {
    public void onResponse(T response);
}
