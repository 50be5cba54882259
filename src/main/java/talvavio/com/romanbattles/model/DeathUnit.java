/*
 * Pairs a soldier with a TTL counter starting at 10 and a processed flag.
 */
package talvavio.com.romanbattles.model;

public class DeathUnit {
    public SoldierBase soldierBase;
    public byte TTL = 10;
    public boolean processed = false;

    public DeathUnit(SoldierBase soldierBase) {
        this.soldierBase = soldierBase;
    }
}
