/*
 * Defines the melee soldier: its construction with random or given health, its close-range attack,
 * and the melee sub-types for each army. On each attack call it looks for the closest enemy with
 * the limit 50, turns to face it and sets the attacking animation. It deals damage only when that
 * animation reaches frame 3. The damage goes through the shared attack overload, which subtracts
 * the static melee attack and checks for a kill.
 */
package talvavio.com.romanbattles.model;

import java.util.EnumSet;
import java.util.List;

public class MeleeBase extends SoldierBase {


    static byte MELEE_ATTACK = getAttack(SOLDIER_TYPE.MELEE);

    public static final EnumSet<MELEE_TYPES> ROMAN_MELEE_TYPES
            = EnumSet.of(MELEE_TYPES.ROMAN_LEGIONARY);

    public static final EnumSet<MELEE_TYPES> GAUL_MELEE_TYPES
            = EnumSet.of(MELEE_TYPES.GAUL_SWORDSMAN);

    public MeleeBase(){}

    public MeleeBase(SubSoldierType soldierType){
        super(soldierType, SOLDIER_TYPE.MELEE);
        // Math.random() * 501 truncates to 0..500, so health is 500 to 1000 inclusive.
        this.health = (short)(500 + (int)(Math.random() * 501));
    }

    public MeleeBase(SubSoldierType type, short health){
        super(type,SOLDIER_TYPE.MELEE);
        this.health = health;
    }


    @Override
    public void attack(Army army, CoordinateMap<SoldierBase> enemiesMap, List<DeathUnit> deathList,  List<RangeProjectile> rangeProjectiles) {
        final SoldierBase closestSoldier = CoordinateThread.getClosestSoldierForSoldier(this,enemiesMap,50);
        if(closestSoldier != null){
            attacking = true;
            // Faces right when the target is at or right of this soldier, and assignAnimation
            // receives the opposite flag.
            if(x <= closestSoldier.x)
                directionRight = true;
            else
                directionRight = false;

            assignAnimation(this, !directionRight, ANIMATION_STATE.ATTACKING);

            if(animationNumber == 3){// attacking
                attack(closestSoldier,deathList,(byte)1);
            }
        }else{
            // With no enemy found, the attacking flag is cleared.
            attacking = false;
        }
    }

    @Override
    public void attack(SoldierBase soldierBase, List<DeathUnit> deathList,byte multiplier) {
        // The multiplier scales damage, e.g. an attack of 10 times 2 removes 20 health; the melee
        // path above passes 1.
        soldierBase.health -= (MELEE_ATTACK * multiplier);
        checkUnitKilled(deathList,soldierBase);
    }

    public enum MELEE_TYPES implements SubSoldierType {

        ROMAN_PRAETORIAN("Roman Praetorian",Army.ARMY_TYPES.ROMAN),
        ROMAN_LEGATE("Roman Legate",Army.ARMY_TYPES.ROMAN),
        ROMAN_SIGNIFIER("Roman Signifier",Army.ARMY_TYPES.ROMAN),
        ROMAN_CENTURION("Roman Centurion",Army.ARMY_TYPES.ROMAN),
        ROMAN_LEGIONARY("Roman Legionary",Army.ARMY_TYPES.ROMAN),
        ROMAN_AQUALIFIER("Roman Aquailifier",Army.ARMY_TYPES.ROMAN),
        GAUL_SWORDSMAN("Gaul Swordsman",Army.ARMY_TYPES.GAUL),
        GAUL_BESERKER("Gaul Berserker",Army.ARMY_TYPES.GAUL),
        GAUL_CHEIF("Gaul Cheif",Army.ARMY_TYPES.GAUL);



        private String typeName;
        private Army.ARMY_TYPES armyType;

        MELEE_TYPES(String typeName, Army.ARMY_TYPES armyType){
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
            // Exposes the declaration position, so reordering these constants changes every
            // sub-ordinal.
            return this.ordinal();
        }

        @Override
        public Army.ARMY_TYPES getArmyType() {
            return this.armyType;
        }
    }
}
