/*
 * Defines cavalry soldiers as a MeleeBase subclass. Each sub-type carries a display name and the
 * army it belongs to, and the per-army sets are what Company draws from when it builds companies.
 * On each attack update the soldier picks the nearest enemy, turns to face it and plays the attack
 * animation, and it deals damage only on one animation frame.
 */
package talvavio.com.romanbattles.model;

import java.util.EnumSet;
import java.util.List;

public class CavBase extends MeleeBase {
    public enum CAV_TYPES implements SubSoldierType {
        ROMAN_EQUITE("Roman Equite", Army.ARMY_TYPES.ROMAN),
        GAUL_HORSEMAN("Gaul Horseman", Army.ARMY_TYPES.GAUL);

        private String typeName;
        private Army.ARMY_TYPES armyType;

        private CAV_TYPES(String typeName, Army.ARMY_TYPES armyType) {
            this.typeName = typeName;
            this.armyType = armyType;
        }

        @Override
        public String getTypeName() {
            return this.typeName;
        }

        @Override
        public String getSubType() {
            return name();
        }

        @Override
        public int getSubOrdinal() {
            return ordinal();
        }

        @Override
        public Army.ARMY_TYPES getArmyType() {
            return this.armyType;
        }
    }


    /**
     * Computed once when the class initialises; every hit deals this value times the multiplier.
     */
    static byte CAV_ATTACK = getAttack(SOLDIER_TYPE.CAV);

    public static final EnumSet<CAV_TYPES> ROMAN_TYPES = EnumSet.of(CAV_TYPES.ROMAN_EQUITE);
    public static final EnumSet<CAV_TYPES> GAUL_TYPES = EnumSet.of(CAV_TYPES.GAUL_HORSEMAN);

    /**
     * Unlike the other two constructors, this one leaves baseType as the superclass sets it.
     */
    public CavBase() {
        super();
    }

    public CavBase(SubSoldierType subSoldierType) {
        super(subSoldierType);
        baseType = SOLDIER_TYPE.CAV;
    }

    public CavBase(SubSoldierType subSoldierType, short health) {
        super(subSoldierType, health);
        baseType = SOLDIER_TYPE.CAV;
    }

    @Override
    public void attack(Army army, CoordinateMap<SoldierBase> enemyUnits, List<DeathUnit> deathUnits, List<RangeProjectile> projectiles) {
        // Passes 50 as the third argument; a null result means there is no target, which clears
        // the attacking flag below.
        SoldierBase closestSoldier = CoordinateThread.getClosestSoldierForSoldier(this, enemyUnits, 50);

        if (closestSoldier != null) {
            attacking = true;

            // When the x values are equal, the soldier faces right.
            if (this.x <= closestSoldier.x) {
                directionRight = true;
            } else
                directionRight = false;

            assignAnimation(this, !directionRight, ANIMATION_STATE.ATTACKING);

            // Damage lands only when the animation is on frame 3, not on every update spent
            // attacking.
            if (animationNumber == 3) {
                attack(closestSoldier, deathUnits, (byte) 1);
            }
        } else {
            this.attacking = false;
        }
    }

    @Override
    public void attack(SoldierBase soldier, List<DeathUnit> deathUnits, byte multiplier) {
        soldier.health -= CAV_ATTACK * multiplier;
        checkUnitKilled(deathUnits, soldier);
    }
}
