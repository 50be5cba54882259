/*
 * A named map location with coordinates, an ownership state and a garrison Army, which a map army
 * can target. The plain constructor builds a garrison that matches the state. The JSON constructor
 * reads the garrison back from the object toJSON wrote, so nothing is rebuilt on load. Static
 * helpers create the default twelve locations and find or filter a list by name or state.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.model.interfaces.AttackableByMapArmy;

public class Fortification implements Serializable, AttackableByMapArmy {

    public Army army;

    public enum FortState {
        USER, ENEMY, NEUTRAL
    }

    public static String NOVIODUNUM = "Noviodunum";
    public static String BIBRACTE = "Bibracte";
    public static String VESONTIO = "Vesontio";
    public static String OCELUM = "Ocelum";
    public static String AVARICUM = "Avaricum";
    public static String GENEVA = "Genava";
    public static String ALESIA = "Alesia";
    public static String GERGOVIA = "Gergovia";
    public static String MASSILIA = "Massilia";
    public static String OCTODURUS = "Octodurus";
    public static String LUTETIA = "Lutetia";
    public static String SAMAROBRIVA = "Samarobriva";
    public static String CAIRO = "Cairo";


    public String name;
    public int x, y;
    public FortState state;

    public Fortification(String name, int x, int y, FortState state) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.state = state;



        initFortification();

    }

    /**
     * Expects the keys toJSON writes; state must be the exact name of a FortState constant, or
     * valueOf throws.
     */
    public Fortification(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.getString("name");
        this.x = jsonObject.getInt("x");
        this.y= jsonObject.getInt("y");
        this.state = FortState.valueOf(jsonObject.getString("state"));
        this.army = new Army(jsonObject.getJSONObject("army"));
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("x", this.x);
        jsonObject.put("y", this.y);
        // Adds a tag naming the concrete type; the JSON constructor does not read it.
        jsonObject.put("attackableType", "Fortification");
        jsonObject.put("state", this.state.name());
        jsonObject.put("army", this.army.toJSON());
        return jsonObject;
    }


    /**
     * Builds a garrison only when none exists: Roman for a USER fort, Gaul otherwise. It then
     * calls remove(j) on the companies for j from 9 down to 2.
     */
    public void initFortification() {
        if (army == null) {
            army = new Army(name + " Garrison", state == FortState.USER ? Army.ARMY_TYPES.ROMAN : Army.ARMY_TYPES.GAUL);
            for (int j = 9; j > 1; j--) {
            army.getArmyCompanies().remove(j);
            }
        }
    }

    /**
     * Drops the garrison so it is rebuilt from the current state; for example, a fort that turned
     * USER gets a Roman garrison.
     */
    public void reinit() {
        army = null;
        initFortification();
    }

    /**
     * Builds new objects, each with its own garrison, on every call: one USER fort, two ENEMY
     * forts and nine NEUTRAL ones.
     */
    public static List<Fortification> getMapFortifications() {
        List<Fortification> fortificationList = new ArrayList<Fortification>();
        fortificationList.add(new Fortification(OCELUM, 1064, 2190, FortState.USER));
        fortificationList.add(new Fortification(MASSILIA, 235, 2050, FortState.NEUTRAL));
        fortificationList.add(new Fortification(GERGOVIA, 308, 1650, FortState.NEUTRAL));
        fortificationList.add(new Fortification(GENEVA, 650, 1850, FortState.NEUTRAL));
        fortificationList.add(new Fortification(OCTODURUS, 930, 1360, FortState.NEUTRAL));
        fortificationList.add(new Fortification(VESONTIO, 640, 1200, FortState.NEUTRAL));
        fortificationList.add(new Fortification(ALESIA, 270, 895, FortState.NEUTRAL));
        fortificationList.add(new Fortification(AVARICUM, 700, 865, FortState.NEUTRAL));
        fortificationList.add(new Fortification(BIBRACTE, 1070, 865, FortState.NEUTRAL));
        fortificationList.add(new Fortification(LUTETIA, 360, 530, FortState.NEUTRAL));
        fortificationList.add(new Fortification(NOVIODUNUM, 995, 220, FortState.ENEMY));
        fortificationList.add(new Fortification(SAMAROBRIVA, 180, 195, FortState.ENEMY));

        return fortificationList;
    }

    /**
     * Returns the first fort whose name equals fortName exactly, case included, or null when none
     * matches.
     */
    public static Fortification getFortification(List<Fortification> fortificationList, String fortName) {
        for (Fortification fortification : fortificationList) {
            if (fortification.name.equals(fortName)) {
                return fortification;
            }
        }

        return null;
    }

    /**
     * Counts the forts whose state is fortState; an empty list gives 0.
     */
    public static int getFortificationCount(List<Fortification> fortificationList, FortState fortState) {
        int count = 0;
        for (Fortification fortification : fortificationList) {
            if (fortification.state == fortState) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new list of the forts in fortState, in input order; the input list is left
     * unchanged.
     */
    public static List<Fortification> getFortificationType(List<Fortification> fortificationList, FortState fortState) {

        List<Fortification> list = new ArrayList<Fortification>();
        for (Fortification fortification : fortificationList) {
            if (fortification.state == fortState) {
                list.add(fortification);
            }
        }
        return list;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    /**
     * A fort never stops being a valid target.
     */
    @Override
    public boolean stillValid() {
        return true;
    }
}
