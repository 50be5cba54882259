/*
 * Abstract battlefield soldier that holds type, health and position, moves under a company order
 * each tick and then attacks through its subclass. update sends the order to advance, hold or
 * moveTo, and checkPositionValidity checks each move against this soldier's flag in the shared
 * CoordinateMap's collisionMap. A collision first halts the soldier for a random number of ticks,
 * after which collisionCorrection tries shifted positions. Every movement path re-registers the
 * soldier's bitmap centre in the CoordinateMap, so bitmap must be set before any movement. toJSON
 * and fromJSON round-trip only base type, subtype, health and the dead flag.
 */
package talvavio.com.romanbattles.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import talvavio.com.romanbattles.model.interfaces.MappableCoordinate;

public abstract class SoldierBase implements Serializable, MappableCoordinate {
    private static final long serialVersionUID = 1L;
    /**
     * Multiplier for the step of each collisionCorrection attempt. With speed 2 and attempt i = 2
     * the shift is 3 * 2 * 2 = 12, plus up to 20 random.
     */
    private static final byte SPEED_CORRECTION = 3;

    /**
     * Passed to BitmapManager.assignAnimation to choose which frame set the soldier shows.
     */
    public enum ANIMATION_STATE {
        STANDING, MOVING, ATTACKING, DEAD
    }

    public static enum SOLDIER_TYPE {MELEE, RANGE, CAV, SPEAR}

    /**
     * Builds the concrete subclass from a base type and the name of a constant in that subclass's
     * enum. subType must match a constant exactly, or valueOf throws IllegalArgumentException. For
     * example ("GAUL_SPEARMAN", SPEAR, 100) yields a SpearBase with health 100.
     */
    public static SoldierBase factoryCreator(String subType, SOLDIER_TYPE baseUnitType, short health) {
        switch (baseUnitType) {
            case SPEAR:
                return new SpearBase(SpearBase.SPEAR_TYPES.valueOf(subType), health);

            case CAV:
                return new CavBase(CavBase.CAV_TYPES.valueOf(subType), health);

            case MELEE:
                return new MeleeBase(MeleeBase.MELEE_TYPES.valueOf(subType), health);

            case RANGE:
                return new RangeBase(RangeBase.RANGE_TYPES.valueOf(subType), health);

            default:
                break;
        }
        return null;
    }

    public SOLDIER_TYPE baseType;
    public SubSoldierType subType;
    public short health;
    /**
     * Transient, so Java serialization drops it. getMappableX/Y, advance and moveTo read its width
     * and height, so it must be set before they run.
     */
    public transient Bitmap bitmap;
    /**
     * x and y are the bitmap's top-left corner; the CoordinateMap receives the centre through
     * getMappableX/Y.
     */
    public float x;
    public float y;

    /**
     * Current animation frame; SpearBase deals damage only when it equals 3.
     */
    public byte animationNumber = 1;
    /**
     * Volatile, so a write on one thread is visible to reads on others.
     */
    public volatile boolean dead = false;
    public boolean directionRight = false;
    /**
     * Collision cycle: checkPositionValidity sets inCollision with a random collisionHalt of 0 to
     * 7 ticks. update counts it down while the soldier stands, then sets finishedCollisionHalt so
     * the next collided move tries collisionCorrection instead of halting again.
     */
    private boolean inCollision = false;
    private boolean finishedCollisionHalt = false;
    private byte collisionHalt = 0;

    public boolean attackMove = false;
    /**
     * Set by update to !right each tick; advance passes its negation to checkPositionValidity.
     */
    public boolean movingLeft = false;
    /**
     * SoundManager reads these transient flags to choose attack or movement sounds.
     */
    public transient boolean attacking = false;
    public transient boolean moving = false;
    public boolean userArmy;

    public SoldierBase(SubSoldierType subType, SOLDIER_TYPE baseType) {
        this.baseType = baseType;
        this.subType = subType;
    }

    public SoldierBase() {
    }

