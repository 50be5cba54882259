/*
 * Defines the ranged soldier: random or given health, a throttled target search, and the ranged
 * sub-types for each army. Within 400 of the closest enemy it faces the target and plays the
 * attack animation. At frame 3 it either adds an arrow projectile to the shared list, for targets
 * beyond 50, or deals damage directly. After each shot the search counter resets, so the unit
 * waits again before its next search.
 */
package talvavio.com.romanbattles.model;

import java.util.EnumSet;
import java.util.List;

public class RangeBase extends SoldierBase {

    static byte RANGE_ATTACK = getAttack(SOLDIER_TYPE.RANGE);
    public static final EnumSet<RANGE_TYPES> ROMAN_RANGE_TYPES
            = EnumSet.of(RANGE_TYPES.ROMAN_AUX_ARCHER);

    public static final EnumSet<RANGE_TYPES> GAUL_TYPES
            = EnumSet.of(RANGE_TYPES.GAUL_ARCHER);

    public RangeBase(){}

    public RangeBase(SubSoldierType subSoldierType){
        super(subSoldierType,SOLDIER_TYPE.RANGE);
        // Health is 500 to 1000 inclusive, as the random factor truncates to 0..500.
        this.health = (short)(500 + (int)(Math.random() * 501));
    }

    //sets the provided health instead of generating it
    public RangeBase(SubSoldierType type, short health){
        super(type,SOLDIER_TYPE.RANGE);
        this.health = health;
    }

    private transient byte waitForAttack = 1;

    @Override
    public void attack(Army army, CoordinateMap<SoldierBase> enemiesMap, List<DeathUnit> deathList, List<RangeProjectile> rangeProjectiles) {
        // While not attacking, a target search happens only when the counter reaches 20, which is
        // the 19th call from 1; it then stays at 20. While attacking, it happens on every call.
        if(attacking || waitForAttack >= 20 || ++waitForAttack >= 20) {
            final SoldierBase closestSoldier = enemiesMap.getClosestEnemyUnit(this);
            if(closestSoldier == null)
                return;
            // E.g. a target 250 away is engaged and shot with a projectile, one 30 away is hit
            // directly, and one 450 away is ignored.
            final float distance = CoordinateMap.distance(closestSoldier,this);

            if(distance <= 400) {
                attacking = true;
                if (x <= closestSoldier.x)
                    directionRight = true;
                else
                    directionRight = false;
                assignAnimation(this, !directionRight, ANIMATION_STATE.ATTACKING);

                if (animationNumber == 3) {// attacking
                    // Clearing both the flag and the counter restarts the wait, so the next target
                    // search comes 19 calls later.
                    attacking = false;
                    waitForAttack = 1;
                    if(distance > 50){
                        // unitBelow is true when the target's Y is larger; the projectile carries
                        // RANGE_ATTACK and this soldier's userArmy flag.
                        RangeProjectile projectile = new RangeProjectile(getMappableX(),getMappableY(),this.directionRight, RangeProjectile.PROJECTILE_TYPE.ARROW,(closestSoldier.getMappableY() > this.getMappableY()),closestSoldier.getMappableY(),closestSoldier.getMappableX(),distance, RANGE_ATTACK,this.userArmy);
                        rangeProjectiles.add(projectile);
                    }else{
                        attack(closestSoldier,deathList,(byte)1);
                    }
                }
            } else {
                // The counter is left as it is, so once it has reached 20 the search repeats on
                // every call until a target comes within 400.
                attacking = false;
            }
        }
    }

    @Override
    public void attack(SoldierBase soldierBase, List<DeathUnit> deathList, byte multiplier) {
        soldierBase.health -= (RANGE_ATTACK * multiplier);
        checkUnitKilled(deathList, soldierBase);
    }

    public enum RANGE_TYPES implements  SubSoldierType{
        ROMAN_AUX_ARCHER("Roman Auxiliary Archer",Army.ARMY_TYPES.ROMAN),
        GAUL_ARCHER("Gaul Bowman",Army.ARMY_TYPES.GAUL);

        private String typeName;
        private Army.ARMY_TYPES armyType;

        RANGE_TYPES(String typeName, Army.ARMY_TYPES armyType){
            this.typeName = typeName;
            this.armyType = armyType;
        }
        @Override
        public String getSubType() {
            return this.name();
        }

        @Override
        public String getTypeName() {
            return this.typeName;
        }

        @Override
        public int getSubOrdinal() {
            return this.ordinal();
        }

        @Override
        public Army.ARMY_TYPES getArmyType() {
            return this.armyType;
        }
    }
}
