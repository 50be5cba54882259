/*
 * Target for a map army: a validity check, an integer position to steer toward, and a JSON form.
 */
package talvavio.com.romanbattles.model.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface AttackableByMapArmy {
    boolean stillValid();


    JSONObject toJSON() throws JSONException;

    int getX();

    int getY();
}
