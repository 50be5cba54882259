/*
 * Describes a soldier subtype: its constant name, display name, ordinal and army.
 */
package talvavio.com.romanbattles.model;

public interface SubSoldierType {
    public String getSubType();
    public String getTypeName();
    public int getSubOrdinal();

    public Army.ARMY_TYPES getArmyType();
}
