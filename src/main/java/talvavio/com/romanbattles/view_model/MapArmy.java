/*
 * An army on the strategy map with a float position, a standing order and an optional target,
 * moved one step per update call and stored as JSON. update acts on the order: MOVE steps toward
 * moveTox/moveToY, ATTACK first copies the target's current position into those fields, and both
 * fall back to HOLD on arrival. toJSON tags the object as "MapArmy", so attackableByMapArmyFrom
 * can rebuild either an army or a fortification.
 */
package talvavio.com.romanbattles.view_model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.model.interfaces.AttackableByMapArmy;

public class MapArmy implements AttackableByMapArmy, Serializable{
    /**
     * Reported by stillValid; an army pursuing this one changes from ATTACK to MOVE once it is
     * false.
     */
    public boolean valid= true;
    public float x;
    public float y;
    public MapArmyOrder order = MapArmyOrder.HOLD;
    public float moveTox;
    public float moveToY;
    public Army army;
    public AttackableByMapArmy attackable;
    public MapArmy() { }

    /**
     * The float positions written by toJSON come back with their fractions. "moveToy" must match
     * the key used in toJSON.
     */
    public MapArmy(JSONObject o) throws JSONException {
        valid = o.getBoolean("valid");
        x = (float) o.getDouble("x");
        y = (float) o.getDouble("y");
        order = MapArmyOrder.valueOf(o.getString("order"));
        moveTox = (float) o.getDouble("moveTox");
        moveToY = (float) o.getDouble("moveToy");
        army =o.has("army")? new Army(o.getJSONObject("army")):null;
        attackable=o.has("attackable")?attackableByMapArmyFrom(o.getJSONObject("attackable")):null;

    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return toJSON(true);
    }

    /**
     * A target army is written without its own target, so two armies attacking each other do not
     * write each other without end.
     */
    private JSONObject toJSON(boolean withTarget) throws JSONException {
        JSONObject o= new JSONObject();
        o.put("valid",valid);
        o.put("x",x);
        o.put("y",y);
        o.put("order",order.name());
        o.put("moveTox",moveTox);
        o.put("moveToy",moveToY);
        o.put("attackableType","MapArmy");
        // putOpt skips a null value, so an army-less object has no "army" key, which the
        // constructor's has check turns back into null.
        o.putOpt("army", army==null?null:army.toJSON());
        if (withTarget && attackable != null)
            o.put("attackable", attackable instanceof MapArmy ? ((MapArmy) attackable).toJSON(false) : attackable.toJSON());
        return o;
    }

    /**
     * Picks the type from "attackableType"; an unknown value gives null and a missing key throws
     * JSONException.
     */
    public static AttackableByMapArmy attackableByMapArmyFrom(JSONObject o) throws JSONException {
        switch (o.getString("attackableType")){
            case "MapArmy":
                return new MapArmy(o);
            case "Fortification":
                return new Fortification(o);
        }
        return null;
    }

    /**
     * Takes a step while more than 5 units from the destination, otherwise switches to HOLD. Each
     * axis moves by speed on its own, so from (0,0) toward (100,50) at 1.5 the army reaches
     * (1.5,1.5). The result is clamped to keep the commander bitmap on the map: width 800 with a
     * 40-pixel bitmap caps x at 760. army and its commander must be set.
     */
    public void moveTo(int width, int height, float speed) {

        if(distance(x,y,moveTox,moveToY)>5){
            float newX= x;
            float newY= y;
            if(moveTox>x){
                newX+=speed;
            }else if(moveTox<x){
                newX -= speed;
            }

            if (newX>width-army.getArmyCommander().getBitmapForViewing().getWidth()){
                newX=width-army.getArmyCommander().getBitmapForViewing().getWidth();
            }
            if(newX<0) newX=0;

            if(moveToY>y){
                newY+=speed;
            }else if(moveToY<y){
                newY -= speed;
            }

            if (newY<0) newY = 0;
            if(newY> height -army.getArmyCommander().getBitmapForViewing().getHeight()){
                newY= height -army.getArmyCommander().getBitmapForViewing().getHeight();
            }


            x= newX;
            y= newY;
        }
        else{
            order= MapArmyOrder.HOLD;
        }
    }


    public static float distance(float x1, float y1, float x2, float y2) {
        // Differences are cut to whole numbers before squaring: dx 3.9 and dy 4.2 count as 3 and
        // 4, giving 5.
        short dx= (short) (x2-x1);
        short dy= (short) (y2-y1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Advances one frame at a fixed speed of 1.5; HOLD leaves the army where it is.
     */
    public void update(int width, int height) {
        switch(order){
            case MOVE:
                moveTo(width,height,1.5f);
                break;
            case ATTACK:
                if(attackable==null){
                    order = MapArmyOrder.HOLD;
                    break;
                }
                // An invalid target turns the order to MOVE, but its position is still copied this
                // once, so the army ends at the target's last place and then holds.
                if (!attackable.stillValid()) {
                    order= MapArmyOrder.MOVE;
                }
                moveToY = attackable.getY();
                moveTox = attackable.getX();
                moveTo(width, height,1.5f);

                break;
        }
    }

    /**
     * A null target is ignored and the current order stays.
     */
    public void attack(AttackableByMapArmy attackable) {
        if (attackable != null) {
            order = MapArmyOrder.ATTACK;
            this.attackable = attackable;
        }
    }

    @Override
    public boolean stillValid() {
        return valid;
    }

    @Override
    public int getX() {
        // Truncates the float position toward zero.
        return (int) x;
    }

    @Override
    public int getY() {
        return (int) y;
    }

    public enum MapArmyOrder {HOLD, MOVE, ATTACK}
}
