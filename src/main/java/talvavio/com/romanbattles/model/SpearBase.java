/*
 * Spearman soldier: a MeleeBase whose SPEAR_TYPES enum names the Roman and Gaul variants and whose
 * hits deal double damage to cavalry. Each tick it looks for the closest enemy within 60 through
 * CoordinateThread, turns toward it and plays the attack animation. It deals damage only on frame
 * 3, and checkUnitKilled then marks any kill.
 */
package talvavio.com.romanbattles.model;

import java.util.EnumSet;
import java.util.List;

public class SpearBase extends MeleeBase {

    /**
     * getSubType returns the constant name, which factoryCreator and fromJSON pass back to
     * valueOf, so renaming a constant breaks saved JSON.
     */
    public enum SPEAR_TYPES implements SubSoldierType {
        ROMAN_AUX_SPEARMAN("Roman Auxiliary Spearman", Army.ARMY_TYPES.ROMAN)
        , GAUL_SPEARMAN("Gaul Spearman", Army.ARMY_TYPES.GAUL);
        private String typeName;

        SPEAR_TYPES(String typeName, Army.ARMY_TYPES armyType) {
            this.typeName = typeName;
            this.armyType = armyType;
        }

        private Army.ARMY_TYPES armyType;

        @Override
        public String getSubType() {
            return name();
        }

        @Override
        public String getTypeName() {
            return typeName;
        }

        @Override
        public int getSubOrdinal() {
            return ordinal();
        }

        @Override
        public Army.ARMY_TYPES getArmyType() {
            return armyType;
        }
    }

    public static final EnumSet<SPEAR_TYPES> ROMAN_TYPES = EnumSet.of(SPEAR_TYPES.ROMAN_AUX_SPEARMAN);
    public static final EnumSet<SPEAR_TYPES> GAUL_TYPES = EnumSet.of(SPEAR_TYPES.GAUL_SPEARMAN);
    /**
     * Resolves to the default attack of 20 from getAttack.
     */
    static byte SPEAR_ATTACK = SoldierBase.getAttack(SoldierBase.SOLDIER_TYPE.SPEAR);

    public SpearBase() {
    }

    public SpearBase(SubSoldierType type) {
        // baseType is assigned after super, so it ends as SPEAR whatever the superclass
        // constructor set.
        super(type);
        this.baseType = SOLDIER_TYPE.SPEAR;
    }

    public SpearBase(SubSoldierType type, short health) {
        super(type, health);
        this.baseType = SOLDIER_TYPE.SPEAR;
    }

    /**
     * Damage is 20 * multiplier, doubled against CavBase: multiplier 1 deals 20, or 40 to cavalry.
     * The compound assignment narrows back to short.
     */
    public void attack(SoldierBase enemy, List<DeathUnit> deathUnitList, byte multiplier) {
        if (enemy instanceof CavBase) {
            enemy.health -= (SPEAR_ATTACK * multiplier) * 2;
        } else {
            enemy.health -= SPEAR_ATTACK * multiplier;
        }
        checkUnitKilled(deathUnitList, enemy);
    }

    @Override
    public void attack(Army army, CoordinateMap<SoldierBase> coordinateMap, List<DeathUnit> deathUnitList, List<RangeProjectile> rangeProjectiles) {
        SoldierBase enemy = CoordinateThread.getClosestSoldierForSoldier(this, coordinateMap, 60);
        if (enemy != null) {//found Enemy
            attacking = true;
            // Equal x counts as facing right; the animation flip is always the opposite of
            // directionRight.
            if (x <= enemy.x) {
                directionRight = true;
            } else {
                directionRight = false;
            }
            SoldierBase.assignAnimation(this, !directionRight, ANIMATION_STATE.ATTACKING);
            if (animationNumber == 3) {
                attack(enemy, deathUnitList, (byte) 1);
            }
        } else {
            attacking = false;
        }
    }
}