    /**
     * base_type is stored as the enum, which serializes and reads back as its name. sub_type is
     * the enum constant name. fromJSON feeds both forms back to valueOf. Position, userArmy and
     * bitmap are not saved.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("health", health);
        jsonObject.put("dead", dead);
        jsonObject.put("base_type", baseType);
        jsonObject.put("sub_type", subType.getSubType());
        return jsonObject;
    }

    /**
     * Rebuilds through factoryCreator, which reads health as an int and narrows it to short. dead
     * is restored afterwards because factoryCreator takes no dead flag.
     */
    public static SoldierBase fromJSON(JSONObject jsonObject) throws JSONException {
        SoldierBase base = factoryCreator(jsonObject.getString("sub_type"),
                SOLDIER_TYPE.valueOf(jsonObject.getString("base_type")),
                (short) jsonObject.getInt("health"));
        base.dead = jsonObject.getBoolean("dead");
        return base;
    }

    /**
     * Euclidean distance between top-left corners. Each difference is first truncated toward zero
     * to a short, so a gap of (3.9, 4.9) gives sqrt(9 + 16) = 5.
     */
    public static float distance(SoldierBase base, SoldierBase base2) {
        short xDiff = (short) (base.x - base2.x);
        short yDiff = (short) (base.y - base2.y);
        return (float) Math.sqrt(yDiff * yDiff + xDiff * xDiff);
    }

    /**
     * Same truncation, measured from the soldier's top-left corner to a point; moveTo uses it to
     * test whether the target is within 3.
     */
    public static float distance(SoldierBase base, float x, float y) {
        short xDiff = (short) (x - base.x);
        short yDiff = (short) (y - base.y);
        return (float) Math.sqrt(yDiff * yDiff + xDiff * xDiff);
    }

    public String toString() {
        return String
                .format("%1$s Attack: %2$d Speed %3$d HealthPoints: %4$d", this.subType.getTypeName(), SoldierBase.getAttack(this.baseType), SoldierBase.getSpeed(this.baseType), this.health);
    }

    public boolean isUserArmy() {
        return userArmy;
    }

    public void setUserArmy(boolean userArmy) {
        this.userArmy = userArmy;
    }

    /**
     * The parameter is passed on as the animation flip flag; it is not stored in the
     * directionRight field.
     */
    public void setDead(boolean directionRight) {
        dead = true;
        SoldierBase.assignAnimation(this, directionRight, SoldierBase.ANIMATION_STATE.DEAD);
    }

    public static void assignAnimation(SoldierBase base, boolean flip, ANIMATION_STATE state) {
        BitmapManager.assignAnimation(base, flip, state);
    }

    /**
     * RANGE gets 18 and CAV 30, while MELEE and SPEAR fall to the default 20.
     */
    public static byte getAttack(SOLDIER_TYPE baseType) {

        switch (baseType) {

            case RANGE:
                return 18;

            case CAV:
                return 30;

            default:
                return 20;
        }
    }

    /**
     * Per-tick step size. update passes it as speed to the movement methods.
     */
    public static byte getSpeed(SOLDIER_TYPE baseType) {

        switch (baseType) {
            case CAV:
                return 4;

            default:
                return 2;
        }
    }

    public void setHealth(short health) {
        this.health = health;
    }

    public String getName() {
        return subType.getTypeName();
    }

    public SOLDIER_TYPE getIdentifier() {
        return baseType;
    }

