/*
 * Holds one campaign map's state: the view position and zoom, both sides' armies, the
 * fortifications and each side's gold. The JSON constructor and toJSON use the same keys, and each
 * army or fortification converts itself to and from its own JSON form; scaleFactor is not among
 * those keys. goldUpdate can be called as often as wanted, because it applies income and upkeep at
 * most once per ten seconds on a clock shared by every instance.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.view_model.MapArmy;

public class CampaignHolder implements Serializable {
    public volatile float mPosY;
    public volatile float mPosX;
    public float scaleFactor = 4.0f;

    public List<MapArmy> userArmies;
    public List<MapArmy> enemyArmies;
    public List<Fortification> fortifications;

    /**
     * Static, so every holder shares one deposit timer, which starts when the class loads rather
     * than when a campaign is created.
     */
    static long lastMoneyDeposit;

    public long userGold;
    public long enemyGold;

    static {
        lastMoneyDeposit = System.currentTimeMillis();

    }


    public CampaignHolder() {
        userArmies = new ArrayList<>();
        enemyArmies = new ArrayList<>();
        fortifications = new ArrayList<>();
    }


    public CampaignHolder(JSONObject data) throws JSONException {
        // Runs first so that the three lists exist before the loops below add to them; a missing
        // key makes org.json throw JSONException.
        this();

        mPosX = (float) data.getDouble("mPosX");
        mPosY = (float) data.getDouble("mPosY");

        userGold = data.getLong("userGold");
        enemyGold = data.getLong("enemyGold");

        JSONArray array = data.getJSONArray("user_armies");
        for (int i = 0; i < array.length(); i++) {
            userArmies.add(new MapArmy(array.getJSONObject(i)));
        }

        array = data.getJSONArray("enemy_armies");
        for (int i = 0; i < array.length(); i++) {
            enemyArmies.add(new MapArmy(array.getJSONObject(i)));
        }

        array = data.getJSONArray("fortifications");
        for (int i = 0; i < array.length(); i++) {
            fortifications.add(new Fortification(array.getJSONObject(i)));
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("mPosX", mPosX);
        data.put("mPosY", mPosY);

        data.put("userGold", userGold);
        data.put("enemyGold", enemyGold);

        JSONArray array = new JSONArray();
        for (MapArmy a : userArmies) {
            array.put(a.toJSON());
        }
        data.put("user_armies", array);

        array = new JSONArray();
        for (MapArmy a : enemyArmies) {
            array.put(a.toJSON());
        }
        data.put("enemy_armies", array);

        array = new JSONArray();
        for (Fortification f : fortifications) {
            array.put(f.toJSON());
        }
        data.put("fortifications", array);

        return data;
    }

    public void goldUpdate() {
        // Every 10 seconds, 100 gold is gained for every fortification held by the user/enemy
        // Every army is paying 10 points

        if (System.currentTimeMillis() - lastMoneyDeposit >= 10000) {
            // Elapsed time is not carried over: a call after 25 seconds makes one deposit and
            // restarts the window.
            lastMoneyDeposit = System.currentTimeMillis();

            // For example, 3 user forts and 5 user armies give +300 and then -50, a net +250 per
            // deposit.
            userGold += Fortification.getFortificationCount(fortifications, Fortification.FortState.USER) * 100;
            userGold -= userArmies.size() * 10;

            enemyGold += Fortification.getFortificationCount(fortifications, Fortification.FortState.ENEMY) * 100;
            enemyGold -= enemyArmies.size() * 10;

            // Gold has a floor of -500 and no ceiling: -480 with no forts and 4 armies drops to
            // -520 and is then raised to -500.
            if (enemyGold < -500) {
                enemyGold = -500;
            }

            if (userGold < -500) {
                userGold = -500;
            }
        }
    }
}
