/*
 * Serializable single-method callback handing one response of type T to a listener.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;

public interface SerializableGeneralCallback<T> extends Serializable {
    public void onResponse(T response);
}