    public short getHealth() {
        return health;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public Bitmap getBitmapForViewing() {
        assignAnimation(this, false, ANIMATION_STATE.STANDING);
        return bitmap;
    }

    /**
     * Copies type, subtype, health, position and the bitmap reference into a fresh instance of the
     * matching subclass. dead, userArmy and the movement and collision flags start at their
     * defaults.
     */
    public SoldierBase clone() {
        SoldierBase soldierBase = null;
        switch (baseType) {
            case SPEAR:
                soldierBase = new SpearBase();
                break;

            case CAV:
                soldierBase = new CavBase();
                break;

            case MELEE:
                soldierBase = new MeleeBase();
                break;

            case RANGE:
                soldierBase = new RangeBase();
                break;

            default:
                break;
        }
        soldierBase.baseType = baseType;
        soldierBase.subType = subType;
        soldierBase.health = health;
        soldierBase.baseType = baseType;
        soldierBase.subType = subType;
        soldierBase.x = x;
        soldierBase.y = y;
        soldierBase.bitmap = bitmap;
        return soldierBase;
    }


    /**
     * Pulls the soldier back inside the map. A coordinate at or below 0 becomes 1, and one past
     * the edge becomes the edge minus 15, so x 805 on a width of 800 becomes 785. A value exactly
     * at the edge is kept.
     */
    public void correction(int mapWidth, int mapHeight) {
        if (x <= 0) {
            x = 1;
        } else if (x > mapWidth) {
            x = mapWidth - 15;
        }
        if (y <= 0) {
            y = 1;
        } else if (y > mapHeight) {
            y = mapHeight - 15;
        }
    }

    /**
     * Steps horizontally by speed only and clamps nX to 0 through mapWidth minus the bitmap width;
     * y never changes. targetX and targetY matter only if collision correction runs.
     */
    public void advance(boolean right, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight, float targetX, float targetY, float speed) {
        moving = true;
        float nX;
        if (right) {
            nX = this.x + speed;
        } else {
            nX = this.x - speed;
        }
        if (nX > mapWidth - this.bitmap.getWidth()) {
            nX = mapWidth - this.bitmap.getWidth();
        }
        if (nX < 0) {
            nX = 0;
        }
        boolean validMove = false;
        // With no collision this call already moves x. With a collision it may start a halt or
        // shift the soldier through collisionCorrection.
        if (checkPositionValidity(nX, this.y, speed, 100F, targetX, targetY, !movingLeft, coordinateMap, mapWidth, mapHeight)) {
            validMove = true;
        }
        if (validMove) {
            this.x = nX;
            // The flip flag is !right, so a soldier walking right is drawn unflipped.
            SoldierBase.assignAnimation(this, !right, SoldierBase.ANIMATION_STATE.MOVING);
            // The key is the new horizontal centre and the current vertical centre.
            coordinateMap.put(this, (int) nX + this.bitmap.getWidth() / 2, this.getMappableY());
        } else {
            SoldierBase.assignAnimation(this, !right, SoldierBase.ANIMATION_STATE.STANDING);
            coordinateMap.put(this, this.getMappableX(), this.getMappableY());
        }
    }

    /**
     * Stands still but re-registers its current centre, as every movement order does.
     */
    public void hold(boolean right, CoordinateMap<SoldierBase> coordinateMap) {
        moving = false;
        SoldierBase.assignAnimation(this, !right, ANIMATION_STATE.STANDING);
        coordinateMap.put(this, this.getMappableX(), this.getMappableY());
    }

    /**
     * Within 3 of the target the soldier stops. Otherwise it steps up to speed on each axis, so
     * diagonal moves cover speed on both. right is overridden by which side the target lies on.
     */
    public void moveTo(float targetX, float targetY, boolean right, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight, float speed) {
        boolean validMove = false;
        moving = true;
        // Measured from the top-left corner, not from the centre.
        float distance = SoldierBase.distance(this, targetX, targetY);
        if (distance <= 3) {
            SoldierBase.assignAnimation(this, right, ANIMATION_STATE.STANDING);
            coordinateMap.put(this, (int) this.x + this.bitmap.getWidth() / 2, (int) this.y + this.bitmap.getHeight() / 2);
            return;
        } else {
            float nX = this.x;
            float nY = this.y;
            // The horizontal step also sets the flip flag: false when the target is to the right,
            // true when it is to the left. When x already equals targetX the caller's value is
            // kept.
            if (targetX > this.x) {
                nX += speed;
                if (distance > 3) {
                    right = false;
                }
            } else if (targetX < this.x) {
                nX -= speed;
                if (distance > 3) {
                    right = true;
                }
            }

            if (nX > mapWidth - this.bitmap.getWidth()) {
                nX = mapWidth - this.bitmap.getWidth();
            }
            if (nX < 0) {
                nX = 0;
            }
            if (targetY > this.y) {
                nY += speed;
            } else if (targetY < this.y) {
                nY -= speed;
            }
            if (nY < 0) {
                nY = 0;
            }

            if (nY > mapHeight - this.bitmap.getHeight()) {
                nY = mapHeight - this.bitmap.getHeight();
            }

            // When no collision is flagged, checkPositionValidity writes nX and nY into x and y,
            // so the put below registers the new centre.
            if (checkPositionValidity(nX, nY, speed, distance, targetX, targetY, right, coordinateMap, mapWidth, mapHeight)) {
                validMove = true;
            }

            if (validMove) {
                if (distance < 3) {
                    SoldierBase.assignAnimation(this, right, ANIMATION_STATE.STANDING);
                } else {
                    SoldierBase.assignAnimation(this, right, ANIMATION_STATE.MOVING);
                }
            } else {
                SoldierBase.assignAnimation(this, right, ANIMATION_STATE.STANDING);
            }

            coordinateMap.put(this, (int) this.x + this.bitmap.getWidth() / 2, (int) this.y + this.bitmap.getHeight() / 2);
        }
    }

    /**
     * Runs once per tick. It sets movingLeft, then either carries out the order or counts down a
     * collision halt while standing, and always ends with the subclass attack, so a halted soldier
     * still fights. RETREAT is ADVANCE in the opposite direction, and MOVE_TO receives !right as
     * its flip flag.
     */
    public void update(Company.CompanyOrder order, boolean right, float targetX, float targetY, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight, Army enemyArmy, List<DeathUnit> deathUnitList, List<RangeProjectile> rangeProjectiles) {
        movingLeft = !right;
        if (!inCollision) {

            switch (order) {
                case ADVANCE:
                    advance(right, coordinateMap, mapWidth, mapHeight, targetX, targetY, SoldierBase.getSpeed(baseType));
                    break;
                case HOLD:
                    hold(right, coordinateMap);
                    break;
                case RETREAT:
                    advance(!right, coordinateMap, mapWidth, mapHeight, targetX, targetY, SoldierBase.getSpeed(baseType));
                    break;
                case MOVE_TO:
                    moveTo(targetX, targetY, !right, coordinateMap, mapWidth, mapHeight, SoldierBase.getSpeed(baseType));
                default:
                    break;
            }
        } else {
            // A halt of 3 stands for three ticks, counting down 2, 1, 0 and clearing on the third.
            // A halt of 0 clears on the first tick at -1.
            SoldierBase.assignAnimation(this, !right, ANIMATION_STATE.STANDING);
            collisionHalt--;
            if (collisionHalt <= 0) {
                inCollision = false;
                finishedCollisionHalt = true;
            }
        }

        attack(enemyArmy, coordinateMap, deathUnitList, rangeProjectiles);
    }

    /**
     * Reads this soldier's flag in coordinateMap.collisionMap, where an absent entry means no
     * collision. With no collision it commits nX and nY and returns true. With a collision it
     * returns false and starts a halt of 0 to 7 ticks. If a halt has just finished, it instead
     * clears that flag and returns whether collisionCorrection found a free spot.
     */
    private boolean checkPositionValidity(float nX, float nY, float speed, Float distance, float targetX, float targetY, boolean right, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight) {
        boolean collision = coordinateMap.collisionMap.containsKey(this) ? coordinateMap.collisionMap.get(this) : false;
        boolean validPosition = false;
        if (collision) {
            if (finishedCollisionHalt) {
                finishedCollisionHalt = false;
                if (collisionCorrection(speed, distance, targetX, targetY, right, coordinateMap, mapWidth, mapHeight)) {
                    validPosition = true;
                }
            } else {
                inCollision = true;
                collisionHalt = (byte) (Math.random() * 8);
            }
        } else {
            inCollision = false;
            this.x = nX;
            this.y = nY;
            validPosition = true;

        }
        return validPosition;
    }

    /**
     * Makes up to three attempts, i = 0, 1, 2. Each shifts x toward targetX by 3 * speed * i plus
     * a random amount under 20, with no shift when targetX equals x, and floors x at 0. If a
     * soldier, friend or foe, is still within CLOSEST_CONSTANT, it restores x and y and retries
     * the same x with y also moved toward targetY, capped at mapHeight minus the bitmap height. On
     * success x and y keep the shifted values; on failure they end at the original position.
     */
    private boolean collisionCorrection(float speed, Float distance, float targetX, float targetY, boolean right, CoordinateMap<SoldierBase> coordinateMap, int mapWidth, int mapHeight) {
        float xn;
        float xo = x;
        float yn;
        float yo = y;
        boolean correct = false;
        for (int i = 0; i < 3; i++) {
            if (correct) {
                break;
            }
            xn = x;
            yn = y;
            if (targetX > x) {
                xn = x + SPEED_CORRECTION * speed * i + ((float) (Math.random() * 20));
                if (distance != null) {
                    if (distance > 3) {

                    } else if (distance == 3) {

                    }
                }
            } else if (targetX < x) {
                xn = x - SPEED_CORRECTION * speed * i - ((float) (Math.random() * 20));
                if (distance != null) {
                    if (distance > 3) {

                    } else if (distance == 3) {

                    }
                }
            }
            if (xn < 0) {
                xn = 0;
            }
            this.x = xn;
            this.y = yn;
            // a shifted position with no live soldier near it ends the correction there
            if (CoordinateThread.getClosestSoldierForSoldierIncludingFriendly(this, coordinateMap, CoordinateThread.CLOSEST_CONSTANT) == null) {
                correct = true;
            } else {
                this.x = xo;
                this.y = yo;

                if (targetY > y) {
                    yn = y + SPEED_CORRECTION * speed * i + ((float) (Math.random() * 20));
                } else if (targetY < y) {
                    yn = y - SPEED_CORRECTION * speed * i - ((float) (Math.random() * 20));
                }

                if (yn > mapHeight - this.bitmap.getHeight()) {
                    yn = mapHeight - this.bitmap.getHeight();
                }
                this.x = xn;
                this.y = yn;
                if (CoordinateThread.getClosestSoldierForSoldierIncludingFriendly(this, coordinateMap, CoordinateThread.CLOSEST_CONSTANT) == null) {
                    correct = true;
                } else {
                    this.x = xo;
                    this.y = yo;
                }
            }
        }
        return correct;
    }

    public abstract void attack(SoldierBase enemy, List<DeathUnit> deathUnitList, byte multiplier);

    public abstract void attack(Army army, CoordinateMap<SoldierBase> coordinateMap, List<DeathUnit> deathUnitList, List<RangeProjectile> rangeProjectiles);

    /**
     * The enemy.dead check keeps a second DeathUnit from being added when more hits land after
     * health reaches 0. The killer's directionRight sets the corpse's flip.
     */
    public void checkUnitKilled(List<DeathUnit> deathUnitList, SoldierBase enemy) {

        if (!enemy.dead && enemy.health <= 0) {
            enemy.setDead(directionRight);
            deathUnitList.add(new DeathUnit(enemy));
        }
    }

    /**
     * Dead soldiers are left out of coordinate counting.
     */
    @Override
    public boolean canCountCoordinates() {
        return dead ? false : true;
    }

    /**
     * Bitmap centre in whole pixels: x is truncated, then half the width is added using integer
     * division, so x 10.7 with width 31 gives 25.
     */
    @Override
    public int getMappableX() {
        return (int) x + bitmap.getWidth() / 2;
    }

    @Override
    public int getMappableY() {
        return (int) y + bitmap.getHeight() / 2;
    }

    @Override
    public boolean isUserArmyForMappable() {
        return userArmy;
    }


}
